/*
 * Integer result codes passed to campaign listeners; NO_ERROR is zero.
 */
package io.seltavex.android.sdk.ads;

public class AdError
{
	public static final int NO_ERROR = 0;
	public static final int ERROR_CODE_INTERNAL_ERROR = 1;
	public static final int ERROR_CODE_INVALID_REQUEST = 2;
	public static final int ERROR_CODE_NETWORK_ERROR = 3;
	public static final int ERROR_CODE_NO_FILL = 4;
}
