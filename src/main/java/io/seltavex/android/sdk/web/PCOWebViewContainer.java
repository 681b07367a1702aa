package io.seltavex.android.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKStringHelper;

import io.seltavex.android.sdk.content.SeltavexSdk;

import java.lang.ref.WeakReference;

/**
 * Hosts a single PCOWebView that fills the container and tracks one load at a time through the
 * STATE_ constants: INITIALIZED, then LOADING, then LOADCOMPLETED or LOADFAILED, and DESTROYED for
 * good. The listener is held weakly, so the caller must keep its own strong reference or callbacks
 * stop.
 */
public class PCOWebViewContainer extends ViewGroup {

	/**
	 * The interface provide method for outside to implement listening for events occurrence
	 * within WebView.
	 */
	public interface Listener {
		/**
		 * A call back function that is called when the user navigates to a url.
		 * @param webViewContainer The WebViewContainer that invoking the call back.
		 * @param url The URL that user triggers.
		 * @return The navigation result reported back to the container.
		 */
		boolean onPCOWebViewContainerNavigateTo(PCOWebViewContainer webViewContainer, String url);

		/**
		 * A call back function that is called after the first global layout, when the container
		 * size is available.
		 * @param webViewContainer The container whose size became available.
		 */
		void onPCOWebViewContainerSizeAvailable(PCOWebViewContainer webViewContainer);

		/**
		 * A call back function that is called when a load starts.
		 * @param webViewContainer The container that starts loading.
		 */
		void onPCOWebViewContainerLoadStart(PCOWebViewContainer webViewContainer);

		/**
		 * A call back function that is called when loading completed or failed.
		 * @param webViewContainer The WebViewContainer that finished loading.
		 * @param errorCode Indicate load process result,
		 *                   PCOWebViewError.NO_ERROR when success, or the error code otherwise.
		 * @param customErrorCode Additional error code.
		 */
		void onPCOWebViewContainerLoadFinished(PCOWebViewContainer webViewContainer,
											   int errorCode, int customErrorCode);

		/**
		 * A call back function to inform user to close current WebViewContainer.
		 * @param webViewContainer The WebViewContainer refer to been close.
		 */
		void onPCOWebViewContainerCloseWindow(PCOWebViewContainer webViewContainer);

		/**
		 * Update just before open an intent url
		 * @param webViewContainer the webViewContainer which is going to open the url.
		 * @param intentUrl the intent url which will be opened.
		 * @return the new intent url to replace the original one.
		 */
		String onPCOWebViewContainerOpenIntentUrl(
				PCOWebViewContainer webViewContainer, String intentUrl);
	}

	/**
	 * Initialized.
	 */
	protected static final int STATE_INITIALIZED = 1;

	/**
	 * Loading.
	 */
	protected static final int STATE_LOADING = 2;

	/**
	 * Load Completed.
	 */
	protected static final int STATE_LOADCOMPLETED = 3;

	/**
	 * Load Failed.
	 */
	protected static final int STATE_LOADFAILED = 4;

	/**
	 * Destroyed. Can not reuse.
	 */
	protected static final int STATE_DESTROYED = 5;

	/**
	 * Internal webView that show web page and related activity.
	 */
	private PCOWebView webView;

	/**
	 * The WebViewClient to handle loading status.
	 */
	private PCOWebViewClient webViewClient;

	/**
	 * The WebChromeClient to handle pop-up windows.
	 */
	private PCOWebChromeClient webChromeClient;

	/**
	 * The weak reference of the listener to the container.
	 */
	private WeakReference<Listener> listenerWRef;

	/**
	 * When true, the container intercepts touch events so they don't reach the WebView.
	 */
	private boolean disableTouchEvent;

	/**
	 * Container's current state.
	 */
	private int state;

	/**
	 * Code of the last load error.
	 */
	private int errorCode;

	/**
	 * Flag of size available in container.
	 */
	private boolean sizeAvailable;

	/**
	 * Construct this as code.
	 * @param context Contain context, for view operation and intent operation.
	 */
	public PCOWebViewContainer(Context context) {
		super(context);

		init(context);
	}

