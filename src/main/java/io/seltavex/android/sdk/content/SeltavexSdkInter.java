/*
 * Offers a final class with no fields whose every method forwards a call in one line. All but the
 * last two go to SeltavexSdk, and those two go to SeltavexResult. Arguments, return values, null
 * handling and state all belong to the target methods, so this class adds no checks or caching of
 * its own. Changing a SeltavexSdk signature means changing the matching method here too.
 */
package io.seltavex.android.sdk.content;

import android.app.Activity;
import android.app.Application;

import io.seltavex.android.sdk.app.CodeActivationActivity;
import io.seltavex.android.sdk.app.CodeScannerActivity;

/**
 * Static pass-through to SeltavexSdk and SeltavexResult, keeping one public entry point for the
 * SDK's own activities.
 */
public final class SeltavexSdkInter {
    /**
     * SeltavexSdkExtend.getPcoAppId forwards to the same SeltavexSdk method, so both give the same
     * value.
     */
    public static String getPcoAppId() {
        return SeltavexSdk.getPcoAppId();
    }

    public static String getPcoAppLink() {
        return SeltavexSdk.getPcoAppLink();
    }

    public static String getPcoSdkVersion() {
        return SeltavexSdk.getPcoSdkVersion();
    }

    public static Application getApplication() {
        return SeltavexSdk.getApplication();
    }

    public static String getAppPackageName() {
        return SeltavexSdk.getAppPackageName();
    }

    public static String getAppLabel() {
        return SeltavexSdk.getAppLabel();
    }

    public static void setActivateCallback(ActivateCallback callback) {
        SeltavexSdk.setActivateCallback(callback);
    }

    public static boolean retryActivateCode() {
        return SeltavexSdk.retryActivateCode();
    }

    public static void setActivityToFinishAfterSendCode(CodeActivationActivity activity) {
        SeltavexSdk.setActivityToFinishAfterSendCode(activity);
    }

    public static void finishActivateCode(boolean finishActivity) {
        SeltavexSdk.finishActivateCode(finishActivity);
    }

    public static void handleQRCodeScanner(CodeScannerActivity activity) {
        SeltavexSdk.handleQRCodeScanner(activity);
    }

    public static boolean shouldFinishImmediatelyIfSucceeded() {
        return SeltavexSdk.shouldFinishImmediatelyIfSucceeded();
    }

    public static boolean shouldPromptLogin() {
        return SeltavexSdk.shouldPromptLogin();
    }

    public static boolean isLogin() {
        return SeltavexSdk.isLogin();
    }

    public static void loginUser() {
        SeltavexSdk.loginUser();
    }

    public static void logoutUser() {
        SeltavexSdk.logoutUser();
    }

    /**
     * The login-request flag lives in SeltavexSdk, so this setter and takeLoginRequest act on
     * shared state, not on anything held here.
     */
    public static void setLoginRequested(boolean requested) {
        SeltavexSdk.setLoginRequested(requested);
    }

    public static boolean takeLoginRequest() {
        return SeltavexSdk.takeLoginRequest();
    }

    public static void updateUser() {
        SeltavexSdk.updateUser();
    }

    /**
     * The current user is held by SeltavexSdk; this class keeps no copy, so getCurrentUser
     * reflects the last value stored there.
     */
    public static void setCurrentUser(SeltavexUser seltavexUser) {
        SeltavexSdk.setCurrentUser(seltavexUser);
    }

    public static SeltavexUser getCurrentUser() {
        return SeltavexSdk.getCurrentUser();
    }

    public static int checkLocationPermissionForActivation(Activity activity, int requestCode) {
        return SeltavexSdk.checkLocationPermissionForActivation(activity, requestCode);
    }


    public static boolean isCentralProviderAvailable() {
        return SeltavexSdk.isCentralProviderAvailable();
    }

    /**
     * Same as SeltavexResult.createResultFromCode; the detect_code and verification branches
     * apply unchanged.
     */
    public static SeltavexResult createResultFromCode(SeltavexCode verificationCode) {
        return SeltavexResult.createResultFromCode(verificationCode);
    }

    /**
     * Gives callers outside this package the protected token-or-user check. seltavexResult must
     * be non-null.
     */
    public static boolean isResponseErrorAboutUserOrToken(SeltavexResult seltavexResult) {
        // Compiles because protected members are visible within the package, and both classes are
        // in io.seltavex.android.sdk.content.
        return seltavexResult.isResponseErrorAboutUserOrToken();
    }
}
