/*
 * Holds the constants a client uses to query the central app's content provider: the authority,
 * column names, table name, and the current-user URI and item MIME type built from them.
 */
package io.seltavex.android.sdk.content;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Define public constants for Seltavex content provider.
 */
public final class SeltavexProviderContract {

    /**
     * Center app authority.
     */
    public static final String AUTHORITY_CENTRALAPP = "io.seltavex.centralapp.provider";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_USERTOKEN = "usertoken";
    public static final String TABLE_CURRENTSUER = "currentuser";

    public static final Uri URI_CURRENTSUER = Uri.parse("content://"+AUTHORITY_CENTRALAPP+"/"+TABLE_CURRENTSUER);

    public static final String TYPE_CURRENTUSER_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/vnd.io.seltavex.centralapp.provider.currentuser";
}