	/**
	 * Construct this with attribute, the must-have constructor while this is used within xml.
	 * @param context Contain context, for view operation and intent operation.
	 * @param attrs The attribute set, for generate by original constructor.
	 */
	public PCOWebViewContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The real xml construct method.
	 * @param context Contain context, for view operation and intent operation.
	 * @param attrs The attribute set, for generate by original constructor.
	 * @param defStyle Default style attribute.
	 */
	public PCOWebViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sized like a frame: the largest visible child, but never below the suggested minimum.
		// With a child 300 wide under an AT_MOST 200 spec, the width resolves to 200 and carries
		// MEASURED_STATE_TOO_SMALL.
		int maxHeight = 0;
		int maxWidth = 0;
		final int count = getChildCount();
		int childState = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
				childState = combineMeasuredStates(childState, child.getMeasuredState());
			}
		}

		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		// combineMeasuredStates keeps the height bits shifted down, so they are shifted back up
		// for resolveSizeAndState to apply them to the height.
		setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
				resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child.getVisibility() != GONE) {
				// Every child is placed at the top-left corner at its measured size, and padding
				// is not applied.
				int childLeft = 0;
				int childTop = 0;
				int childRight = childLeft + child.getMeasuredWidth();
				int childBottom = childTop + child.getMeasuredHeight();
				child.layout(childLeft, childTop, childRight, childBottom);
			}
		}

	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// This is not a scrolling container, so children show their pressed state at once.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true hands the gesture to this container. The WebView gets ACTION_CANCEL for
		// any touch in progress and nothing further.
		return disableTouchEvent;
	}

	/**
     * Control whether this container intercepts touch events instead of passing them to its
     * children.
     */
	public void setDisableTouchEvent(boolean disable) {
		disableTouchEvent = disable;
	}

	/**
	 * Set webViewClient to WebView.
	 * @param client The webViewClient that will be handle loading event.
	 */
	public void setWebViewClient(PCOWebViewClient client) {
		// The client is also kept in the field, so prepareLoad sees it and does not replace it
		// with a default one.
		webViewClient = client;
		webView.setWebViewClient(client);
	}

	/**
	 * Get WebViewClient within webView.
	 * @return Return the webViewClient set on the webView.
	 */
	public PCOWebViewClient getWebViewClient() {
		return webViewClient;
	}

	/**
	 * Set listener to webView.
	 * @param listener The listener that will receive container events.
	 */
	public void setListener(Listener listener) {
		// The container never keeps the listener alive.
		listenerWRef = new WeakReference<Listener>(listener);
	}

	/**
	 * Get current listener.
	 * @return Current listener, or null if none is set.
	 */
	public Listener getListener() {
		return listenerWRef != null ? listenerWRef.get() : null;
	}

	/**
	 * Change its internal WebView visibility.
	 * @param visibility WebView visibility
	 */
	public void setWebViewVisibility(int visibility) {
		webView.setVisibility(visibility);
	}

	/**
	 * Get flag of size available.
	 * @return Flag of available.
	 */
	public boolean isSizeAvailable() {
		return sizeAvailable;
	}

	/**
	 * Load the given url only if current state is not loading or destroyed. The state will be
	 * changed to STATE_LOADING.
	 * @param url The url that need to be loaded.
	 * @return Return true if the load was started, false otherwise.
	 */
	public boolean loadUrl(String url) {
		if (prepareLoad()) {
			MEKLog.i(getLogTag(), "start loading url: " + url);

			// say something when start loading;
			Listener listener = getListener();
			if (null != listener) {
				listener.onPCOWebViewContainerLoadStart(this);
			}

			// The state is already LOADING here, so a completion or failure reported by the client
			// during this call is accepted.
			webView.loadUrl(url);

			return true;
		}

		return false;
	}

	/**
	 * Load the given html data, change state to LOADING when not loading or destroyed.
	 * @param data The html formatted data to be loaded.
	 * @return Return true if the load was started, false otherwise.
	 */
	public boolean loadData(String data) {
		if (prepareLoad()) {
			MEKLog.i(getLogTag(), "start loading data.");

			// say something when start loading;
			Listener listener = getListener();
			if (null != listener) {
				listener.onPCOWebViewContainerLoadStart(this);
			}

			// The content is passed as base64 of its UTF-8 bytes, as plain text would be read as a
			// URL, cut at a '#' and decoded at a '%'.
			webView.loadData(Base64.encodeToString(MEKStringHelper.getBytesFromString(data, "UTF-8"), Base64.NO_WRAP),
					"text/html; charset=utf-8", "base64");

			return true;
		}

		return false;
	}

	public boolean loadDataWithBaseURL(String baseUrl, String data, String historyUrl) {
		if (prepareLoad()) {
			MEKLog.i(getLogTag(), "start loading data with base url");

			// say something when start loading.
			Listener listener = getListener();
			if (null != listener) {
				listener.onPCOWebViewContainerLoadStart(this);
			}

			webView.loadDataWithBaseURL(baseUrl, data, "text/html; charset=utf-8",
					"UTF-8", historyUrl);

			return true;
		}

		return false;
	}

	/**
	 * Stop any current load and load the target url again from the initialized state.
	 * @param url The new url should be show in container that will replace old one.
	 * @return Loading result.
	 */
	public boolean reloadUrl(String url) {
		if (STATE_DESTROYED == state) {
			MEKLog.e(getLogTag(), "can't reload after destroyed: " + url);
			return false;
		}

		if (isLoading()) {
			webView.stopLoading();
		}
		// Forcing the state back lets the following loadUrl pass prepareLoad even when a load was
		// running or had finished.
		state = STATE_INITIALIZED;

		MEKLog.i(getLogTag(), "will reload url: " + url);
		// No client is set before the first load; loadUrl then sets the default one.
		if (null != webViewClient) { webViewClient.reload(); }

		return loadUrl(url);
	}

	protected boolean userNavigateTo(String url) {

		Listener listener = getListener();

		if (null != listener) {
			return listener.onPCOWebViewContainerNavigateTo(this, url);
		}

		// With no listener, navigation is always allowed.
		return true;
	}

	/**
	 * Destroy internal WebView when we don't need it.
	 */
	public void destroy() {
		if (STATE_DESTROYED != state) {
			// The state is set first, so a second destroy() does nothing. The WebView is detached
			// before it is stopped and destroyed.
			state = STATE_DESTROYED;

			removeView(webView);
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}

		return;
	}

	/**
	 * Tell is loading going on.
	 * @return Loading state.
	 */
	public boolean isLoading() {
		return state == STATE_LOADING;
	}

	/**
	 * Tell if the container has been initialized.
	 * @return True if it has been initialized, false otherwise.
	 */
	public boolean isInitialized() {
		return state == STATE_INITIALIZED;
	}

	/**
	 * Is loading completed? Use this to make sure your previews operation has done.
	 * @return True if loading completed, false otherwise.
	 */
	public boolean isLoadCompleted() {
		return state == STATE_LOADCOMPLETED;
	}

	/**
	 * Is loading failed.
	 * @return True if failed, false otherwise.
	 */
	public boolean isLoadFailed() {
		return state == STATE_LOADFAILED;
	}

	/**
	 * Get the error code of the last load.
	 * @return Error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * A init method for constructors work.
	 * @param context Contain context for view action.
	 */
	protected void init(Context context) {
		webView = new PCOWebView(context);
		webView.containerWRef = new WeakReference<PCOWebViewContainer>(this);
		// JavaScript is on, and multiple-window support routes window.open and target links to
		// PCOWebChromeClient.onCreateWindow.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);

		LayoutParams webViewLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewLayoutParams);
		addView(webView);

		// This runs on the first global layout only, once the measured size is known.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				PCOWebViewContainer c = PCOWebViewContainer.this;

				// the size is known after the first layout, so this only needs to run once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					c.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					c.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				// The flag is set before the callback, so the listener sees isSizeAvailable() as
				// true.
				c.sizeAvailable = true;

				Listener listener = c.getListener();
				if (null != listener) {
					listener.onPCOWebViewContainerSizeAvailable(c);
				}
			}
		});

		state = STATE_INITIALIZED;
	}

	/**
	 * Prepare to load things in container, with some check and set work.
	 * @return true if invoked successful, false otherwise.
	 */
	protected boolean prepareLoad() {
		final String tag = getLogTag();

		// Only LOADING and DESTROYED block a load. INITIALIZED, LOADCOMPLETED and LOADFAILED all
		// allow a new one.
		if (STATE_LOADING == state) {
			MEKLog.e(tag, "Error: can not load while loading!");
			return false;
		} else if (STATE_DESTROYED == state) {
			MEKLog.e(tag, "Error: can not load after destroyed!");
			return false;
		}

		// set clients when needed, a custom webViewClient may have been set already.
		if (null == webViewClient) { setWebViewClient(new PCOWebViewClient()); }
		// The chrome client is created on the first load and reused afterwards.
		if (null == webChromeClient) {
			webChromeClient = new PCOWebChromeClient();
			webView.setWebChromeClient(webChromeClient);
		}

		// ready to load, change state to LOADING.
		state = STATE_LOADING;

		return true;
	}

	protected void openIntentUrl(String url) {
		Listener listener = getListener();
		String intentUrl = url;
		if (null != listener) { // give a chance to replace intent url.
			// The listener's return value is used as is, so a null return passes null on.
			intentUrl = listener.onPCOWebViewContainerOpenIntentUrl(this, intentUrl);
		}

		// The view's context must be an Activity for this cast.
		SeltavexSdk.openIntentUrl((Activity)getContext(), intentUrl, false);
	}

	protected String getLogTag() { return getClass().getSimpleName(); }

	/**
	 * Mark the current load as completed and notify the listener. It only has effect when state
	 * is STATE_LOADING. The error code is reset to NO_ERROR.
	 */
	protected void loadCompleted() {
		// Calls outside LOADING are ignored, so a second completion, or one after a failure, never
		// overwrites the result.
		if (STATE_LOADING != state) { return; }

		// A listener exception is logged and swallowed. The state change has already happened by
		// then.
		try {
			MEKLog.i(getLogTag(), "loading completed.");
			state = STATE_LOADCOMPLETED;

			// reset error code.
			errorCode = PCOWebViewError.NO_ERROR;

			Listener listener = getListener();
			if (null != listener) {
				// These zero codes match PCOWebViewError.NO_ERROR.
				listener.onPCOWebViewContainerLoadFinished(this, 0, 0);
			}
		} catch (Exception e) {
			MEKLog.e(getLogTag(), "Exception in loadCompleted: ", e);
		}
	}

	/**
	 * Mark the current load as failed, stop loading and notify the listener. It only has effect
	 * when state is STATE_LOADING.
	 */
	protected void loadFailed(int errorCode, int customErrorCode) {
		// This is the same guard as in loadCompleted: only the first outcome of a load is kept.
		if (STATE_LOADING != state) { return; }

		final String tag = getLogTag();

		try {
			MEKLog.i(tag, "loading failed!");
			// Only errorCode is kept for getErrorCode(). customErrorCode goes to the listener
			// alone.
			state = STATE_LOADFAILED;

			// record the error code.
			this.errorCode = errorCode;

			// made it failed, stop it here.
			webView.stopLoading();

			// notify the listener.
			Listener listener = getListener();
			if (null != listener) {
				listener.onPCOWebViewContainerLoadFinished(this, errorCode, customErrorCode);
			}
		} catch (Exception e) {
			MEKLog.e(tag, "Exception in loadFailed: ", e);
		}

	}

	/**
	 * Chrome client handling pop-up windows.
	 */
	private class PCOWebChromeClient extends WebChromeClient {

		/* support pop-up window */
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);

			MEKLog.i(getLogTag(), "closing window");

			// Closing is left to the listener, and the container does nothing itself.
			Listener listener = getListener();
			if (null != listener) {
				listener.onPCOWebViewContainerCloseWindow(PCOWebViewContainer.this);
			}

		}

		/* support pop-up window */
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
									  boolean userGesture, Message resultMsg) {

			// The hit test gives the tapped link's URL, which is opened in an outside app through
			// ACTION_VIEW instead of a new WebView. A window opened without a link, or a link that
			// no app opens, is logged and not opened.
			try {
				WebView.HitTestResult result = view.getHitTestResult();
				String data = result.getExtra();

				MEKLog.i(getLogTag(), "open window with data: " + data);

				Context context = view.getContext();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				context.startActivity(browserIntent);
			} catch (Exception e) {
				MEKLog.e(getLogTag(), "Exception in onCreateWindow: ", e);
			}

			// Returning false tells the WebView that no window was created, so resultMsg is never
			// sent.
			return false;
		}
	}

	/**
	 * Advanced WebView that support container transfer.
	 */
	protected class PCOWebView extends WebView {
		/**
		 * Set by init. The WebView holds its container weakly, so getContainer returns null once
		 * the container is gone.
		 */
		private WeakReference<PCOWebViewContainer> containerWRef;

		public PCOWebView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		public PCOWebView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public PCOWebView(Context context) {
			super(context);
		}

		public PCOWebViewContainer getContainer() {
			return containerWRef.get();
		}
	}
}
