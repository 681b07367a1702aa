/*
 * Queued task that sends one campaign event. Before the queue runs, it copies its public fields
 * into the parameter bundle and queues a single AdCampaignEventApi step. Its PcoTaskResult is a
 * success unless that step reported an error. The public fields must be set before the queue
 * starts, because they are read only in the pre-execute callback.
 */
package io.seltavex.android.sdk.ads;

import android.app.Activity;
import android.os.Bundle;

import com.pelvirel.android.util.MEKTask;
import com.pelvirel.android.util.MEKTaskQueue;

import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskResult;

public class AdCampaignEventTask extends PcoTask {
    public static final String TASK_NAME_SEND_EVENT = "AD_CAMPAIGN_SEND_EVENT";

    private static final int TASKID_SENDEVENT = -1000;

    private boolean failed_;

    public String adAppId;
    public String adUserIdForAuth;
    public String adCampaignId;
    public int adEventType;
    public Activity activity;

    public AdCampaignEventTask(Bundle parameters, Callback callback) {
        super(TASK_NAME_SEND_EVENT, parameters, callback);
    }

    @Override
    public void onMEKTaskQueuePreExecute(MEKTaskQueue taskQueue) {
        final Bundle parameters = getParameters();
        parameters.putString(AdCampaignApi.REQPARAM_AD_APP_ID, adAppId);
        parameters.putString(AdCampaignApi.REQPARAM_AD_OS, "android");
        parameters.putString(AdCampaignApi.REQPARAM_AD_USER_ID, adUserIdForAuth);
        parameters.putString(AdCampaignApi.REQPARAM_AD_CAMPAIGN_ID, adCampaignId);
        // The int event type becomes decimal text, for example 1 for AdCampaign.EVENT_CLICK.
        parameters.putString(AdCampaignApi.REQPARAM_AD_EVENT_TYPE, String.valueOf(adEventType));
        addTask(new AdCampaignEventApi(TASKID_SENDEVENT));
    }

    @Override
    public void onMEKTaskQueueFinishedTask(MEKTaskQueue taskQueue, MEKTask task) {
        // Only AdCampaignApi steps are checked. An error cancels the queue and records the failure
        // for the final result.
        if (task instanceof AdCampaignApi) {
            AdCampaignApi apiTask = (AdCampaignApi)task;
            if (apiTask.isError()) {
                taskQueue.cancel(true);
                this.failed_ = true;
            }
        }
    }

    @Override
    public void onMEKTaskQueueFinished(MEKTaskQueue taskQueue) {
        // Success is the negation of failed_, so it is true when no API step reported an error.
        this.result_ = new PcoTaskResult(this,  !this.failed_);
        super.onMEKTaskQueueFinished(taskQueue);
    }
}
