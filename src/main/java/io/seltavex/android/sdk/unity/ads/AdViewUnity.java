/*
 * Wraps an SDK ad view for Unity. create builds the view, sets its unit id, size and listener, and
 * adds it to the activity's content, either at a gravity position or at pixel margins. Later calls
 * load, show, hide, move or destroy that view. Every view change is posted to the UI thread, so
 * the other calls depend on create's runnable having already assigned mAdView. Ad events come back
 * through the AdViewListener overrides and are forwarded to the Unity listener without the AdView
 * argument.
 */
package io.seltavex.android.sdk.unity.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import io.seltavex.android.sdk.ads.AdSize;
import io.seltavex.android.sdk.ads.AdView;
import io.seltavex.android.sdk.ads.AdViewListener;

/**
 * Wraps an AdView to be used in Unity.
 */
public class AdViewUnity extends AdViewListener {
    /**
     * Codes 0 to 5 map to a gravity in create, and 6 places the view by pixel margins. Any other
     * value leaves the layout params with no gravity set.
     */
    public static final int POSITION_TOP     = 0;
    public static final int POSITION_BOTTOM  = 1;
    public static final int POSITION_TOP_LEFT = 2;
    public static final int POSITION_TOP_RIGHT = 3;
    public static final int POSITION_BOTTOM_LEFT = 4;
    public static final int POSITION_BOTTOM_RIGHT = 5;
    public static final int POSITION_ABSOLUTE = 6;
    private Activity mActivity;
    private AdListenerUnity mListener;
    private AdView mAdView;
    /**
     * These hold the last offsets applied by updatePosition. They stay 0 until an absolute create
     * or a setPos call has run on the UI thread.
     */
    private int mPosX;
    private int mPosY;

    /**
     * Takes whatever activity Unity exposes at construction time.
     */
    public AdViewUnity(AdListenerUnity listener){
        this(UnityPlayer.currentActivity, listener);
    }

    public AdViewUnity(Activity activity, AdListenerUnity listener){
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The 0, 0 offsets are ignored here, because only POSITION_ABSOLUTE reads them.
     */
    public void createBottomBanner(String publisherId){
        create(publisherId, new AdSize(AdSize.TYPE_BANNER), POSITION_BOTTOM, 0, 0);
    }

    /**
     * The width and height arrive in pixels and are converted for AdSize, while x and y stay in
     * pixels and become layout margins.
     */
    public void createInPixelRect(String publisherId, int pixelX, int pixelY, int pixelWidth, int pixelHeight){
        AdSize realSize = new AdSize(
                AdSize.convertPixelsToDpCeilInt(pixelWidth,mActivity),
                AdSize.convertPixelsToDpCeilInt(pixelHeight,mActivity));
        create(publisherId, realSize, POSITION_ABSOLUTE, pixelX, pixelY);
    }

    /**
     * mAdView is assigned only when the posted runnable executes, not when this method returns.
     */
    public void create(final String publisherId, final AdSize adSize, final int position, final int posX, final int posY){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                mAdView = new AdView(mActivity);
                mAdView.setBackgroundColor(Color.TRANSPARENT);
                mAdView.setAdUnitId(publisherId);
                mAdView.setAdSize(adSize);
                // Registering this wrapper routes the AdView's events to the overrides below.
                mAdView.setAdListener(AdViewUnity.this); //forward listener

                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                switch (position) {
                    case POSITION_TOP:
                        lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        break;
                    case POSITION_BOTTOM:
                        lParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        break;
                    case POSITION_TOP_LEFT:
                        lParams.gravity = Gravity.TOP | Gravity.LEFT;
                        break;
                    case POSITION_TOP_RIGHT:
                        lParams.gravity = Gravity.TOP | Gravity.RIGHT;
                        break;
                    case POSITION_BOTTOM_LEFT:
                        lParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        break;
                    case POSITION_BOTTOM_RIGHT:
                        lParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    // updatePosition reads the view's own layout params, so they are attached
                    // first. The same object, now carrying the margins, is then passed to
                    // addContentView.
                    case POSITION_ABSOLUTE:
                        mAdView.setLayoutParams(lParams);
                        updatePosition(posX, posY);
                        break;
                    default:
                        break;
                }

                mActivity.addContentView(mAdView, lParams);
            }
        });
    }

    /**
     * The outcome arrives later through onAdViewLoaded or onAdViewFailedToLoad.
     */
    public void loadAd(){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                mAdView.loadAd();
            }
        });
    }

    public void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE removes the view from layout, and pause in hide stops the ad while it is
                // not shown.
                mAdView.setVisibility(View.VISIBLE);
                mAdView.resume();
            }
        });
    }

    public void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.setVisibility(View.GONE);
                mAdView.pause();
            }
        });
    }

    /**
     * The ad is destroyed before it is detached from its parent. mAdView keeps its reference
     * afterwards.
     */
    public void destroy(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.destroy();

                //remove from parent
                ViewParent parent = mAdView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup)parent;
                    container.removeView(mAdView);
                }
            }
        });
    }

    /**
     * Unlike the setters, this reads on the calling thread without posting to the UI thread.
     */
    public int getErrorCode(){
        return mAdView.getErrorCode();
    }

    public AdSize getAdSize(){
        return mAdView.getAdSize();
    }

    /**
     * This returns the last applied value, so a move still queued on the UI thread is not
     * reflected yet.
     */
    public int getPosX(){
        return mPosX;
    }

    /**
     * mPosY is read inside the runnable, so earlier queued moves are already applied. For example,
     * setPosX(10) then setPosY(20) first gives (10, oldY), then (10, 20).
     */
    public void setPosX (final int posX){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                updatePosition(posX, mPosY);
            }
        });
    }

    public int getPosY(){
        return mPosY;
    }

    public void setPosY(final int posY){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                updatePosition(mPosX, posY);
            }
        });
    }

    public void setPosXY(final int posX, final int posY){
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                updatePosition(posX, posY);
            }
        });
    }

    /**
     * Each callback forwards only when a Unity listener was supplied.
     */
    @Override
    public void onAdViewLoaded(AdView ad) {
        if (mListener != null) mListener.onAdViewLoaded();
    }

    @Override
    public void onAdViewFailedToLoad(AdView ad) {
        if (mListener != null) mListener.onAdViewFailedToLoad();
    }

    @Override
    public void onAdViewLeftApplication(AdView ad) {
        if (mListener != null) mListener.onAdViewLeftApplication();
    }

    @Override
    public void onAdViewReturnedToApplication(AdView ad) {
        if (mListener != null) mListener.onAdViewReturnedToApplication();
    }

    /**
     * update position of the adView.
     * @param posX pixel X
     * @param posY pixel Y
     */
    private void updatePosition(int posX, int posY){
        // On a view created with a gravity position, these margins combine with that gravity
        // rather than replacing it.
        mPosX = posX;
        mPosY = posY;
        // The cast relies on create having attached FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)mAdView.getLayoutParams();
        lParams.leftMargin = posX;
        lParams.topMargin = posY;
        // Setting the modified params object again is what requests a new layout with the changed
        // margins.
        mAdView.setLayoutParams(lParams);
    }
}
