// Stand-in for Google sign-in (a sign-in service, not served): the signed-in account is a local
// one, kept in the app's preferences from SignInActivity's OK until sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    static final String EXTRA_ACCOUNT = "account";
    private static final String ACCOUNT_TYPE = "com.google";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /**
     * Null when no one is signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account(prefs(context).getString(EXTRA_ACCOUNT, null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = account(data == null ? null : data.getStringExtra(EXTRA_ACCOUNT));
        return new Task<>(account, account == null ? new Exception("sign-in cancelled") : null);
    }

    static void setSignedIn(Context context, String name) {
        SharedPreferences.Editor editor = prefs(context).edit();
        (name == null ? editor.remove(EXTRA_ACCOUNT) : editor.putString(EXTRA_ACCOUNT, name)).apply();
    }

    private static GoogleSignInAccount account(String name) {
        return name == null ? null : new GoogleSignInAccount(new Account(name, ACCOUNT_TYPE));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
    }
}
