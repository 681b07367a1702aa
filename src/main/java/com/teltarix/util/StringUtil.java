package com.teltarix.util;

import com.pelvirel.android.util.MEKStreamHelper;

import java.io.InputStream;

public final class StringUtil {

    private StringUtil() {}

    /**
     * Reads the stream as UTF-8 text and closes it; null for a null stream or a failed read.
     */
    public static String convertStreamToString(InputStream in) {
        return MEKStreamHelper.stringFromInputStreamNoException(in, true);
    }
}
