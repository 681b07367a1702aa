package com.pelvirel.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MEKAccountHelper {

    private static final String LOG_TAG = MEKAccountHelper.class.getSimpleName();

    /**
     * The name of the device's first account, or null when there is none or it may not be read.
     */
    public static String getCurrentUserAccount(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            if (accounts.length > 0) {
                return accounts[0].name;
            }
        }
        catch (Exception e) {
            MEKLog.e(LOG_TAG, "getCurrentUserAccount", e);
        }
        return null;
    }
}
