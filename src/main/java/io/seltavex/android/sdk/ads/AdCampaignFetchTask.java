/*
 * Queued task that fetches campaigns, adding three steps in this order: read a device id, read the
 * location, then call AdCampaignFetchApi. Before the queue runs, it stores app id, OS, SDK
 * version, app name and locale in its parameter bundle. As each step finishes, its output (user
 * id, latitude, longitude) goes into the queue's parameters under the names the fetch step uses in
 * its query. The fetched list is copied to campaignList. An API error cancels the queue and makes
 * the final result unsuccessful.
 */
package io.seltavex.android.sdk.ads;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.pelvirel.android.location.LocationTask;
import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.content.DeviceID;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.util.ArrayList;

class AdCampaignFetchTask extends PcoTask {
    public static final String TASK_NAME_FETCH_CAMPAIGNS = "AD_CAMPAIGN_FETCH_CAMPAIGNS";

    /**
     * Negative step ids that let onMEKTaskQueueFinishedTask tell the three steps apart.
     */
    private static final int TASKID_GETDEVICEID = -1000;
    private static final int TASKID_GETLOCATION = -1001;
    private static final int TASKID_FETCHCAMPAIGNS = -1002;
    private boolean failed_;

    public ArrayList<AdCampaign> campaignList;
    public String adAppId;
    public String adUserIdForAuth;
    /**
     * Must be set before the queue starts, because the locale lookup below dereferences it and
     * both device steps receive it.
     */
    public Context appContext;

    public AdCampaignFetchTask(Bundle parameters, Callback callback) {
        super(TASK_NAME_FETCH_CAMPAIGNS, parameters, callback);
    }

    @Override
    public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {
        final Bundle parameters = getParameters();
        parameters.putString(AdCampaignApi.REQPARAM_AD_APP_ID, SeltavexSdk.getPcoAppId());
        parameters.putString(AdCampaignApi.REQPARAM_AD_OS, "android");
        parameters.putString(AdCampaignApi.REQPARAM_SDK, SeltavexSdk.getPcoSdkVersion());
        parameters.putString(AdCampaignApi.REQPARAM_APPNAME, SeltavexSdk.getAppPackageName());

        String loc = AdCampaignApi.getLocaleString(appContext);
        // The locale parameter is left out when the configuration has no locale.
        if (loc != null) {
            parameters.putString(AdCampaignApi.REQPARAM_LOCALE, loc);
        }

        addTask(new DeviceID.DeviceIDTask(TASKID_GETDEVICEID, appContext));
        addTask(new LocationTask(TASKID_GETLOCATION, appContext));
        addTask(new AdCampaignFetchApi(TASKID_FETCHCAMPAIGNS));
    }

    @Override
    public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
        // Only the fetch step can fail this task. Device id and location steps are not checked for
        // errors.
        if (task instanceof AdCampaignApi) {
            AdCampaignApi apiTask = (AdCampaignApi)task;
            if (apiTask.isError()) {
                taskQueue.cancel(true);
                this.failed_ = true;
            }
        }

        // After a failure, later finished steps are ignored, so campaignList is not assigned.
        if (!this.failed_) {
            final Bundle parameters = taskQueue.getParameters();
            switch (task.getId()) {
                case TASKID_GETDEVICEID:
                    // The V2 device id and the tag "V2" are combined by the inherited
                    // createGuestAuthString. The result is kept in a field and sent as the
                    // pcoad_uid query value.
                    this.adUserIdForAuth = createGuestAuthString(
                            ((DeviceID.DeviceIDTask)task).getDeviceID().getDeviceID(DeviceID.IDVersion.V2),
                            "V2"
                    );
                    parameters.putString(AdCampaignApi.REQPARAM_AD_USER_ID, this.adUserIdForAuth);
                    break;
                case TASKID_GETLOCATION:
                    final Location location = ((LocationTask)task).getLocation();
                    // Without a location, both coordinates are left out of the query rather than
                    // sent empty.
                    if (location != null) {
                        parameters.putString(AdCampaignApi.REQPARAM_LOCATION_LATITUDE, String.valueOf(location.getLatitude()));
                        parameters.putString(AdCampaignApi.REQPARAM_LOCATION_LONGITUDE, String.valueOf(location.getLongitude()));
                    }
                    break;
                case TASKID_FETCHCAMPAIGNS:
                    // Reached only when the fetch step reported no error, so the list here is
                    // non-null but may be empty.
                    campaignList = ((AdCampaignFetchApi)task).campaignList;
                    break;
            }
        }
    }

    @Override
    public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
        this.result_ = new PcoTaskResult(this,  !this.failed_);
        super.onMEKTaskQueueFinished(taskQueue);
    }
}
