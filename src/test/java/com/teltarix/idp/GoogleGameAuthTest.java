/*
 * Takes GoogleGameAuth through one session: an interactive first login, a silent second login,
 * logout, a cancelled manual login, and finally initialize failing once the games APP_ID meta-data
 * is removed. Each login or logout runs through offMain, which leaves the test thread free to idle
 * the main looper in finish and idleUntil until the call returns. signInScreen plays out the chain
 * of activities: GoogleGameAuth starts KGAuthActivity, which starts SignInActivity, whose button
 * result is passed back to the auth activity. The stored login state is read from the preference
 * kept under CoreManager's preference key.
 */
package com.teltarix.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evtenix.hh2.R;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.teltarix.KGAuthActivity;
import com.teltarix.KGResult;
import com.teltarix.core.CoreManager;
import com.teltarix.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameAuthTest {

    /**
     * The test sets this field first, and the helpers read it when they look for started
     * activities and preferences.
     */
    private Activity activity;

    @Test
    public void signInSilentSignInLogoutCancelAndMissingMetaData() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CoreManager receives the activity before any GoogleGameAuth call is made.
        CoreManager.getInstance().setActivity(activity);
        assertTrue(GoogleGameAuth.initialize(activity).isSuccess());

        // first login: the sign-in screen, signed in and stored as automatic
        FutureTask<KGResult<Void>> login = offMain(() -> GoogleGameAuth.login(activity, false));
        signInScreen(R.id.gms_signin_ok);
        assertTrue(finish(login).isSuccess());
        assertEquals("AUTO_LOGIN", loginStatus());
        assertTrue(GoogleGameAuth.isConnected());

        // second login: silent, no screen
        assertTrue(finish(offMain(() -> GoogleGameAuth.login(activity, false))).isSuccess());
        // No activity was started, so the second login showed no sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(finish(offMain(GoogleGameAuth::logout)).isSuccess());
        assertEquals("LOGOUT", loginStatus());
        assertFalse(GoogleGameAuth.isConnected());

        FutureTask<KGResult<Void>> cancelled = offMain(() -> GoogleGameAuth.manualLogin(activity, false));
        signInScreen(R.id.gms_signin_cancel);
        // The cancel button ends the manual login with code 9001 and no message.
        assertEquals("KGResult{code=9001, message=null}", finish(cancelled).toString());

        // APP_ID is removed from the package's live meta-data, and the next initialize returns
        // code 3000.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
        assertEquals("KGResult{code=3000, message=null}", GoogleGameAuth.initialize(activity).toString());
    }

    /** The auth activity, then the stand-in sign-in screen with a tap on one of its buttons. */
    private void signInScreen(int button) {
        // The auth intent can show up only after the login thread's request has been processed on
        // the main looper, so the test polls for it.
        Intent authIntent = idleUntil(() -> shadowOf(activity).getNextStartedActivity());
        KGAuthActivity auth = Robolectric.buildActivity(KGAuthActivity.class, authIntent).setup().get();
        Intent signInIntent = shadowOf(auth).getNextStartedActivity();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        screen.findViewById(button).performClick();
        // The click finishes the sign-in screen. Its result code and intent are then passed to the
        // auth activity through receiveResult, because activities built separately with
        // buildActivity do not exchange results by themselves.
        assertTrue(screen.isFinishing());
        shadowOf(auth).receiveResult(signInIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private String loginStatus() {
        return PreferenceUtil.getString(activity, "GoogleGamesLoginStatus", CoreManager.getInstance().getPreferenceKey());
    }

    /** Runs a call that waits for the main thread on a thread of its own. */
    private static <T> FutureTask<T> offMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private static <T> T finish(FutureTask<T> task) throws Exception {
        // isDone is mapped to true or null so that idleUntil's non-null check can stop on it. get
        // then returns the call's result, or rethrows the call's failure wrapped in an
        // ExecutionException.
        idleUntil(() -> task.isDone() ? true : null);
        return task.get();
    }

    /** Runs the main looper until the supplier gives a value. */
    private static <T> T idleUntil(Supplier<T> supplier) {
        // 500 rounds with a 10 ms sleep allow about 5 seconds before "timed out". Each round idles
        // the main looper before checking, so work posted there gets a chance to run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
