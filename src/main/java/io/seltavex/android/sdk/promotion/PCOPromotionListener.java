/*
 * Callback a host implements to learn the outcome when the promotion activity finishes.
 */
package io.seltavex.android.sdk.promotion;

public interface PCOPromotionListener {
	public void OnPCOPromotionActivityStop(PCOPromotionResult result);
}
