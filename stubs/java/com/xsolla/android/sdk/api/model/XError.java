/*
 * Stand-in for the Xsolla SDK's error model (a billing service, not rebuilt).
 */
package com.xsolla.android.sdk.api.model;

public class XError {

    private final String message_;

    public XError(String message) {
        message_ = message;
    }

    @Override
    public String toString() {
        return "XError: " + message_;
    }
}
