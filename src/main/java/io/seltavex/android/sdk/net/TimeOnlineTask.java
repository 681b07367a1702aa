package io.seltavex.android.sdk.net;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTask;

import io.seltavex.android.sdk.content.PCOSdkConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Reads the server's clock from the Date header of its reply, for a device whose clock is off.
 */
public class TimeOnlineTask extends MEKTask {
	private static final String LOG_TAG = TimeOnlineTask.class.getSimpleName();

	/**
	 * Null when the server could not be reached or sent no date.
	 */
	public Date onlineDate;

	public TimeOnlineTask(int id) {
		super(id);
	}

	@Override
	protected void executeTask() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(PCOSdkConfig.getServerRequestCurrentDomain() + "/").openConnection();
			connection.setRequestMethod("HEAD");
			long date = connection.getDate();
			onlineDate = (date != 0) ? new Date(date) : null;
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "get online time error", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
