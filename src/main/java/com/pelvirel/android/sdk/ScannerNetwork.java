/*
 * Performs the server validation for ScannerActivity as a chain of two JSON POST requests over
 * HttpConnectionTask. startTask with TASK_ID_VALIDATE first sends a device check signed with a
 * guest auth header. onConnectionFinished takes app_code and user_id from that reply, and they
 * sign the activate request carrying the scanned code, scan kind and location. sendResult parses
 * the final reply's first event, copies reward fields into the activity and calls its
 * onNetworkResult; stopTask clears the activity link and cancels a running request.
 */
package com.pelvirel.android.sdk;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKSecurity;
import com.pelvirel.android.util.MEKStringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity handed to startTask supplies the package name, user id, scan data and location, and
 * receives the outcome.
 */
@Deprecated
public class ScannerNetwork implements HttpConnectionTask.HttpConnectionTaskHandler {
    /**
     * The only public task; internally it runs TASK_ID_VERIFYDEVICE and then TASK_ID_ACTIVATE.
     */
    public static final int TASK_ID_VALIDATE = 1;

    protected static final String URL_HOST_PROD = "http://prod-api.service.example";
    protected static final String URL_HOST_DEV = "http://dev-api.service.example";
    protected static final String URL_HOST_STAGE = "http://stage-api.service.example";

    /**
     * Key of an application meta-data entry that, when set, overrides the host chosen by
     * serverType.
     */
    protected static final String META_DATA_NAME_SERVERDOMAIN = "io.seltavex.sdk.Settings.ServerDomain";

    protected static final String URL_PATH_ACTIVATE = "/v1/activate_core";
    protected static final String URL_PATH_DEVICE = "/verify_device";


    /**
     * scan_type values sent in the activate request for QR, NFC and direct codes.
     */
    protected static final String REQ_SCAN_TYPE_QR = "1";
    protected static final String REQ_SCAN_TYPE_NFC = "2";
    protected static final String REQ_SCAN_TYPE_DIRECT = "3";
    protected static final String REQ_CHIP_TYPE_NXP = "NXP";

    protected static final String SERVER_VERSION = "V1";

    /**
     * Internal request ids passed to HttpConnectionTask and read back in onConnectionFinished,
     * which handles TASK_ID_APPGUEST like TASK_ID_VERIFYDEVICE.
     */
    protected static final int TASK_ID_NONE = 0;
    protected static final int TASK_ID_APPGUEST = 2;
    protected static final int TASK_ID_ACTIVATE = 3;
    protected static final int TASK_ID_VERIFYDEVICE = 4;

    protected ScannerActivity activity_;
    /**
     * currentTask_ is the public task in progress and gates onConnectionFinished; internalTask_
     * records the request last started.
     */
    protected int currentTask_ = TASK_ID_NONE;
    protected int internalTask_ = TASK_ID_NONE;
    protected HttpConnectionTask httpConnection_;

    /**
     * Filled from the verify-device reply and used to sign the activate request.
     */
    protected String server_appcode;
    protected String server_userid;

    protected String result_;

    /**
     * ScannerActivity.startNetworkTask sets this right after construction.
     */
    public int serverType = ScannerActivity.SERVER_TYPE_DEFAULT;

    public void startTask(ScannerActivity activity, int taskID) {
        activity_ = activity;
        currentTask_ = taskID;
        // Only TASK_ID_VALIDATE sends anything; other ids just record the task.
        if (currentTask_ == TASK_ID_VALIDATE) {
            startTaskInternal(TASK_ID_VERIFYDEVICE);
        }
    }

    public void stopTask() {
        activity_ = null;
        // Clearing currentTask_ keeps a later successful reply from advancing the chain, and
        // cancel(true) interrupts a running request.
        currentTask_ = TASK_ID_NONE;
        if (httpConnection_ != null) {
            if (httpConnection_.getStatus() == AsyncTask.Status.RUNNING) {
                httpConnection_.cancel(true);
            }
            httpConnection_ = null;
        }
    }

