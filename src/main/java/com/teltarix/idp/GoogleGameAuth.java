/*
 * Signs a player in to Google Play Games and remembers, in shared preferences, whether the next
 * login should show the interactive sign-in screen or try a silent one. initialize must run first:
 * it checks the manifest and the web client id resource, keeps the activity that logout and
 * handleActivityResult later use, and registers a listener that signs out of Google when the core
 * reports a logout. login reads the saved status and routes to manualLogin when none is saved or
 * to autoLogin. Each of these waits on a MutexLock until a Google callback stores a KGResult and
 * unlocks it. A successful sign-in saves AUTO_LOGIN and logout saves LOGOUT, under the core's
 * preference key.
 */
package com.teltarix.idp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.teltarix.KGAuthActivity;
import com.teltarix.KGResult;
import com.teltarix.Logger;
import com.teltarix.auth.AuthActivityManager;
import com.teltarix.core.CoreManager;
import com.teltarix.manager.ThreadPoolManager;
import com.teltarix.util.AndroidManifestUtil;
import com.teltarix.util.DeviceUtil;
import com.teltarix.util.MutexLock;
import com.teltarix.util.PreferenceUtil;
import com.teltarix.util.ResourceUtil;

import java.util.Arrays;

public class GoogleGameAuth {

    private static final String TAG = "GoogleGameAuth";

    /**
     * Request code given to startActivityForResult and matched in handleActivityResult, so results
     * for any other request code are ignored there.
     */
    private static final int RC_SIGN_IN = 2925;
    /**
     * Preferences file in which the LoginStatus name is stored, keyed by CoreManager's preference
     * key.
     */
    private static final String LOGIN_STATUS_PREF_NAME = "GoogleGamesLoginStatus";

    /**
     * Set by initialize and read by logout, handleActivityResult and the onLogout listener, so
     * those use the activity initialize last received, not the one passed to login.
     */
    private static Activity activity;
    /**
     * Read in initialize; getSignInOptions asks for a server auth code and ID token for this id,
     * so manual sign-in relies on initialize having set it.
     */
    private static String serverClientId;

    /**
     * Replaced with a fresh lock on each manualLogin call and completed from handleActivityResult,
     * which always uses the lock of the most recent call.
     */
    private static MutexLock<KGResult<Void>> idpLoginLock;

    /**
     * Persisted by name. getLoginStatus maps a missing or unknown stored string to FIRST_LOGIN,
     * and login takes no branch for LOGOUT.
     */
    private enum LoginStatus {
        FIRST_LOGIN,
        AUTO_LOGIN,
        LOGOUT
    }

    private GoogleGameAuth() {}

    /**
     * Returns code 3000 at the first missing meta-data entry, missing KGAuthActivity declaration
     * or empty client id, and 4001 with the exception text if a step throws. The activity is
     * stored before the checks, so it is kept even when a check fails; the listener is added only
     * after all checks pass.
     */
    public static KGResult<Void> initialize(final Activity activity) {
        Logger.d(TAG, "initialize");

        try {
            GoogleGameAuth.activity = activity;

            if (!AndroidManifestUtil.checkMetaData(activity, "com.google.android.gms.version")) {
                return KGResult.getResult(3000);
            }

            if (!AndroidManifestUtil.checkMetaData(activity, "com.google.android.gms.games.APP_ID")) {
                return KGResult.getResult(3000);
            }

            if (!AndroidManifestUtil.checkActivities(activity, Arrays.asList(KGAuthActivity.class.getName()))) {
                return KGResult.getResult(3000);
            }

            serverClientId = ResourceUtil.getString(activity, "kg_google_web_app_client_id");
            Logger.i(TAG, "kg_google_web_app_client_id: " + serverClientId);

            if (TextUtils.isEmpty(serverClientId)) {
                return KGResult.getResult(3000, "kg_google_web_app_client_id is not defined in res/values/kakao_game_sdk_google_auth.xml");
            }

            // Only onLogout acts. When an account is signed in, it runs logout on a worker thread,
            // because logout waits for a sign-out callback delivered on the main thread.
            CoreManager.getInstance().addCoreStateListener(new CoreManager.CoreStateListener() {
                @Override
                public void onLogin(String userId) {

                }

                @Override
                public void onLogout(String userId) {
                    if (isConnected()) {
                        ThreadPoolManager.run(new Runnable() {
                            @Override
                            public void run() {
                                logout();

                                // Removing the key instead of writing LOGOUT makes getLoginStatus
                                // return FIRST_LOGIN, so the next login shows the interactive
                                // sign-in.
                                String preferenceKey = CoreManager.getInstance().getPreferenceKey();
                                PreferenceUtil.removeKey(activity, LOGIN_STATUS_PREF_NAME, preferenceKey);
                            }
                        });
                    }
                }

                @Override
                public void onUnregister(String userId) {

                }

                @Override
                public void onConnect(String userId) {

                }

                @Override
                public void onPause() {

                }
            });

            return KGResult.getSuccessResult();
        } catch (Exception e) {
            Logger.e(TAG, e.toString(), e);
            return KGResult.getResult(4001, e.toString());
        }
    }

