/*
 * Stand-in for the advertising-ID service (an ad service, not rebuilt): it always answers that the
 * service is unavailable, so callers take their own fallbacks.
 */
package com.pelvirel.android.ads;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public interface Info {
        String getId();
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("advertising id service unavailable");
    }
}
