/*
 * Runs PhoneStatus directly on a plain Robolectric activity. A permission flagged for rationale is
 * neither requested nor granted, and a clipboard that was never set reads as empty text.
 */
package com.evtenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStatusTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aPermissionDeniedBeforeIsNotAskedAgain() {
        String storage = "android.permission.READ_EXTERNAL_STORAGE";
        // Flagging rationale for this permission makes the shadow package manager report that a
        // request was refused earlier.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);

        assertTrue(PhoneStatus.IsRequestPermissionRationaleByStorage(activity, storage));
        assertFalse(PhoneStatus.RequestPermission(activity, storage));
        // No permission request reached the activity, so RequestPermission returned false without
        // asking.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(PhoneStatus.CheckPermission(activity, new String[] { storage }));
    }

    @Test
    public void anEmptyClipboardGivesEmptyText() {
        // Nothing was copied in this new activity, and the answer is an empty string, not null.
        assertEquals("", PhoneStatus.GetClipboard(activity));
    }
}
