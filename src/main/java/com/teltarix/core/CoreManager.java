package com.teltarix.core;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's shared state: the activity that it works in and the listeners of its login state.
 */
public class CoreManager {

    // Scopes the library's stored values.
    private static final String PREFERENCE_KEY = "KakaoGameSDK";

    private static final CoreManager instance = new CoreManager();

    private final List<CoreStateListener> coreStateListeners = new CopyOnWriteArrayList<>();
    private volatile Activity activity;

    public interface CoreStateListener {
        void onLogin(String userId);

        void onLogout(String userId);

        void onUnregister(String userId);

        void onConnect(String userId);

        void onPause();
    }

    private CoreManager() {}

    public static CoreManager getInstance() {
        return instance;
    }

    public void addCoreStateListener(CoreStateListener listener) {
        coreStateListeners.add(listener);
    }

    public String getPreferenceKey() {
        return PREFERENCE_KEY;
    }

    /**
     * The library's caller hands it the activity that it works in.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
