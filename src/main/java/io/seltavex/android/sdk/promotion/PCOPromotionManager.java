/*
 * Starts the promotion activity with a JSON config string. It keeps one listener, held weakly and
 * shared statically, that the activity calls back when it finishes.
 */
package io.seltavex.android.sdk.promotion;

import android.app.Activity;
import android.content.Intent;

import io.seltavex.android.sdk.web.PCOWebViewConfig;

import java.lang.ref.WeakReference;

public class PCOPromotionManager {
	public PCOPromotionManager() {
	}
	
	public static void startNewActivity(Activity activity, String configString) {
		Intent intent = new Intent(activity, PCOPromotionActivity.class);
		intent.putExtra(PCOWebViewConfig.INTENT_EXTRA_KEY_JSONCONFIG, configString);
		activity.startActivity(intent);
	}
	
	public static void setListener(PCOPromotionListener listener) {
		// Only a weak reference is kept, so the caller must hold the listener itself; passing null
		// clears it.
		listenerWRef_ = ((listener == null) ? 
				null 
				: (new WeakReference<PCOPromotionListener>(listener)));
	}
	
	public static PCOPromotionListener getListener() {
		return (listenerWRef_ == null) ? null : listenerWRef_.get();
	}
	
	protected static void notifyActivityOnStop(PCOPromotionActivity activity) {
		PCOPromotionListener listener = getListener();
		if (listener != null) {
			// The result is read from the activity, which sets it before calling here.
			listener.OnPCOPromotionActivityStop(activity.getPromotionResult());
		}
	}
	
	private static WeakReference<PCOPromotionListener> listenerWRef_;
}
