/*
 * Makes SdkUnityPlayerActivity the receiver of the app's code result intent, starts it, and then
 * scans and activates a code through the Unity manager. The result must reach the Unity callback
 * set by setUnityCallback as a message to Game.OnCodeResult, and the screen must end on that
 * player activity.
 */
package io.seltavex.android.sdk.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evtenix.fcXsollaActivity;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerUnityResultTest {

    @Test
    public void codeResultReachesTheManagersReceiverThroughItsPlayerActivity() throws Exception {
        AppHost host = AppHost.launch();
        // an app whose player activity is SdkUnityPlayerActivity takes the code results
        Application app = RuntimeEnvironment.getApplication();
        // The action is powercoreresult followed by the package name, with the default category
        // that implicit activity intents need.
        IntentFilter filter = new IntentFilter("powercoreresult." + app.getPackageName());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Removing the filter from the launcher activity leaves the player activity as the one
        // match for the result intent.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, fcXsollaActivity.class));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, SdkUnityPlayerActivity.class), filter);
        app.startActivity(new Intent(app, SdkUnityPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        String out = host.run(
                "call io.seltavex.android.sdk.unity.SdkManagerUnity setUnityCallback Game OnCodeResult",
                "call io.seltavex.android.sdk.unity.SdkManagerUnity startScannerFromActivity activity",
                "scan HH2SKIN001",
                "tap activate_activatebtn",
                "screen");
        assertTrue(out, out.contains("UnitySendMessage Game.OnCodeResult {\"result\":\"succeeded\""));
        assertTrue(out, out.contains("\"sku\":\"skin_dragon\""));
        assertTrue(out, out.contains("screen: io.seltavex.android.sdk.unity.SdkUnityPlayerActivity"));
    }
}
