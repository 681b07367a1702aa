package io.seltavex.android.sdk.content;

import android.content.Intent;

@Deprecated
public class SeltavexCodeInter {

    /**
     * Exposes protected SeltavexCode methods to callers outside this package.
     */
    public static void putCodeToIntent(SeltavexCode code, Intent intent) {
        code.putCodeToIntent(intent);
    }

    public static SeltavexCode parseQRCodeContent(String content) {
        return SeltavexCode.parseQRCodeContent(content);
    }
}
