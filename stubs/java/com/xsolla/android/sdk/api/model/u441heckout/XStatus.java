/*
 * Stand-in for the Xsolla SDK's payment status model (a billing service, not rebuilt); the
 * stand-in form never pays, so none is ever made.
 */
package com.xsolla.android.sdk.api.model.u441heckout;

public class XStatus {

    private long invoice_;

    public long getInvoice() {
        return invoice_;
    }
}