    /**
     * Both sub-results are only logged, and success is returned in every case. Example: a stored
     * "AUTO_LOGIN" triggers a silent sign-in; if that fails, the status stays AUTO_LOGIN and login
     * still reports success. With LOGOUT stored, neither branch runs.
     */
    public static KGResult<Void> login(final Activity activity, final boolean isBackgroundLogin) {

        LoginStatus loginStatus = getLoginStatus(activity);
        Logger.v(TAG, "loginStatus: " + loginStatus);

        if (loginStatus == LoginStatus.FIRST_LOGIN) {
            KGResult<Void> idpLoginResult = manualLogin(activity, isBackgroundLogin);
            Logger.i(TAG, "manualLogin: " + idpLoginResult);
        }

        if (loginStatus == LoginStatus.AUTO_LOGIN) {
            KGResult<Void> autoLoginResult = autoLogin(activity);
            Logger.i(TAG, "autoLogin: " + autoLoginResult);
        }

        return KGResult.getSuccessResult();
    }

    /**
     * Builds the sign-in intent, registers a result listener, starts KGAuthActivity to launch the
     * intent, waits on the lock, then removes the listener. Returns 8002 when Play services is
     * unavailable, 4010 when no result was stored, the sign-in's own failure (9001 on cancel), or
     * 4001 on an exception.
     */
    public static KGResult<Void> manualLogin(final Activity activity, final boolean isBackgroundLogin) {
        Logger.d(TAG, "manualLogin");

        try {
            if (!DeviceUtil.isGooglePlayServicesAvailable(activity)) {
                return KGResult.getResult(8002, "GooglePlayServices is Not Available");
            }

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, getSignInOptions());
            final Intent signInIntent = mGoogleSignInClient.getSignInIntent();

            // Created before KGAuthActivity starts, so handleActivityResult finds this call's lock
            // when the result arrives.
            idpLoginLock = MutexLock.createLock();

            final KGAuthActivity.KGActivityResultListener resultListener = new KGAuthActivity.KGActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    Logger.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
                    // isBackgroundLogin is captured here so a cancelled background sign-in can
                    // reset the status to LOGOUT.
                    handleActivityResult(requestCode, resultCode, data, isBackgroundLogin);
                }

