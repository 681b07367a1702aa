/*
 * Bundle keys for code-activation parameters, and the string values used for the code source key.
 */
package io.seltavex.android.sdk.task;

public class PcoTaskParam {
    public static final String SELTAVEX_CODE = "PCO_CODE";
	public static final String SELTAVEX_CODE_NFCTAGID = "NFC_TAG_ID";
	public static final String SELTAVEX_CODE_NFCCHIPTYPE = "NFC_CHIP_TYPE";
	public static final String SELTAVEX_CODE_SOURCE = "PCO_CODE_SOURCE";
	public static final String SELTAVEX_CODE_SENDER = "PARAM_PCO_CODE_SENDER";

	/**
	 * Sources are stored as numeric strings, so comparisons must use "1", "2", "3" or "5", not
	 * ints.
	 */
	public static final String CODE_SOURCE_NFC = String.valueOf(1);
	public static final String CODE_SOURCE_QRCODE =  String.valueOf(2);
	public static final String CODE_SOURCE_DIRECT =  String.valueOf(3);
	public static final String CODE_SOURCE_WEBLINK = String.valueOf(5);
}
