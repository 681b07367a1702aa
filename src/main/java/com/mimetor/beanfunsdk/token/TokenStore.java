/*
 * Keeps one access token in the private "beanfunData" preferences file. The token is encrypted
 * with EncodeUtil when saved and decrypted with the same key and IV when read, and clear wipes
 * every entry in that file.
 */
package com.mimetor.beanfunsdk.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mimetor.beanfunsdk.util.EncodeUtil;

public class TokenStore {

    private static String accessTokenKey = "access_token";

    /**
     * Removes all keys in the file, not just the token, and commit writes the change
     * synchronously.
     */
    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences("beanfunData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Returns false without writing when the token is null or empty, so any stored token stays;
     * otherwise returns commit's result.
     */
    public static boolean saveToken(Context context, String accessToken) {
        SharedPreferences settings = context.getSharedPreferences("beanfunData", Context.MODE_PRIVATE);
        if (null != settings && !TextUtils.isEmpty(accessToken)) {
            SharedPreferences.Editor edit = settings.edit();
            String IV = "1111111111111111";
            String key = EncodeUtil.genProductKey("beanfun");
            edit.putString(accessTokenKey, EncodeUtil.encodeData(key, IV, accessToken));
            return edit.commit();
        }
        return false;
    }

    public static String getToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences("beanfunData", Context.MODE_PRIVATE);
        if (null != settings) {
            // Returns an empty string when nothing is stored.
            String accessToken = settings.getString(accessTokenKey, "");
            if (!TextUtils.isEmpty(accessToken)) { //目前Access Token 需要解密
                // Uses the same IV and product key as saveToken, since the stored value was
                // encoded with them.
                String IV = "1111111111111111";
                String key = EncodeUtil.genProductKey("beanfun");
                return EncodeUtil.decodeData(key, IV, accessToken);
            }
        }

        return "";
    }


}
