package io.seltavex.android.sdk.unity;

/**
 * The Interface PCOCodeScannerListenerUnity.
 */
public interface PCOCodeScannerListenerUnity {
	
	/**
	 * On PCOCode detected.
	 *
	 * @param pcocodeJSON the pcocode JSON
	 */
	public void OnPCOCodeDetected(String pcocodeJSON);
	
	/**
	 * On PCO code scanner finished.
	 *
	 * @param resultJSON the result JSON
	 */
	public void OnPCOCodeScannerFinished(String resultJSON);
	
	/**
	 * On PCO link detected.
	 *
	 * @param linkJSON the link JSON
	 */
	public void OnPCOLinkDetected(String linkJSON);
}
