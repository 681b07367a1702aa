package io.seltavex.android.sdk.code;

import io.seltavex.android.sdk.content.SeltavexCode;

/**
 * SeltavexCode related callback.
 */
@Deprecated
public interface PCOCodeListener {
    /**
     * Called when a code is detected.
     * @param code SeltavexCode object.
     * @param errorCode error code.
     */
    boolean onCodeDetected(SeltavexCode code, int errorCode);

    /**
     * Called when code activation is starting.
     * @param code SeltavexCode object.
     * @param errorCode error code.
     */
    void onCodeActivationStarting(SeltavexCode code, int errorCode);

    /**
     * Called when code activation has ended.
     * @param code SeltavexCode object.
     * @param errorCode error code.
     */
    void onCodeActivationEnded(SeltavexCode code, int errorCode);
}
