/*
 * Holds the status of a finished promotion: 0 cancelled, 1 completed, 2 error.
 */
package io.seltavex.android.sdk.promotion;

import org.json.JSONObject;

public class PCOPromotionResult {
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_CANCELLED = 0;
	public static final int STATUS_ERROR = 2;
	
	public PCOPromotionResult(int status) {
		setStatus(status);
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * A status of 1 yields {"status":1}; a failed put is ignored and leaves {}.
	 */
	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put("status", status);
		} catch (Exception e) {
		}
		return json.toString();
	}

	private void setStatus(int status) {
		this.status = status;
	}
	
	private int status;
	
}
