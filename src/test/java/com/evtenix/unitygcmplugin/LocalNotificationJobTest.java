/*
 * Schedules one-shot and repeating alarms through UnityAlarmRegister commands and advances the
 * host with wait. It checks when notifications appear and that releaseAlarm stops all of them.
 */
package com.evtenix.unitygcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import host.HostInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostInstrumentation.class)
public class LocalNotificationJobTest {

    private static final String A = "call com.evtenix.unitygcmplugin.UnityAlarmRegister ";

    @Test
    public void alarmsShowTheirNotificationsRepeatAndEndWithRelease() throws Exception {
        AppHost host = AppHost.launch();
        String out = host.run(A + "SetAlarm 5 Gems Ticker Ready", "wait 2000", "wait 4000",
                A + "SetAlarm_Repeat 1 60 Daily Tick Bonus", "wait 2000", "wait 60000");
        // The 5-second alarm has not fired after the first 2000 ms but has fired during the
        // following 4000 ms, 6000 ms in all.
        assertTrue(out, out.contains("> wait 2000\n> wait 4000\nnotification: Gems | Ready\n"));
        // Set with delay 1 and interval 60, the repeating alarm fires within the first 2000 ms and
        // again within the next 60000 ms.
        assertTrue(out, out.contains("> wait 2000\nnotification: Daily | Bonus\n> wait 60000\nnotification: Daily | Bonus\n"));

        String after = host.run(A + "releaseAlarm", "wait 300000");
        // After release, 300000 ms of waiting, five repeat intervals, produces no notification
        // line at all.
        assertEquals(after, -1, after.indexOf("notification:"));
    }
}
