package com.mimetor.beanfunsdk.util;

import android.util.Base64;

import com.pelvirel.android.util.MEKSecurity;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC for stored values: a key made from a seed, a 16-character IV, Base64 text.
 */
public final class EncodeUtil {

    private EncodeUtil() {}

    /**
     * A 32-character key (an AES-256 key as bytes) made from the seed.
     */
    public static String genProductKey(String seed) {
        return MEKSecurity.md5(seed);
    }

    public static String encodeData(String key, String iv, String text) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "" for a value that does not decode with this key and IV.
     */
    public static String decodeData(String key, String iv, String text) {
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
