/*
 * Stand-in for the Xsolla payment SDK (a billing service, not rebuilt): its payment form never
 * takes a payment and always answers unpaid.
 */
package com.xsolla.android.sdk;

import android.app.Activity;
import android.content.Intent;

public class XsollaSDK {

    /**
     * Opens the payment form; its result reaches the activity's onActivityResult with request
     * code 9875.
     */
    public static void createPaymentForm(Activity activity, String token, boolean isSandbox) {
        Intent intent = new Intent(activity, XsollaActivity.class);
        intent.putExtra("token", token);
        activity.startActivityForResult(intent, XsollaActivity.REQUEST_CODE);
    }
}
