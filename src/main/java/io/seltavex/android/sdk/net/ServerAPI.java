package io.seltavex.android.sdk.net;

import android.util.Base64;

import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKSecurity;
import com.pelvirel.android.util.MEKStringHelper;

import io.seltavex.android.sdk.content.PCOSdkConfig;

import org.json.JSONObject;

/**
 * One call of the Seltavex API used for code activation: device verification, then activation.
 * Requests are built from the task parameters (PCO_CODE, DEVICE_ID, SERV_USER_ID, ...).
 */
public class ServerAPI {
	private static final String LOG_TAG = ServerAPI.class.getSimpleName();

	public enum APIVersion {
		V1,
		V2
	}

	public enum ServerType {
		PROD,
		STAGING,
		DEVELOPING
	}

	public enum APIType {
		VERIFY_DEVICE,
		ACTIVATE_CORE
	}

	private static String accessToken_;

	private APIType type_;

	private ServerAPI(APIType type) {
		type_ = type;
	}

	public static ServerAPI getAPI(APIType type) {
		return new ServerAPI(type);
	}

	/**
	 * The current user's token; activation sends it in place of device verification.
	 */
	public static String getAccessToken() {
		return accessToken_;
	}

	public static void setAccessToken(String accessToken) {
		accessToken_ = accessToken;
	}

	public static APIVersion getDefaultAPIVersion() {
		return APIVersion.V2;
	}

	public String getRequestMethod() {
		return HttpConnectionTask.METHOD_POST;
	}

	/**
	 * The x-kinausu auth string, Base64 of "V2:<ts>:...". Verification signs the device id as a
	 * guest, activation signs the user that verification returned, or carries the user token.
	 * CORRECT_TIME_SECONDS, when present, is the timestamp.
	 */
	public MEKProperties getRequestHttpHeaders(JSONObject params) {
		String version = getDefaultAPIVersion().toString();
		String ts = params.optString("CORRECT_TIME_SECONDS", String.valueOf((int) (System.currentTimeMillis() / 1000)));
		String token = params.optString("PCO_USER_TOKEN", null);
		String auth;
		if (type_ == APIType.VERIFY_DEVICE) {
			String deviceId = params.optString("DEVICE_ID");
			auth = version + ":" + ts + ":unhashed:" + MEKSecurity.md5("secret" + ts + "unhashed" + deviceId) + ":" + deviceId;
		} else if (token != null) {
			auth = version + ":" + ts + ":token:" + token;
		} else {
			String appCode = params.optString("SERV_APP_CODE");
			String userId = params.optString("SERV_USER_ID");
			auth = version + ":" + ts + ":unhashed:" + userId + ":" + MEKSecurity.md5("secret" + appCode + ts + "unhashed" + userId);
		}

		MEKProperties headers = new MEKProperties();
		headers.setProperty("Content-Type", "application/json");
		headers.setProperty("x-kinausu", Base64.encodeToString(MEKStringHelper.getBytesFromString(auth, "UTF-8"), Base64.NO_WRAP));
		return headers;
	}

	/**
	 * A JSON body naming the app by its Seltavex application id; activation adds the code, where
	 * it came from and the position.
	 */
	public String getPostContent(JSONObject params) {
		try {
			JSONObject body = new JSONObject();
			body.put("platform", "android");
			body.put("appid", params.optString("PCO_APP_ID"));
			body.putOpt("package", params.optString("PACKAGE_NAME", null));
			body.putOpt("sdk", params.optString("PCO_SDK", null));
			if (type_ == APIType.VERIFY_DEVICE) {
				body.putOpt("device_id_type", params.optString("DEVICE_IDTYPE", null));
			} else {
				body.put("code", params.optString("PCO_CODE"));
				body.putOpt("scan_type", params.optString("PCO_CODE_SOURCE", null));
				body.putOpt("serial_id", params.optString("NFC_TAG_ID", null));
				body.putOpt("chip_type", params.optString("NFC_CHIP_TYPE", null));
				body.putOpt("latitude", params.optString("POS_LATITUDE", null));
				body.putOpt("longitude", params.optString("POS_LONGITUDE", null));
			}
			return body.toString();
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "getPostContent error", e);
			return null;
		}
	}

	public String getRequestURLString(JSONObject params) {
		String path = (type_ == APIType.VERIFY_DEVICE) ? "/v2/verify_device" : "/v2/activate_core";
		return PCOSdkConfig.getServerRequestCurrentDomain() + path;
	}
}
