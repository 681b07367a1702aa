/*
 * Opens the Xsolla payment form and reports its outcome to the Unity object "XsollaObject". When
 * the form returns, the result intent carries only an id, and the object registered under that id
 * is sent on: the invoice on success, the error text otherwise. The lifecycle overrides call the
 * Unity base class first, then the matching Seltavex helper.
 */
package com.evtenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xsolla.android.sdk.XsollaObject;
import com.xsolla.android.sdk.XsollaSDK;
import com.xsolla.android.sdk.api.model.XError;
import com.xsolla.android.sdk.api.model.u441heckout.XStatus;

import io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity;
import io.seltavex.android.sdk.unity.SdkManagerUnity;

/**
 * Unity player activity that sends payment form results back to Unity and passes lifecycle calls
 * to the Seltavex SDK helpers.
 */
public class fcXsollaActivity extends UnityPlayerActivity {
    private static final String TAG = "Unity";

    public static void OpenShop(Activity activity, String token, boolean isSandbox) {
        Log.v(TAG, "com.evtenix.xsolla: " + "OpenShop");
        // Only starts the form; the outcome is handled in onActivityResult under request code
        // 9875.
        XsollaSDK.createPaymentForm(activity, token, isSandbox);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "com.evtenix.xsolla: " + resultCode);
        // request code used by the Xsolla payment form
        if (requestCode == 9875) {
            if (data != null) {
                // The extra holds a lookup id, not the result; the registered object is fetched
                // with it below.
                long requestId = data.getExtras().getLong("payment_result");

                if (resultCode == RESULT_OK) {
                    // The result code decides the object's type: RESULT_OK reads it as XStatus and
                    // sends only its invoice, as a string, while any other code, including a
                    // cancel, reads it as XError.
                    XStatus status = XsollaObject.getRegisteredObject(requestId);
                    UnityPlayer.UnitySendMessage ("XsollaObject", "Request_OK", String.valueOf(status.getInvoice()));
                } else {
                    XError error = XsollaObject.getRegisteredObject(requestId);
                    UnityPlayer.UnitySendMessage ("XsollaObject", "Request_Error", error.toString());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the Unity player exists before the SDK helper sees the
        // activity.
        SdkManagerUnity.playerActivityOnCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SeltavexSdkPlayerActivity.onResumeHelper(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        SeltavexSdkPlayerActivity.onNewIntentHelper(this, intent);
    }
}
