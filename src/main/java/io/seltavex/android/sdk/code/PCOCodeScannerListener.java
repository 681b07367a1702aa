package io.seltavex.android.sdk.code;

import android.content.Context;

import io.seltavex.android.sdk.data.PCOLink;

/**
 * Receives scanner events. PCOCodeScanner keeps it only through a weak reference set by
 * setListener, so implementers must hold their own reference.
 */
public interface PCOCodeScannerListener {

    /**
     * The SeltavexSdk has detected a pco code.
     *
     * @param context The context.
     * @param code    The detected pco code.
     */
    void OnPCOCodeDetected(Context context, PCOCode code);

    /**
     * The SeltavexSdk has activated a pco and got a pco link.
     *
     * @param context The context.
     * @param link    A pco link.
     * @see PCOLink
     */
    void OnPCOLinkDetected(Context context, PCOLink link);

    /**
     * The SeltavexSdk has finished a scan session. There will be a result for completed activation, failed activation
     * or cancellation. In detect-only mode the result will be a cancellation, but the code of the result won't be
     * <code>null</code> if a code has been detected.
     *
     * @param context The context.
     * @param result  The scanner result.
     * @see PCOCodeScannerResult
     */
    void OnPCOCodeScannerFinished(Context context, PCOCodeScannerResult result);

}
