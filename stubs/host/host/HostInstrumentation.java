/*
 * Part of the host that runs the app (see AppHost): Robolectric's instrumentation, which also
 * notes who started each activity, so that the host can run it and return its result.
 */
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    /** One activity start: the context that started it, the activity waiting for its result. */
    static final class Start {
        final Context who;
        final Activity target;
        final Intent intent;
        final int requestCode;

        Start(Context who, Activity target, Intent intent, int requestCode) {
            this.who = who;
            this.target = target;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    static final Queue<Start> starts = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        starts.add(new Start(who, target, intent, requestCode));
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }
}