    protected String getServerURL() {
        // DEV and STAGE pick their own hosts; every other value, SERVER_TYPE_DEFAULT included,
        // keeps the production host.
        String serverURL = URL_HOST_PROD;
        switch (serverType) {
            case ScannerActivity.SERVER_TYPE_DEV:
                serverURL = URL_HOST_DEV;
                break;
            case ScannerActivity.SERVER_TYPE_STAGE:
                serverURL = URL_HOST_STAGE;
                break;
        }
        // The app's server setting, when present, replaces the host of every server type.
        try {
            Bundle metaData = activity_.getPackageManager().getApplicationInfo(activity_.getPackageName(), PackageManager.GET_META_DATA).metaData;
            serverURL = metaData.getString(META_DATA_NAME_SERVERDOMAIN, serverURL);
        } catch (Exception e) {
            // no meta-data: the server type's host stays
        }
        return serverURL;
    }

    /**
     * Builds and sends one POST for taskID. Verify-device sends platform and app id with the guest
     * header; activate adds the scan code, scan type fields, NFC serial and coordinates, with a
     * header signed by the server's app code and user id. An unknown id or any exception reports
     * failure through sendResult(null, null), which ends the task.
     */
    protected void startTaskInternal(int taskID) {
        internalTask_ = taskID;

        try {
            MEKProperties reqProperties = new MEKProperties();
            reqProperties.put("Content-Type", "application/json");

            String url = null;

            JSONObject requestJson = null;

            String packageName = activity_.getPackageName();
            String serverURL = getServerURL();
            
            switch (taskID) {
                case TASK_ID_VERIFYDEVICE:
                    url = serverURL + URL_PATH_DEVICE;
                    reqProperties.put("x-kinausu", createGuestAuthString(activity_.getUserID()));

                    requestJson = new JSONObject();
                    requestJson.put("platform", "android");
                    requestJson.put("appid", packageName);
                    break;

                case TASK_ID_ACTIVATE:
                    url = serverURL + URL_PATH_ACTIVATE;
                    reqProperties.put("x-kinausu", createAuthString());

                    requestJson = new JSONObject();
                    requestJson.put("platform", "android");
                    requestJson.put("appid", packageName);
                    requestJson.put("code", activity_.getScanCode());
                    String scanType = activity_.getScanType();
                    // A scan type outside the three known ones sends no scan_type, serial_id or
                    // chip_type.
                    if (ScannerActivity.SCAN_TYPE_NFC.equals(scanType)) {
                        NfcData data = activity_.getNfcData();
                        requestJson.put("scan_type", REQ_SCAN_TYPE_NFC);
                        requestJson.put("serial_id", data.id);
                        requestJson.put("chip_type", REQ_CHIP_TYPE_NXP);
                    } else if (ScannerActivity.SCAN_TYPE_QRCODE.equals(scanType)) {
                        requestJson.put("scan_type", REQ_SCAN_TYPE_QR);
                        requestJson.put("serial_id", "QR");
                        requestJson.put("chip_type", "QR");
                    } else if (ScannerActivity.SCAN_TYPE_DIRECT.equals(scanType)) {
                        requestJson.put("scan_type", REQ_SCAN_TYPE_DIRECT);
                        requestJson.put("serial_id", "DIRECT");
                        requestJson.put("chip_type", "DIRECT");
                    }
                    Location location = activity_.getLocation();
                    if (location != null) {
                        // Coordinates are sent as strings and left out when the activity has no
                        // location.
                        requestJson.put("latitude", String.valueOf(location.getLatitude()));
                        requestJson.put("longitude", String.valueOf(location.getLongitude()));
                    }
                    break;
            }

            if (url != null) {
                // The task id rides with the connection so onConnectionFinished can tell which
                // reply arrived.
                httpConnection_ = new HttpConnectionTask(this, taskID);
                httpConnection_.setRequestMethod("POST");
                httpConnection_.setRequestProperties(reqProperties);
                if (requestJson != null) {
                    httpConnection_.setPostContent(requestJson.toString());
                }
                httpConnection_.execute(url);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendResult(null, null);
    }

    @Override
    public void onConnectionFinished(HttpConnectionTask task) {
        if (task.getResultStatus() == HttpConnectionTask.STATUS_DONE) {
            int id = task.getID();
            result_ = task.getResult();
            try {
                JSONObject jsonObj = new JSONObject(result_);
                // After stopTask, currentTask_ is TASK_ID_NONE, so a successful reply is parsed
                // but nothing follows.
                if (currentTask_ == TASK_ID_VALIDATE) {
                    switch (id) {
                        case TASK_ID_APPGUEST:
                        case TASK_ID_VERIFYDEVICE: {
                            JSONArray evArray = jsonObj.getJSONArray("events");
                            JSONObject userObj = evArray.getJSONObject(0).getJSONObject("results").getJSONObject("user");
                            server_appcode = userObj.getString("app_code");
                            server_userid = userObj.getString("user_id");
                            startTaskInternal(TASK_ID_ACTIVATE);
                            break;
                        }
                        case TASK_ID_ACTIVATE: {
                            sendResult(result_, jsonObj);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                sendResult(null, null);
            }
        } else {
            sendResult(task.getResultErrorOutput(), null);
        }
    }

    /**
     * currentTask_ and activity_ are read before stopTask clears them. success is true only when
     * events[0].success is true and reward_id, reward and sku are all present; those fields are
     * copied into the activity. A null or unparsable result gives false.
     */
    protected void sendResult(String result, JSONObject jsonObj) {
        int taskID = currentTask_;
        ScannerActivity activity = activity_;
        stopTask();
        if (result != null && jsonObj == null) {
            // Only the failed-connection path arrives with a string and no object; its error body
            // is parsed the same way.
            jsonObj = JSONHelper.newJSONObjectNoException(result);
        }
        Boolean success = false;
        if (jsonObj != null) {
            try {
                JSONObject evObj = jsonObj.getJSONArray("events").getJSONObject(0);
                success = evObj.getBoolean("success");
                if (success) {
                    JSONObject evRes = evObj.getJSONObject("results");
                    activity.validation_rewardid = evRes.getString("reward_id");
                    activity.validation_reward = evRes.getString("reward");
                    activity.validation_sku = evRes.getString("sku");
                }
            } catch (Exception e) {
                success = false;
            }
        }
        // result stays the raw text, so null tells the activity that no reply was received.
        activity.onNetworkResult(taskID, result, success);
    }

    /**
     * Hashes with MD5 the fixed prefix, the timestamp in seconds, the fixed suffix and the uid,
     * then Base64-encodes the plain header without line breaks; for timestamp 1000 and uid u, that
     * header is V1:1000:unhashed:<hash>:u. A null uid is left out of both the hash input and the
     * header, and an empty hash gives an empty header.
     */
    protected String createGuestAuthString(String uid) {
        String timestamp = String.valueOf((int) (System.currentTimeMillis() / 1000));
        String source = "secret" + timestamp + "unhashed";
        if (uid != null) {
            source += uid;
        }
        String hash = MEKSecurity.md5(source);
        if (hash.length() == 0) {
            return "";
        }
        String authString = SERVER_VERSION + ":" + timestamp + ":unhashed:" + hash;
        if (uid != null) {
            authString = authString + ":" + uid;
        }
        authString = Base64.encodeToString(MEKStringHelper.getBytesFromString(authString, "UTF-8"), Base64.NO_WRAP);
        return authString;
    }

    /**
     * The hash covers the app code, the timestamp and the server user id, and the plain header is
     * V1:<timestamp>:unhashed:<user_id>:<hash> before Base64. Call it only after the verify-device
     * reply has filled server_appcode and server_userid.
     */
    protected String createAuthString() {
        String timestamp = String.valueOf((int) (System.currentTimeMillis() / 1000));
        String source = "secret" + server_appcode + timestamp + "unhashed" + server_userid;
        String hash = MEKSecurity.md5(source);
        if (hash.length() == 0) {
            return "";
        }
        String authString = SERVER_VERSION + ":" + timestamp + ":unhashed:" + server_userid + ":" + hash;
        authString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        return authString;
    }
}
