/*
 * Builds and runs the scanner screen's view tree: a transparent root layout holds either a
 * layered, frame-by-frame core animation or a plain progress bar, plus a bottom panel with a tip
 * text and an outlined button wired to the caller's click listener. In animation mode the
 * constructor queues drawable ids on a LoadBitmapTask and starts it, and onLoadFinished turns the
 * returned bitmaps into AnimationDrawables by reading them back in the order the ids were queued.
 * A status field links loading to starting: startProgressingAnimation may run before the bitmaps
 * arrive, in which case it records a wait and onLoadFinished starts playback itself. Playback is
 * held back until 500 ms after the last recorded focus gain, or 500 ms after the call if none was
 * recorded.
 */
package com.pelvirel.android.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvirel.android.graphics.LoadBitmapTask;
import com.pelvirel.android.util.MEKActivityHelper;
import com.pelvirel.android.util.MEKContextHelper;
import com.pelvirel.android.util.MEKLayoutHelper;

import java.util.ArrayList;

/**
 * Hold and manage ScannerActivity's views and their layout:
 * icon views for the core animation,
 * icon views for the top bar of the scanner window,
 * circle view in the center,
 * circle for outside of the cores,
 * dot for progressing the scanning animation,
 * texts and button at the bottom of the scanner window.
 */
@Deprecated
public class ScannerUIView implements LoadBitmapTask.LoadBitmapTaskHandler {
    
    /**
     * Tags put on the bottom views so getViewByTag and click handlers can tell them apart; the
     * button's tag lets a shared listener recognise it.
     */
    public static final int TAG_TEXTVIEW_TIP = 1;
    public static final int TAG_BUTTON_ENABLENFC = 2;
    
    /**
     * Animation state: INITIALIZED, then LOADING once the bitmap task starts. WAITLOADING means a
     * start was asked for before loading ended. READY means the frames are built, and PLAYING
     * blocks a second start. Progress-bar mode never leaves INITIALIZED.
     */
    private static final int ANIMATION_STATUS_INITIALIZED = 0;
    private static final int ANIMATION_STATUS_LOADING = 1;
    private static final int ANIMATION_STATUS_WAITLOADING = 2;
    private static final int ANIMATION_STATUS_READY = 3;
    private static final int ANIMATION_STATUS_PLAYING = 4;
    protected RelativeLayout    contentView_;
    protected ViewGroup         animationView_;
    protected ImageView         coreStaticView_;            // The default image
    protected ImageView         coreBeehiveView_;
    protected ImageView         coreCircleView_;
    protected ImageView         coreOutcoreView_;
    protected ImageView         coreDotView_;
    protected AnimationSet      coreOutcoreAnim_;           // Animation for outcore
    protected ProgressBar       progressBar_;
    protected ImageView         topBarBack_;
    protected ImageView         topBarTitle_;
    protected LinearLayout      bottomView_;                // texts and button
    protected TextView          tipText_;
    protected Button            nfcEnableButton_;
    protected boolean           uiAnimation_;               // if this is true, animation; otherwise, progressbar
    protected int               animationStatus_;
    /**
     * Time in ms of the last focus gain in animation mode; zero means none was recorded, and the
     * start delay then falls back to a full 500 ms.
     */
    protected long              windowShowedTime_;
    protected LoadBitmapTask    loadTask_;
    
    /**
     * Builds the whole tree at once, so getContentView can be attached right after construction;
     * in animation mode bitmap loading is already running when this returns.
     */
    public ScannerUIView(Context context, View.OnClickListener buttonListener, boolean uiAnimation) {
        uiAnimation_ = uiAnimation;
        animationStatus_ = ANIMATION_STATUS_INITIALIZED;
        contentView_ = MEKLayoutHelper.relativeLayout(context, Color.TRANSPARENT);
        MEKLayoutHelper.relativeParamsMatchParent(contentView_);
        
        if (uiAnimation_) {
            // initialize Animation
            initAniamtionView(context);
        } else {
            // initialize progressbar
            initProgressBar(context);
        }
        
        // initialize bottom view contained texts and buttons
        initBottomView(context, buttonListener);
    }

    /**
     * The large spinner stays GONE until startProgressingAnimation makes it visible.
     */
    protected void initProgressBar(Context context) {
        progressBar_ = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar_.setVisibility(View.GONE);
        MEKLayoutHelper.relativeParamsWrapContent(progressBar_, new int[]{ RelativeLayout.CENTER_IN_PARENT } );
        contentView_.addView(progressBar_);
    }
    
