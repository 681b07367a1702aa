/*
 * Finds the content provider registered under a given authority by scanning the providers the
 * package manager reports and returning the first exact match, or null if none matches or the
 * query throws.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.List;

public class MEKPackageHelper {

    private static final String LOG_TAG = MEKPackageHelper.class.getSimpleName();
    
    public static ProviderInfo queryContentProvider(Context context, String authority) {
        ProviderInfo providerInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            List<ProviderInfo> pi = pm.queryContentProviders(null, 0, 0);
            for (int i = 0; i < pi.size(); ++i) {
                // The comparison is exact and case-sensitive, and the loop stops at the first
                // match.
                if (pi.get(i) != null && pi.get(i).authority.equals(authority)) {
                    providerInfo = pi.get(i);
                    break;
                }
            }
        }
        catch (Exception e) {
            MEKLog.e(LOG_TAG, "queryContentProvider", e);
        }
        return providerInfo;
    }
    
}
