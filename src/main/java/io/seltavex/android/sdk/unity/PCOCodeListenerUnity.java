package io.seltavex.android.sdk.unity;

/**
 * The Interface PCOCodeListenerUnity.
 */
public interface PCOCodeListenerUnity 
{
	/**
	 * Gets called when a code is detected.
	 *
	 * @param codeString the code string
	 * @param phaseFlag the phase flag
	 * @return the listener's decision for the detected code
	 */
	public boolean onCodeDetected(String codeString, int phaseFlag);

	/**
	 * Gets called when code activation is starting.
	 *
	 * @param codeString the code string
	 * @param phaseFlag the phase flag
	 */
	public void onCodeActivationStarting(String codeString, int phaseFlag);

	/**
	 * Gets called when code activation has ended.
	 *
	 * @param codeString the code string
	 * @param phaseFlag the phase flag
	 */
	public void onCodeActivationEnded(String codeString, int phaseFlag);
	
	/**
	 * Receives the JSON result string that SdkManagerUnity forwards. While this listener is set,
	 * it takes priority over the Unity send-message callback.
	 */
	public void onCodeResultReturned(String resultString);
}
