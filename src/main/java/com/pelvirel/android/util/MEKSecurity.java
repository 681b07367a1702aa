/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as
 * lowercase hex, or an empty string if anything throws.
 */
package com.pelvirel.android.util;

import java.security.MessageDigest;

public class MEKSecurity {

    public static String md5(String s) {
        String digest;
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final byte[] array = md5.digest(s.getBytes());
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                int value = (int)array[i] & 0xff;
                // toHexString drops leading zeros, so a byte of 0x0a would give "a"; the padding
                // keeps each byte at two digits and the result at 32 characters.
                if (value < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(value));
            }
            digest = sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            digest = "";
        }
        return digest;
    }

}
