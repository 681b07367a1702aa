/*
 * Creates LinearLayout and RelativeLayout containers with a given gravity, and builds layout
 * params that are attached to the view right away. Each params method returns the same object it
 * set on the view, so later changes to it apply to that view.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MEKLayoutHelper {

    public static LinearLayout linearLayout(Context context, int orientation, int gravity) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(gravity);
        linearLayout.setOrientation(orientation);
        return linearLayout;
    }

    /**
     * Only width and height are set, both to WRAP_CONTENT; the caller adds weight or margins on
     * the returned params.
     */
    public static LinearLayout.LayoutParams linearParamsWrapContent(View view) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return layoutParams;
    }

    public static RelativeLayout relativeLayout(Context context, int gravity) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setGravity(gravity);
        return relativeLayout;
    }

    public static RelativeLayout.LayoutParams relativeParams(View view, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * Each entry is a verb passed to addRule with no anchor view, so it suits parent-relative
     * rules such as CENTER_IN_PARENT; a null array adds no rules.
     */
    public static RelativeLayout.LayoutParams relativeParamsWrapContent(View view, int[] rules) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (rules != null) {
            for (int i = 0; i < rules.length; ++i) {
                layoutParams.addRule(rules[i]);
            }
        }
        view.setLayoutParams(layoutParams);
        return layoutParams;
    }

    public static RelativeLayout.LayoutParams relativeParamsMatchParent(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return layoutParams;
    }

}
