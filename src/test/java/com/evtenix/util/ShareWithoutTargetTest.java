/*
 * Removes the share target's activity and package from the shadow package manager, then runs
 * ShowSharing. It checks that Unity receives ReceiveSharing with 2 and that no chooser is shown.
 */
package com.evtenix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import host.AppHost;
import host.HostInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostInstrumentation.class)
public class ShareWithoutTargetTest {

    @Test
    public void withNoShareTargetUnityHearsTwoAndNoChooserOpens() throws Exception {
        AppHost host = AppHost.launch();
        // the host's messaging app uninstalled
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both the ContactPicker activity and its package are removed. With them present, as in
        // PhoneStatusJobTest, the chooser offers the same target and Unity hears 0.
        packages.removeActivity(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"));
        packages.removePackage("com.whatsapp");
        String out = host.run(
                "call com.evtenix.util.PhoneStatus SetUnityObjectName activity PhoneObject",
                "call com.evtenix.util.PhoneStatus ShowSharing activity Invite Join");
        // The trailing newline makes the match exact, so a longer code such as 20 would not pass.
        assertTrue(out, out.contains("UnitySendMessage PhoneObject.ReceiveSharing 2\n"));
        assertFalse(out, out.contains("chooser:"));
    }
}
