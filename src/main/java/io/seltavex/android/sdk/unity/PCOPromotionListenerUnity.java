/*
 * Callback that hands the SDK's promotion result to the Unity side as a JSON string.
 */
package io.seltavex.android.sdk.unity;

public interface PCOPromotionListenerUnity {
	public void OnPCOPromotionActivityStop(String resultJsonString);
}
