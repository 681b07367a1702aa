/*
 * Wraps one View with setters that each return this, so calls can be chained. Text-related setters
 * cast the view to TextView, so they throw ClassCastException on other views. The `*Res` variants
 * look up resources by name through MEKContextHelper before applying them. `vid` caches the view
 * id and `hid` is an optional caller-chosen id that defaults to INVALID_HELPERID.
 */
package com.pelvirel.android.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class MEKViewHelper {
	
	private static final String LOG_TAG = MEKViewHelper.class.getSimpleName();
	
	public static final int INVALID_HELPERID = -1;
	
	public View view;
	public int vid;
	public int hid;
	
	public MEKViewHelper(View _view) {
		this(_view, INVALID_HELPERID);
	}
	
	/**
	 * `_view` must be non-null, because `getId()` is called on it immediately.
	 */
	public MEKViewHelper(View _view, int _hid)
	{
		view = _view;
		// Captured once, so a later `setId` on the view is not reflected in `vid`.
		vid = view.getId();
		hid = _hid;
	}
	
	public MEKViewHelper setFont(String fontName) {
		((TextView)view).setTypeface(MEKFontHelper.getFont(fontName, view.getContext()));
		return this;
	}
	
	public MEKViewHelper setText(String text) {
		((TextView)view).setText(text);
		return this;
	}
	
	public MEKViewHelper setText(int resId) {
		((TextView)view).setText(resId);
		return this;
	}
	
	public MEKViewHelper setTextRes(String textRes) {
		((TextView)view).setText(MEKContextHelper.getResourceString(view.getContext(), textRes));
		return this;
	}
	
	public MEKViewHelper setTextColor(int color)
	{
		((TextView)view).setTextColor(color);
		return this;
	}
	
	public MEKViewHelper setOnClickListener(View.OnClickListener l)
	{
		view.setOnClickListener(l);
		return this;
	}
	
	public MEKViewHelper setOnEditorActionListener(TextView.OnEditorActionListener l)
	{
		((TextView)view).setOnEditorActionListener(l);
		return this;
	}
	
	public MEKViewHelper setVisibility(int visibility) {
		view.setVisibility(visibility);
		return this;
	}
	
	public MEKViewHelper setBackgroundResource(int resId) {
		view.setBackgroundResource(resId);
		return this;
	}
	
	public MEKViewHelper setBackgroundResourceRes(String res) {
		// Looks up a "drawable" resource by name and then applies it as the background.
		return setBackgroundResource(MEKContextHelper.getIdentifier(view.getContext(), "drawable", res));
	}
	
	public MEKViewHelper clearAnimation() {
		view.clearAnimation();
		return this;
	}
	
	public MEKViewHelper startAnimation(Animation anim) {
		view.startAnimation(anim);
		return this;
	}
	
	public MEKViewHelper startAnimationRes(String anim) {
		// Looks up an "anim" resource by name, loads it with the view's context and starts it on
		// the view.
		return  startAnimation(AnimationUtils.loadAnimation(view.getContext(), MEKContextHelper.getIdentifier(view.getContext(), "anim", anim)));
	}
}
