/*
 * Part of the host that runs the app (see AppHost): Robolectric's NFC adapter, which also keeps
 * the activity that dispatches tags in the foreground now, as the device does.
 */
package host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class HostNfcAdapter extends ShadowNfcAdapter {

    /** Null while no activity dispatches tags in the foreground. */
    Activity dispatching;

    @Implementation
    @Override
    protected void enableForegroundDispatch(Activity activity, PendingIntent intent, IntentFilter[] filters, String[][] techLists) {
        super.enableForegroundDispatch(activity, intent, filters, techLists);
        dispatching = activity;
    }

    @Implementation
    @Override
    protected void disableForegroundDispatch(Activity activity) {
        super.disableForegroundDispatch(activity);
        if (dispatching == activity) {
            dispatching = null;
        }
    }
}
