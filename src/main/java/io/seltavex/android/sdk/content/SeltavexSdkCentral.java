/*
 * Holds fixed flags and intent strings: two action names for login and logout, and five extra keys
 * naming the calling app's package, title and callback action and the login or logout result. Both
 * mode flags are compile-time false.
 */
package io.seltavex.android.sdk.content;

public class SeltavexSdkCentral {

    public static final boolean CENTRAL_MODE = false;

    public static final boolean CENTRAL_HANDLE_USER = false;

    /**
     * The two action strings differ only in their login or logout prefix.
     */
    public static final String INTENT_ACTION_CENTRAL_LOGIN = "powercorelogin.io.seltavex.centralapp";

    public static final String INTENT_ACTION_CENTRAL_LOGOUT = "powercorelogout.io.seltavex.centralapp";

    public static final String INTENT_EXTRA_KEY_APPPACKAGE = "io.seltavex.android.sdk.content.INTENT_EXTRA_KEY_APPPACKAGE";

    public static final String INTENT_EXTRA_KEY_APPTITLE = "io.seltavex.android.sdk.content.INTENT_EXTRA_KEY_APPTITLE";

    public static final String INTENT_EXTRA_KEY_CALLBACKACTION = "io.seltavex.android.sdk.content.INTENT_EXTRA_KEY_CALLBACKACTION";

    public static final String INTENT_EXTRA_KEY_LOGINRESULT = "io.seltavex.android.sdk.content.INTENT_EXTRA_KEY_LOGINRESULT";

    public static final String INTENT_EXTRA_KEY_LOGOUTRESULT = "io.seltavex.android.sdk.content.INTENT_EXTRA_KEY_LOGOUTRESULT";

}
