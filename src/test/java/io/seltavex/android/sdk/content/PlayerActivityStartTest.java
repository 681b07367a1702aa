/*
 * Stores an SDK version in the SDK's preferences, as an earlier run would, then starts the player
 * activity on its own and waits for the local server to receive an event. The first event must be
 * 102, the event for a later run, not the first-run 101.
 */
package io.seltavex.android.sdk.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.SeltavexApiServer;
import io.seltavex.android.sdk.unity.SeltavexSdkPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityStartTest {

    @Test
    public void playerActivityStartsTheSdkWithAppOpenOnALaterRun() throws Exception {
        SeltavexApiServer server = SeltavexApiServer.start();
        // an earlier run stored its SDK version
        RuntimeEnvironment.getApplication().getSharedPreferences("SeltavexSdkPref", Context.MODE_PRIVATE)
                .edit().putString("seltavex_sdk_version", "1.0").commit();

        Robolectric.buildActivity(SeltavexSdkPlayerActivity.class).setup();
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each time so that posted startup work runs; the loop stops as soon as an event arrives.
        for (int i = 0; i < 500 && server.events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(102, server.events.get(0).getInt("event_id"));
    }
}
