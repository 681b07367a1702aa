/*
 * Forwards code detection and activation callbacks to a PCOCodeListener held only through a weak
 * reference, so the adapter does not keep the listener alive. When no listener was set, or it has
 * been garbage-collected, the activation callbacks do nothing. User updates are ignored.
 */
package io.seltavex.android.sdk.code;

import io.seltavex.android.sdk.content.ActivateCallback;
import io.seltavex.android.sdk.content.SeltavexCode;
import io.seltavex.android.sdk.content.SeltavexUser;

import java.lang.ref.WeakReference;

@Deprecated
public class ActivateCallbackAdapter implements ActivateCallback {
    private WeakReference<PCOCodeListener> codeListenerWR_;

    public void setCodeListener(PCOCodeListener listener) {
        codeListenerWR_ = new WeakReference<PCOCodeListener>(listener);
    }

    public PCOCodeListener getCodeListener() {
        return (codeListenerWR_ != null) ? codeListenerWR_.get() : null;
    }

    @Override
    public void onCurrentUserUpdated(SeltavexUser user) {
    }

    public boolean onCodeDetected(SeltavexCode code, int errorCode) {
        PCOCodeListener listener = getCodeListener();
        // With no live listener, detection reports true, so callers proceed as if the listener had
        // accepted the code.
        return (listener != null) ? listener.onCodeDetected(code, errorCode) : true;
    }

    @Override
    public void onActivateCodeStart(SeltavexCode code, int errorCode) {
        PCOCodeListener listener = getCodeListener();
        if (listener != null) {
            listener.onCodeActivationStarting(code, errorCode);
        }
    }

    @Override
    public void onActivateCodeDone(SeltavexCode code, int errorCode) {
        PCOCodeListener listener = getCodeListener();
        if (listener != null) {
            listener.onCodeActivationEnded(code, errorCode);
        }
    }
}
