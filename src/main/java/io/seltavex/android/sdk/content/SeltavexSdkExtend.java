/*
 * Exposes fixed feature flags and static helpers. Two calls forward to SeltavexSdk and two manage
 * a shared log view: startLogBuffer registers the default MEKLogBuffer as MEKLog's listener, and
 * showLogBufferInActivity shows that same buffer in a dialog fragment.
 */
package io.seltavex.android.sdk.content;

import android.app.Activity;

import com.pelvirel.android.app.MEKLogBufferFragment;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKLogBuffer;

public class SeltavexSdkExtend {
    public static final boolean EXTEND_MODE = false;

    /**
     * Kept in a static field, so it outlives any single activity.
     */
    private static MEKLogBufferFragment logFragment_;

    public static final boolean ENABLE_INPUT_CODE = true;

    public static final boolean SCANNER_V2 = true;

    public static final boolean showOtherAppButton = false;


    public static void setCodeAdapterMode(boolean adapterMode) {
        SeltavexSdk.setCodeAdapterMode(adapterMode);
    }

    public static void showLogBufferInActivity(Activity activity, String title) {
        // Created and bound to the default buffer on the first call only; later calls from any
        // activity reuse the same fragment.
        if (logFragment_ == null) {
            logFragment_ = new MEKLogBufferFragment();
            logFragment_.setLogBuffer(MEKLogBuffer.getDefault());
        }
        logFragment_.showInActivityAsDialog(activity, title);
    }

    public static void startLogBuffer() {
        MEKLog.setListener(MEKLogBuffer.getDefault());
    }

    public static void preExecuteTask(String taskName) {

    }

    public static String getPcoAppId() {
        return SeltavexSdk.getPcoAppId();
    }
}
