/*
 * A process-wide singleton that links each running auth activity to the MutexLock it was started
 * with. KGAuthActivity registers itself through onCreate, sends every activity result to each
 * listener through onActivityResult, and on destroy calls onDestroy, which drops its entry and
 * tells each listener. Code that holds a lock can call finishActivity from any thread to close
 * that activity.
 */
package com.teltarix.auth;

import android.app.Activity;
import android.content.Intent;

import com.teltarix.KGAuthActivity;
import com.teltarix.util.MutexLock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the running auth activities by the lock that they were started with, and passes their
 * results and their end to the listeners.
 */
public class AuthActivityManager {

    private static final AuthActivityManager instance = new AuthActivityManager();

    /**
     * A copy-on-write list lets listeners be added or removed while a result is being delivered
     * without breaking the loop.
     */
    private final List<KGAuthActivity.KGActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();
    private final Map<MutexLock<?>, Activity> activities = new ConcurrentHashMap<>();

    private AuthActivityManager() {}

    public static AuthActivityManager getInstance() {
        return instance;
    }

    public void addResultListener(KGAuthActivity.KGActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeResultListener(KGAuthActivity.KGActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Finishes, on the main thread, the auth activity started with this lock.
     */
    public void finishActivity(MutexLock<?> lock) {
        // The entry is removed before the activity finishes, so a second call for the same lock
        // finds nothing and does not finish twice; the later remove in onDestroy then does
        // nothing.
        final Activity activity = activities.remove(lock);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    public void onCreate(MutexLock<?> lock, Activity activity) {
        activities.put(lock, activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (KGAuthActivity.KGActivityResultListener listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy(MutexLock<?> lock) {
        activities.remove(lock);
        for (KGAuthActivity.KGActivityResultListener listener : resultListeners) {
            listener.onDestroy();
        }
    }
}
