/*
 * Calls UnityAlarmRegister directly on a Robolectric activity and reads the scheduled alarms from
 * the shadow AlarmManager. It checks which request code each alarm's PendingIntent gets, and what
 * releaseAlarm cancels and resets.
 */
package com.evtenix.unitygcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityAlarmRegisterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void eachAlarmTakesTheNextRequestCodeAndReleaseCancelsThemAndStartsAgain() {
        // The static currentActivity is set before any alarm, and the alarms are then read from
        // this activity's AlarmManager.
        UnityPlayer.currentActivity = activity;
        UnityAlarmRegister.SetAlarm(60, "A", "a", "first");
        UnityAlarmRegister.SetAlarm(60, "B", "b", "second");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The codes are sorted before comparing, so the order of the shadow's list does not
        // matter; two alarms give 0 and 1.
        assertEquals(List.of(0, 1), alarms.stream().map(alarm -> shadowOf(alarm.operation).getRequestCode()).sorted().collect(Collectors.toList()));

        // in a new process the count starts again, past the codes of alarms still pending
        UnityAlarmRegister._request_code = 0;
        UnityAlarmRegister.SetAlarm_Repeat(60, 60, "C", "c", "third");
        alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // With the counter back at 0 and codes 0 and 1 still pending, the third alarm takes 2, so
        // three distinct alarms stay scheduled.
        assertEquals(List.of(0, 1, 2), alarms.stream().map(alarm -> shadowOf(alarm.operation).getRequestCode()).sorted().collect(Collectors.toList()));

        UnityAlarmRegister.releaseAlarm();
        // alarms still holds the three alarms from before release, so this checks that each of
        // their PendingIntents was cancelled.
        assertTrue(alarms.stream().allMatch(alarm -> shadowOf(alarm.operation).isCanceled()));
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // Release also returns the counter to 0, so the next alarm starts counting again.
        assertEquals(0, UnityAlarmRegister._request_code);
    }
}
