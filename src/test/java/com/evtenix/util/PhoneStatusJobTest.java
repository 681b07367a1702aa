/*
 * Runs one long script of PhoneStatus commands through AppHost and looks for each answer in the
 * transcript. The script covers device values, permission checks before and after asking, the
 * clipboard, installed packages, brightness, settings intents that leave the app, and the share
 * chooser ending with a Unity callback.
 */
package com.evtenix.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import host.HostInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostInstrumentation.class)
public class PhoneStatusJobTest {

    private static final String P = "call com.evtenix.util.PhoneStatus ";
    /**
     * Two permissions joined by a comma go in as one argument; the grant line lists them with a
     * comma and a space.
     */
    private static final String PAIR = "android.permission.READ_CONTACTS,android.permission.RECORD_AUDIO";

    @Test
    public void unityReadsTheDeviceAsksPermissionsAndSharesThroughTheChooser() throws Exception {
        // All commands share one run, so later commands see earlier effects: CheckPermission sees
        // a grant made by RequestPermission, and GetClipboard reads what SetClipboard stored.
        String out = AppHost.launch().run(
                P + "GetOSVersion", P + "GetCountry activity", P + "GetDisplayCountry activity",
                P + "GetNetworkCountryIso activity", P + "GetMacAddress activity",
                P + "CheckPermission activity android.permission.CAMERA",
                P + "RequestPermission activity android.permission.CAMERA",
                P + "CheckPermission activity android.permission.CAMERA",
                P + "CheckPermission activity " + PAIR, P + "RequestPermission activity " + PAIR, P + "CheckPermission activity " + PAIR,
                P + "SetClipboard activity copied", P + "GetClipboard activity",
                P + "IsInstalled activity com.evtenix.hh2", P + "IsInstalled activity com.example.absent",
                P + "SetBrightness activity 0.25", P + "GetBrightness activity", P + "ClearCache activity",
                P + "DisplaceAppInfo activity", "back", P + "RequestSetting_BT activity true", "back",
                P + "SetUnityObjectName activity PhoneObject", P + "ShowSharing activity Invite Join", "tap com.whatsapp", "back");
        // Each piece is matched with contains, so the order between pieces is not checked. A piece
        // ending in the next "> " prompt shows that nothing else was printed there, as for
        // ClearCache, which prints no result. RequestPermission answers false even when the grant
        // line follows.
        for (String expected : new String[] {
                "GetOSVersion\n= 35\n", "GetCountry activity\n= US\n", "GetDisplayCountry activity\n= United States\n",
                "GetNetworkCountryIso activity\n= \n", "GetMacAddress activity\n= 02:00:00:00:00:00\n",
                "CAMERA\n= false\n", "CAMERA\n= false\npermission granted: android.permission.CAMERA\n", "CAMERA\n= true\n",
                PAIR + "\n= false\n> ", "permission granted: android.permission.READ_CONTACTS, android.permission.RECORD_AUDIO\n", PAIR + "\n= true\n",
                "GetClipboard activity\n= copied\n",
                "com.evtenix.hh2\n= true\n", "com.example.absent\n= false\n", "GetBrightness activity\n= 0.25\n",
                "ClearCache activity\n> ",
                "intent leaves the app: android.settings.APPLICATION_DETAILS_SETTINGS package:com.evtenix.hh2\n",
                "= false\nintent leaves the app: android.settings.BLUETOOTH_SETTINGS\n",
                "chooser: Invite [com.whatsapp]\n> tap com.whatsapp\nintent leaves the app: android.intent.action.SEND com.whatsapp/.ContactPicker\n"
                        + "UnitySendMessage PhoneObject.ReceiveSharing 0\n> back\nhost: back to the app\n" }) {
            // On failure, the message holds the missing piece followed by the whole transcript.
            assertTrue(expected + "\nin\n" + out, out.contains(expected));
        }
    }
}
