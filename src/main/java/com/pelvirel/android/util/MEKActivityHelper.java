package com.pelvirel.android.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * MEKContextHelper for one activity: binds its views, looked up by id name, to helper ids (hid).
 */
public class MEKActivityHelper extends MEKContextHelper {

    private static final String LOG_TAG = MEKActivityHelper.class.getSimpleName();

    protected Activity activity_;
    private SparseArray<MEKViewHelper> viewHelpers_ = new SparseArray<MEKViewHelper>();

    public MEKActivityHelper(Activity activity) {
        super(activity);
        activity_ = activity;
    }

    /**
     * The view must exist in the activity's content; binding a hid again replaces the old view.
     */
    public MEKViewHelper bindViewIdToHid(String idName, int hid) {
        MEKViewHelper viewHelper = new MEKViewHelper(getViewByIdName(idName), hid);
        viewHelpers_.put(hid, viewHelper);
        return viewHelper;
    }

    public MEKViewHelper getViewHelperByHid(int hid) {
        return viewHelpers_.get(hid);
    }

    public View getViewByHid(int hid) {
        MEKViewHelper viewHelper = viewHelpers_.get(hid);
        return viewHelper != null ? viewHelper.view : null;
    }

    /**
     * A view that was never bound gives MEKViewHelper.INVALID_HELPERID.
     */
    public int getHidByView(View view) {
        for (int i = 0; i < viewHelpers_.size(); ++i) {
            MEKViewHelper viewHelper = viewHelpers_.valueAt(i);
            if (viewHelper.view == view) {
                return viewHelper.hid;
            }
        }
        return MEKViewHelper.INVALID_HELPERID;
    }

    public View getViewByIdName(String idName) {
        return activity_.findViewById(getResourceId(idName));
    }

    /**
     * Keeps the orientation the activity has now.
     */
    public static void lockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Must be called before the content view is set: no title and no status bar.
     */
    public static void setFullscreenOnCreate(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The whole display in pixels, system bars included; with portrait set, x is the shorter side.
     */
    public static Point getRealScreenSize(Activity activity, boolean portrait) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        if (portrait && size.x > size.y) {
            size.set(size.y, size.x);
        }
        return size;
    }

    /**
     * 0 when the platform names no status bar height.
     */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
