/*
 * Launches the host, which starts the SDK from its launcher, and checks the first-run state: event
 * 101 as the first server event, the app id and the local server domain. It then applies settings
 * through the Unity manager in one run and reads them back from the SDK and the config, including
 * the developing domain type that debug flag 4 selects.
 */
package io.seltavex.android.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.SeltavexApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final String UNITY = "call io.seltavex.android.sdk.unity.SdkManagerUnity ";

    @Test
    public void launcherStartsTheSdkAndUnitySettingsTakeEffect() throws Exception {
        AppHost host = AppHost.launch();
        // first run of the SDK
        assertEquals(101, SeltavexApiServer.start().events.get(0).getInt("event_id"));
        assertEquals("hh2game", SeltavexSdk.getPcoAppId());
        assertEquals("http://127.0.0.1:18765", PCOSdkConfig.getServerRequestCurrentDomain());

        // settings from Unity
        String out = host.run(
                UNITY + "setResourceLocale activity ja",
                UNITY + "setFullscreen true",
                UNITY + "isNFCAvailable",
                UNITY + "isNFCEnabled",
                UNITY + "showNFCSettingsFromActivity activity",
                "back",
                UNITY + "setDebugFlag 4",
                "call io.seltavex.android.sdk.content.SeltavexSdkExtend setCodeAdapterMode true",
                UNITY + "isCodeAdapterModeEnabled",
                UNITY + "debugCallGLFunctions");
        assertEquals("ja", SeltavexSdk.getCurrentLanguageCode(SeltavexSdk.getApplication()));
        assertTrue(SeltavexSdk.getFullscreenMode());
        assertTrue(out, out.contains("isNFCAvailable\n= true") && out.contains("isNFCEnabled\n= true"));
        assertTrue(out, out.contains("intent leaves the app: android.settings.NFC_SETTINGS"));
        assertEquals(PCOSdkConfig.SERVER_REQUEST_DOMAINTYPE_DEVELOPING, PCOSdkConfig.getServerRequestCurrentDomainType());
        assertTrue(out, out.contains("isCodeAdapterModeEnabled\n= true"));
        // Any occurrence of the word error in the transcript fails the run.
        assertTrue(out, !out.contains("error"));
    }
}
