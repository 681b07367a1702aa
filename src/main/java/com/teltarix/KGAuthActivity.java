package com.teltarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltarix.auth.AuthActivityManager;
import com.teltarix.util.MutexLock;

/**
 * A see-through activity in which an auth step runs (e.g. starting a sign-in screen for its
 * result). Its results and its end go to AuthActivityManager's listeners.
 */
public class KGAuthActivity extends Activity {

    private static final String TAG = "KGAuthActivity";

    // The action and lock of the start in progress; an Intent cannot carry them.
    private static KGActivityAction pendingAction;
    private static MutexLock<?> pendingLock;

    private MutexLock<?> lock;

    public interface KGActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onDestroy();
    }

    public interface KGActivityAction {
        void onActivityAction(Activity activity);
    }

    /**
     * Starts the activity from any thread; it runs the action once created.
     */
    public static void start(final Activity activity, KGActivityAction action, MutexLock<?> lock) {
        synchronized (KGAuthActivity.class) {
            pendingAction = action;
            pendingLock = lock;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, KGAuthActivity.class));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KGActivityAction action;
        synchronized (KGAuthActivity.class) {
            action = pendingAction;
            lock = pendingLock;
            pendingAction = null;
            pendingLock = null;
        }
        if (action == null) {
            finish();
            return;
        }
        AuthActivityManager.getInstance().onCreate(lock, this);
        Logger.d(TAG, "onActivityAction");
        action.onActivityAction(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases a caller still waiting on the lock: the activity ends with no result.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lock != null) {
            AuthActivityManager.getInstance().onDestroy(lock);
            lock.unlock();
        }
    }
}
