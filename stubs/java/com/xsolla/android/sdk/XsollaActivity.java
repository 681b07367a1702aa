/*
 * Stand-in for the Xsolla payment form (a billing service, not rebuilt): it closes at once, unpaid,
 * with an XError registered under the id in the result's "payment_result" extra.
 */
package com.xsolla.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xsolla.android.sdk.api.model.XError;

public class XsollaActivity extends Activity {

    static final int REQUEST_CODE = 9875;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = XsollaObject.register(new XError("not paid: payment service stand-in"));
        setResult(RESULT_CANCELED, new Intent().putExtra("payment_result", id));
        finish();
    }
}
