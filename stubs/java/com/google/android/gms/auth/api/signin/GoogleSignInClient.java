// Stand-in for Google sign-in (not served): the sign-in screen is SignInActivity; silent sign-in
// succeeds only after a sign-in there, and sign-out ends it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return new Task<>(account, account == null ? new Exception("sign-in required") : null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(context, null);
        return new Task<>(null, null);
    }
}
