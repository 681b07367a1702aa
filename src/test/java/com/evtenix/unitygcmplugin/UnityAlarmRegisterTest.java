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
        UnityPlayer.currentActivity = activity;
        UnityAlarmRegister.SetAlarm(60, "A", "a", "first");
        UnityAlarmRegister.SetAlarm(60, "B", "b", "second");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(List.of(0, 1), alarms.stream().map(alarm -> shadowOf(alarm.operation).getRequestCode()).sorted().collect(Collectors.toList()));

        UnityAlarmRegister.releaseAlarm();
        assertTrue(shadowOf(alarms.get(0).operation).isCanceled() && shadowOf(alarms.get(1).operation).isCanceled());
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(0, UnityAlarmRegister._request_code);
    }
}
