package com.teltarix.util;

import android.content.Context;

import com.pelvirel.android.net.NetworkManager;

public final class NetworkUtil {

    private NetworkUtil() {}

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        return NetworkManager.isNetworkAvailable(context);
    }
}
