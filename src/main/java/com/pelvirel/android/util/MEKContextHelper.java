/*
 * Looks up app resources by name in the context's own package, either through an instance that
 * keeps the context's resources and package name or through static methods that fetch them on each
 * call. It also builds lists of numbered resource ids, converts dp to pixels and splits simple
 * language tags into a Locale.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

public class MEKContextHelper {

    private static final String LOG_TAG = MEKContextHelper.class.getSimpleName();

    public static final String DEFTYPE_ANIM = "anim";
    public static final String DEFTYPE_DRAWABLE = "drawable";
    public static final String DEFTYPE_ID = "id";
    public static final String DEFTYPE_STRING = "string";

    protected Context context_;
    protected Resources resources_;
    protected String packageName_;

    public MEKContextHelper(Context context) {
        context_ = context;
        resources_ = context.getResources();
        packageName_ = context.getPackageName();
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that type and name exists.
     */
    public int getIdentifier(String defType, String name) {
        return resources_.getIdentifier(name, defType, packageName_);
    }

    public int getResourceId(String name) {
        return resources_.getIdentifier(name, DEFTYPE_ID, packageName_);
    }

    /**
     * A name with no string resource yields id 0, which getString rejects with
     * Resources.NotFoundException.
     */
    public String getResourceString(String name) {
        int id = resources_.getIdentifier(name, DEFTYPE_STRING, packageName_);
        return resources_.getString(id);
    }

    public static int getIdentifier(Context context, String defType, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, defType, context.getPackageName());
    }

    public static int getResourceId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, DEFTYPE_ID, context.getPackageName());
    }

    public static String getResourceString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, DEFTYPE_STRING, context.getPackageName());
        return resources.getString(id);
    }

    /**
     * Builds names from the prefix and a zero-padded number: prefix "img", start 1, end 3 and
     * length 2 give format "%s%02d" and names img01, img02 and img03, with 0 for any that is
     * missing. Returns null, not an empty list, when end is below start.
     */
    public static ArrayList<Integer> getIdentifierByPrefix(Context context, String defType, String prefix, int start, int end, int length) {
        ArrayList<Integer> arrayList = null;
        int elemCount = end - start + 1;
        if (elemCount > 0) {
            arrayList = new ArrayList<Integer>(elemCount);
            String format = "%s%0" + length + "d";
            for (int i = start; i <= end; ++i) {
                arrayList.add(getIdentifier(context, defType, String.format(format, prefix, i)));
            }
        }
        return arrayList;
    }

    public static int getPXFromDP(Context context, float dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 is 26.25, plus 0.5 is 26.75, giving 26.
        return (int) (dp * density + 0.5f);
    }

    public static Locale parseLanguageTag(String languageTag) {
        Locale locale;
        if (languageTag != null) {
            // Only the first hyphen splits: "en-US" gives language en and country US, "en-" gives
            // just en, and "-US", with the hyphen at 0, is passed whole as the language.
            int ixHyphen = languageTag.indexOf('-');
            if (ixHyphen > 0) {
                if (ixHyphen < languageTag.length() - 1) {
                    locale = new Locale(languageTag.substring(0, ixHyphen), languageTag.substring(ixHyphen + 1));
                }
                else {
                    locale = new Locale(languageTag.substring(0, ixHyphen));
                }
            }
            else {
                locale = new Locale(languageTag);
            }
        }
        else {
            // A null tag yields a Locale with an empty language.
            locale = new Locale("");
        }
        return locale;
    }

}
