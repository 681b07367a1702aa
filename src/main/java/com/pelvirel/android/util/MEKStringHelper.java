/*
 * Encodes a string to bytes with a named charset, falling back to the platform default charset
 * when the name is null or not supported, and returns an empty array for a null string.
 */
package com.pelvirel.android.util;

public class MEKStringHelper {

    public static byte[] getBytesFromString(String s, String charsetName) {
        byte[] b;
        if (s != null) {
            boolean useCharsetName;
            if (charsetName != null) {
                try {
                    b = s.getBytes(charsetName);
                    useCharsetName = true;
                }
                catch (Exception e) {
                    useCharsetName = false;
                    b = null;
                }
            }
            else {
                useCharsetName = false;
                b = null;
            }

            if (!useCharsetName) {
                b = s.getBytes();
            }
        }
        else {
            b = new byte[0];
        }
        return b;
    }

}
