// Stand-in for Google's sign-in screen (not served): OK signs in a local account and returns it,
// cancel returns RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SignInActivity extends Activity {

    private static final String LOCAL_ACCOUNT = "player@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(id("layout", "gms_signin"));
        findViewById(id("id", "gms_signin_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK always signs in the same fixed local account, unlike Google's sign-in, where
                // the user picks one of their Google accounts.
                GoogleSignIn.setSignedIn(SignInActivity.this, LOCAL_ACCOUNT);
                setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, LOCAL_ACCOUNT));
                finish();
            }
        });
        findViewById(id("id", "gms_signin_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private int id(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