                @Override
                public void onDestroy() {

                }
            };

            AuthActivityManager.getInstance().addResultListener(resultListener);

            KGAuthActivity.start(activity, new KGAuthActivity.KGActivityAction() {

                @Override
                public void onActivityAction(Activity authActivity) {
                    authActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }, idpLoginLock);

            // Blocks until handleActivityResult delivers the sign-in result
            idpLoginLock.lock();

            // Runs after the wait whatever the outcome, so a later sign-in result is not delivered
            // to this call's listener.
            AuthActivityManager.getInstance().removeResultListener(resultListener);
            AuthActivityManager.getInstance().finishActivity(idpLoginLock);

            KGResult<Void> idpLoginResult = idpLoginLock.getContent();
            Logger.d(TAG, "idpLoginResult: " + idpLoginResult);

            // Null content means the lock was released without handleActivityResult storing a
            // result.
            if (idpLoginResult == null) {
                return KGResult.getResult(4010, "activity is destroyed");
            }

            if (!idpLoginResult.isSuccess()) {
                return KGResult.getResult(idpLoginResult);
            }

            // Only a successful interactive sign-in moves the status to AUTO_LOGIN, so the next
            // login uses silentSignIn.
            setLoginStatus(activity, LoginStatus.AUTO_LOGIN);
            return KGResult.getSuccessResult();
        } catch (Exception e) {
            Logger.e(TAG, e.toString(), e);
            return KGResult.getResult(4001, e.toString());
        }
    }

    /**
     * Uses the options without server auth code or ID token. On success saves AUTO_LOGIN; on
     * failure returns 401 with the task's exception text and leaves the status unchanged; returns
     * 4001 if a step throws.
     */
    public static KGResult<Void> autoLogin(final Activity activity) {
        Logger.d(TAG, "autoLogin");

        try {
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, getAutoSignInOptions());

            final MutexLock<KGResult<Void>> checkAuthLock = MutexLock.createLock();

            Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
            // An activity-scoped listener runs on the main thread, so autoLogin must be called off
            // the main thread for lock() below to return.
            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {

                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    KGResult<Void> result;
                    if (task.isSuccessful()) {
                        result = KGResult.getSuccessResult();

                        GoogleSignInAccount account = task.getResult();
                        GamesClient client = Games.getGamesClient(activity, account);
                        // Anchors Play Games popups to the activity's content view.
                        client.setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content));

                    } else {
                        result = KGResult.getResult(401, task.getException().toString());
                    }
                    checkAuthLock.setContent(result);
                    checkAuthLock.unlock();
                }
            });

            checkAuthLock.lock();

            KGResult<Void> result = checkAuthLock.getContent();
            Logger.d(TAG, "autoLoginResult(callback): " + result);

            if (!result.isSuccess()) {
                return KGResult.getResult(result);
            }

            setLoginStatus(activity, LoginStatus.AUTO_LOGIN);
            return KGResult.getSuccessResult();
        } catch (Exception e) {
            Logger.e(TAG, e.toString(), e);
            return KGResult.getResult(4001, e.toString());
        }
    }

    /**
     * The sign-out result is only logged. The status becomes LOGOUT and success is returned even
     * when sign-out failed; 4001 comes back only if a step throws. Uses the activity stored by
     * initialize.
     */
    public static KGResult<Void> logout() {
        Logger.d(TAG, "logout");

        try {
            GoogleSignInOptions googleSignInOptions = getAutoSignInOptions();
            GoogleSignInClient mSignInClient = GoogleSignIn.getClient(activity, googleSignInOptions);

            final Task<Void> signOutTask = mSignInClient.signOut();
            final MutexLock<KGResult<Void>> signOutLock = MutexLock.createLock();
            // Delivered on the main thread, which is why onLogout runs this method on a worker
            // thread.
            signOutTask.addOnCompleteListener(activity, new OnCompleteListener<Void>() {

                @Override
                public void onComplete(Task<Void> task) {
                    Logger.d(TAG, "signOut.onResult: " + task);
                    KGResult<Void> signOutResult;
                    if (task.isSuccessful()) {
                        signOutResult = KGResult.getSuccessResult();
                    } else {
                        if (task.getException() != null) {
                            signOutResult = KGResult.getResult(4010, "exception: " + task.getException().getMessage());
                        } else {
                            signOutResult = KGResult.getResult(4010);
                        }
                    }

                    signOutLock.setContent(signOutResult);
                    signOutLock.unlock();
                }

            });

            signOutLock.lock();

            KGResult<Void> signOutResult = signOutLock.getContent();
            Logger.d(TAG, "signOutResult: " + signOutResult);

            setLoginStatus(activity, LoginStatus.LOGOUT);

            return KGResult.getSuccessResult();
        } catch (Exception e) {
            Logger.e(TAG, e.toString(), e);
            return KGResult.getResult(4001, e.toString());
        }
    }

    /**
     * True only when a last signed-in account exists and it carries an Account; the lookup uses
     * CoreManager's activity, not the stored one.
     */
    public static boolean isConnected() {
        Logger.d(TAG, "isConnected");
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(CoreManager.getInstance().getActivity());
        if (signInAccount == null) {
            return false;
        }
        if (signInAccount.getAccount() == null) {
            return false;
        }
        return true;
    }

    /**
     * Completes idpLoginLock only for RESULT_OK and RESULT_CANCELED; any other result code leaves
     * the lock untouched.
     */
    private static void handleActivityResult(int requestCode, int resultCode, Intent data, boolean isBackgroundLogin) {
        Logger.d(TAG, "handleActivityResult: " + requestCode + " : " + resultCode + " : " + data);
        if (requestCode == RC_SIGN_IN) {
            try {
                KGResult<Void> result;

                if (resultCode == Activity.RESULT_OK) {
                    result = KGResult.getSuccessResult();

                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // A failure to read the account only skips the popup setup; the result stays
                    // success.
                    try {
                        GoogleSignInAccount account = task.getResult();
                        GamesClient client = Games.getGamesClient(activity, account);
                        client.setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                    } catch (Exception e) {

                    }

                    idpLoginLock.setContent(result);
                    idpLoginLock.unlock();

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    result = KGResult.getResult(9001);
                    // A cancelled background login saves LOGOUT, so later login calls skip both
                    // the interactive and silent paths.
                    if (isBackgroundLogin) {
                        setLoginStatus(activity, LoginStatus.LOGOUT);
                    }
                    idpLoginLock.setContent(result);
                    idpLoginLock.unlock();
                }
            } catch (Exception e) {
                Logger.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Used by silent sign-in and sign-out: the games default plus email and id.
     */
    private static GoogleSignInOptions getAutoSignInOptions() {
        return new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .build();
    }

    /**
     * Used by the interactive flow; it also requests the server auth code, ID token and profile
     * for serverClientId.
     */
    private static GoogleSignInOptions getSignInOptions() {
        return new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestServerAuthCode(serverClientId)
                .requestIdToken(serverClientId)
                .requestProfile()
                .build();
    }

    /**
     * Example: stored "LOGOUT" gives LOGOUT, while a null value or "foo" gives FIRST_LOGIN. The
     * comparison is case-sensitive against enum names.
     */
    private static LoginStatus getLoginStatus(Context context) {
        String prefKey = CoreManager.getInstance().getPreferenceKey();
        String prefValue = PreferenceUtil.getString(context, LOGIN_STATUS_PREF_NAME, prefKey);

        Logger.v(TAG, "getLoginStatus: prefValue: " + prefValue);

        LoginStatus retValue = LoginStatus.FIRST_LOGIN;
        for (LoginStatus enumValue : LoginStatus.values()) {
            if (enumValue.name().equals(prefValue)) {
                retValue = enumValue;
                break;
            }
        }
        Logger.i(TAG, "getLoginStatus: " + retValue);
        return retValue;
    }

    /**
     * Writes the enum name that getLoginStatus reads back under the same file and key.
     */
    private static void setLoginStatus(Context context, LoginStatus loginStatus) {
        Logger.i(TAG, "setLoginStatus: " + loginStatus);
        String prefKey = CoreManager.getInstance().getPreferenceKey();
        PreferenceUtil.setString(context, LOGIN_STATUS_PREF_NAME, prefKey, loginStatus.name());
    }

}