    /**
     * Views added later to a RelativeLayout draw on top, so the beehive lies lowest and the dot
     * highest inside the animation container.
     */
    protected void initAniamtionView(Context context) {
        // core icon
        coreStaticView_ = new ImageView(context);
        coreStaticView_.setImageResource(MEKActivityHelper.getIdentifier(context, "drawable", "scan_core_animation_core0001"));
        
        // beehive
        coreBeehiveView_ = new ImageView(context);
        
        // Normal bitmap
        coreCircleView_ = new ImageView(context);
        
        // circle around core
        coreOutcoreView_ = new ImageView(context);
        
        // dot that rotates around the core
        coreDotView_ = new ImageView(context);
        
        // top bar background
        topBarBack_ = new ImageView(context);
        // FIT_XY stretches the gradient across the full MATCH_PARENT width of the top bar instead
        // of keeping its aspect ratio.
        topBarBack_.setImageResource(MEKActivityHelper.getIdentifier(context, "drawable", "scan_gradient_shade"));
        topBarBack_.setScaleType(ImageView.ScaleType.FIT_XY);
        
        // top bar title
        topBarTitle_ = new ImageView(context);
        topBarTitle_.setImageResource(MEKActivityHelper.getIdentifier(context, "drawable", "scan_txt_seltavex"));
        
        // create task to load bitmaps
        loadTask_ = new LoadBitmapTask(this, context.getResources());
        
        // beehive
        loadTask_.addResourceIdAll(MEKActivityHelper.getIdentifierByPrefix(context, "drawable", "beehive_bg_combo", 1, 22, 4));
        
        // core bitmap
        loadTask_.addResourceId(MEKActivityHelper.getIdentifier(context, "drawable", "beehive"));
        
        // circle around core
        loadTask_.addResourceId(MEKActivityHelper.getIdentifier(context, "drawable", "circle"));
        
        // outcores
        loadTask_.addResourceIdAll(MEKActivityHelper.getIdentifierByPrefix(context, "drawable", "outcore", 1, 30, 4));
        
        // dots
        loadTask_.addResourceIdAll(MEKActivityHelper.getIdentifierByPrefix(context, "drawable", "dot", 1, 30, 4));
        
        // viewgroup for container of animated views
        animationView_ = MEKLayoutHelper.relativeLayout(context, Color.TRANSPARENT);
        // The ids above must stay in this order and match the frame counts in onLoadFinished,
        // which reads bitmaps by running index: frames 0–22 form the beehive, 23 is the circle,
        // 24–53 the outcore and 54–83 the dot, 84 bitmaps in all.
        MEKLayoutHelper.relativeParamsMatchParent(animationView_);
        
        // add beehive icon
        MEKLayoutHelper.relativeParamsWrapContent(coreBeehiveView_, new int[]{ RelativeLayout.CENTER_IN_PARENT } );
        animationView_.addView(coreBeehiveView_);
        
        // add normal bitmap
        MEKLayoutHelper.relativeParamsWrapContent(coreCircleView_, new int[]{ RelativeLayout.CENTER_IN_PARENT } );
        animationView_.addView(coreCircleView_);
        
        // add outercore
        MEKLayoutHelper.relativeParamsWrapContent(coreOutcoreView_, new int[]{ RelativeLayout.CENTER_IN_PARENT } );
        animationView_.addView(coreOutcoreView_);
        
        // add dot
        MEKLayoutHelper.relativeParamsWrapContent(coreDotView_, new int[]{ RelativeLayout.CENTER_IN_PARENT } );
        animationView_.addView(coreDotView_);
        
        // add static core icon
        MEKLayoutHelper.relativeParamsWrapContent(coreStaticView_, new int[]{ RelativeLayout.CENTER_IN_PARENT } );
        // The static core goes on the root, not into the animation container, so it stays visible
        // while that container is GONE; startProgressingAnimationInternal hides it when playback
        // begins.
        contentView_.addView(coreStaticView_);

        // add animated views container
        contentView_.addView(animationView_);
        
        // add top bar background
        MEKLayoutHelper.relativeParams(topBarBack_, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView_.addView(topBarBack_);

        // top bar title
        RelativeLayout.LayoutParams layoutParams_TopBarTitle = MEKLayoutHelper.relativeParamsWrapContent(topBarTitle_, 
                                                                           new int[]{ 
                                                                                      RelativeLayout.ALIGN_PARENT_TOP, 
                                                                                      RelativeLayout.CENTER_HORIZONTAL } );
        // The margins are set on the params object returned for the title, pushing it 40 px below
        // the top edge.
        layoutParams_TopBarTitle.setMargins(0, 40, 0, 0);
        contentView_.addView(topBarTitle_);
        
        // set animation view gone
        animationView_.setVisibility(View.GONE);

        // loading data
        animationStatus_ = ANIMATION_STATUS_LOADING;
        // The status must be LOADING before execute, so a start request made during loading turns
        // into WAITLOADING rather than running against views with no frames.
        loadTask_.execute();
    }
    
    @Override
    public void onLoadFinished(LoadBitmapTask loadBitmapTask) {
        // Only the result of this view's own task is used; any other task passed in is ignored.
        if (loadBitmapTask == loadTask_) {
            ArrayList<Bitmap> bitmaps = loadBitmapTask.getResult();
            Resources res = loadBitmapTask.getResources();
            int idx = 0;
            int count = 0;
            
            // beehive - 23 images
            AnimationDrawable anim = new AnimationDrawable();
            count = 23;
            for (idx = 0; idx < count; ++idx) {
                // Each frame lasts 41 ms, so the 23 beehive frames run for 943 ms.
                anim.addFrame(new BitmapDrawable(res, bitmaps.get(idx)), 41);
            }
            // The beehive plays through once and stays on its last frame; the outcore and dot
            // drawables keep the default and loop, each 30-frame cycle taking 1230 ms.
            anim.setOneShot(true);
            // The frames are set as the background because startProgressingAnimationInternal casts
            // getBackground() to AnimationDrawable to start them.
            coreBeehiveView_.setBackgroundDrawable(anim);
            
            // normal bitmap - 1 image
            coreCircleView_.setImageBitmap(bitmaps.get(idx++));
            
            // outcore - 30 images
            anim = new AnimationDrawable();
            count = idx + 30;
            for (; idx < count; ++idx) {
                anim.addFrame(new BitmapDrawable(res, bitmaps.get(idx)), 41);
            }
            coreOutcoreView_.setBackgroundDrawable(anim);
            // Turns the outcore around its own center, one turn per 5000 ms. An INFINITE repeat
            // count repeats it without end.
            RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setDuration(5000);
            rotateAnim.setRepeatCount(Animation.INFINITE);
            // Passing true makes the set's LinearInterpolator apply to its children, so the
            // rotation turns at an even speed with no easing.
            coreOutcoreAnim_ = new AnimationSet(true);
            coreOutcoreAnim_.setInterpolator(new LinearInterpolator());
            coreOutcoreAnim_.addAnimation(rotateAnim);
            
            // dot - 30 images
            anim = new AnimationDrawable();
            count = idx + 30;
            for (; idx < count; ++idx) {
                anim.addFrame(new BitmapDrawable(res, bitmaps.get(idx)), 41);
            }
            coreDotView_.setBackgroundDrawable(anim);
            
            // A start was asked for during loading, so the status becomes READY and the start is
            // run again here; that call moves it to PLAYING.
            if (animationStatus_ == ANIMATION_STATUS_WAITLOADING) {
                // not start the animation yet
                animationStatus_ = ANIMATION_STATUS_READY;
                
                // call this method once again
                startProgressingAnimation();
            }
            
            // state to be ready, unless the start above is playing
            if (animationStatus_ != ANIMATION_STATUS_PLAYING) {
                // With no pending start the state becomes READY, and a later
                // startProgressingAnimation can begin at once.
                animationStatus_ = ANIMATION_STATUS_READY;
            }
        }
    }

    protected void initBottomView(Context context, View.OnClickListener buttonListener) {
        // tip text
        tipText_ = new TextView(context);
        tipText_.setTag(Integer.valueOf(TAG_TEXTVIEW_TIP));
        tipText_.setTextColor(Color.WHITE);
        tipText_.setTextSize(24);
        
        // nfc enable button
        nfcEnableButton_ = new Button(context);
        nfcEnableButton_.setTag(Integer.valueOf(TAG_BUTTON_ENABLENFC));
        // A null transformation method shows the button text exactly as written, with no
        // theme-applied capitals.
        nfcEnableButton_.setTransformationMethod(null);
        nfcEnableButton_.setTextSize(16);
        nfcEnableButton_.setTextColor(Color.WHITE);
        nfcEnableButton_.setText("Or, Enable NFC Scanning");
        nfcEnableButton_.setOnClickListener(buttonListener);
        
        GradientDrawable buttonShape =  new GradientDrawable();
        buttonShape.setColor(Color.TRANSPARENT);
        buttonShape.setCornerRadius(7);
        buttonShape.setStroke(1, Color.WHITE);
        nfcEnableButton_.setBackgroundDrawable(buttonShape);
        
        // Converts 8 dp to pixels, giving the same gap below the tip and the button at any screen
        // density.
        int padding = MEKContextHelper.getPXFromDP(context, 8);
        
        // bottom linear layout
        bottomView_ = MEKLayoutHelper.linearLayout(context, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
        MEKLayoutHelper.relativeParamsWrapContent(bottomView_, 
                                                  new int[] { 
                                                              RelativeLayout.ALIGN_PARENT_BOTTOM, 
                                                              RelativeLayout.CENTER_HORIZONTAL } );
        
        // add views
        LinearLayout.LayoutParams params = MEKLayoutHelper.linearParamsWrapContent(tipText_);
        params.setMargins(0, 0, 0, padding);
        // The tip text is added before the button, so it sits above it in the vertical layout.
        bottomView_.addView(tipText_);
        
        params = MEKLayoutHelper.linearParamsWrapContent(nfcEnableButton_);
        params.setMargins(0, 0, 0, padding);
        bottomView_.addView(nfcEnableButton_);
        
        // The bottom panel is added last, so it draws above the progress bar or the animation
        // layers.
        contentView_.addView(bottomView_);
    }
    
    public ViewGroup getContentView() {
        return contentView_;
    }
    
    public void setTipText(String text) {
        tipText_.setText(text);
    }
    
    /**
     * Any tag other than the two constants returns null.
     */
    public View getViewByTag(int tag) {
        switch (tag) {
        case TAG_TEXTVIEW_TIP:
            return tipText_;
        case TAG_BUTTON_ENABLENFC:
            return nfcEnableButton_;
        default:
            break;
        }
        
        return null;
    }
    
    public void startProgressingAnimation() {
        // In progress-bar mode the status field is not used; showing the spinner is the whole
        // start.
        if (!uiAnimation_) {
            // start progressbar
            progressBar_.setVisibility(View.VISIBLE);
            return;
        }
        
        // A second start while PLAYING does nothing, so frames and rotation are not restarted.
        if (animationStatus_ == ANIMATION_STATUS_PLAYING) {
            // same. skip this time
            return;
        }
        else if (animationStatus_ != ANIMATION_STATUS_READY) {
            // we should wait until data loading
            animationStatus_ = ANIMATION_STATUS_WAITLOADING;
            // Before READY, the request is only recorded; onLoadFinished sees WAITLOADING and runs
            // this method again once the frames exist.
            return;
        }
        
        // animation started
        animationStatus_ = ANIMATION_STATUS_PLAYING;
        
        // for delaying start
        long currTime = System.currentTimeMillis();
        long delayMillis = 500;
        if (this.windowShowedTime_ != 0) {
            // Example: with focus gained at time t and this call at t+200, the delay is 300 ms; at
            // t+700 it is -200, and the animation starts at once.
            delayMillis = 500 - (currTime - this.windowShowedTime_);
        }
        
        // PLAYING is already set at this point, so a repeat call during the delay returns early
        // and cannot post a second runnable.
        if (delayMillis > 0) {
            // start animation with delay
            animationView_.postDelayed(new Runnable() {
                
                // postDelayed queues the runnable on the view's message queue, so it runs on the
                // UI thread that owns these views.
                @Override
                public void run() {
                    // play it
                    startProgressingAnimationInternal();                    
                }
            }, delayMillis);
        } else {
            // play it right now
            startProgressingAnimationInternal();
        }
    }

    /**
     * Needs the frames from onLoadFinished; with no AnimationDrawable background the casts below
     * would fail.
     */
    protected void startProgressingAnimationInternal() {
        // all ready to play it. start it
        coreStaticView_.setVisibility(View.GONE);
        animationView_.setVisibility(View.VISIBLE);
        
        // beehive
        ((AnimationDrawable)coreBeehiveView_.getBackground()).start();
        
        // outcore
        ((AnimationDrawable)coreOutcoreView_.getBackground()).start();
        // The outcore rotates as a whole view while its own frames cycle, so the two motions
        // combine.
        coreOutcoreView_.startAnimation(coreOutcoreAnim_);
        
        // dot
        ((AnimationDrawable)coreDotView_.getBackground()).start();
    }

    /**
     * Each focus gain in animation mode resets the time that startProgressingAnimation measures
     * its 500 ms delay from; losing focus changes nothing.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // hasFocus means window showed
        if (uiAnimation_ && hasFocus) {
            // just one more delay from this time
            this.windowShowedTime_ = System.currentTimeMillis();
        }
    }
}
