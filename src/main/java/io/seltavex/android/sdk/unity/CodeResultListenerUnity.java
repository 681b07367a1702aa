package io.seltavex.android.sdk.unity;

/**
 * The Interface CodeResultListenerUnity.
 */
public interface CodeResultListenerUnity {

	/**
	 * On code result returned.
	 *
	 * @param resultString the result string
	 */
	public void onCodeResultReturned(String resultString);
}
