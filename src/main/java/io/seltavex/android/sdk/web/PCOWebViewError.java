/*
 * Integer load-result codes, where zero means no error.
 */
package io.seltavex.android.sdk.web;

public class PCOWebViewError {
	/*
	the SELTAVEX error code below
	 */
	public static final int NO_ERROR = 0;
	/**
	 * Failure codes start at one, so they never equal NO_ERROR.
	 */
	public static final int ERROR_CODE_UNKNOWN_ERROR = 1;
	public static final int ERROR_CODE_INVALID_REQUEST = 2;
	public static final int ERROR_CODE_CLIENT_ERROR = 3;
	public static final int ERROR_CODE_NO_FILL = 4;
}
