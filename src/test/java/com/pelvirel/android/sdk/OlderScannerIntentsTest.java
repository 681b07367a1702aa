/*
 * Drives ScannerActivity from the host's top activity without script commands. A direct code extra
 * returns a result at once without asking for the camera. An NFC intent passed to
 * ScannerNfcHandler becomes a scanner intent whose result carries the tag's URI and its validation
 * fields.
 */
package com.pelvirel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import io.seltavex.android.sdk.content.SeltavexSdk;

@RunWith(RobolectricTestRunner.class)
public class OlderScannerIntentsTest {

    @Test
    public void directCodeAndNfcIntentSkipTheCamera() throws Exception {
        AppHost host = AppHost.launch();
        // getTopActivity(false) gives the activity the host launched, and both results are
        // delivered to it.
        Activity launcher = SeltavexSdk.getTopActivity(false);
        Intent direct = new Intent().putExtra(ScannerActivity.INTENT_EXTRA_KEY_DIRECTCODE, "HH2SKIN001");
        ScannerActivity.startActivityFromActivityIntent(launcher, 3, direct);
        String out = host.run("screen");
        // The result for request code 3 is RESULT_OK, with type direct and the extra's code as the
        // message.
        assertTrue(out, out.contains("result 3 to fcXsollaActivity: -1 [INTENT_EXTRA_KEY_RESULT={\"result\":\"succeeded\",\"message\":\"HH2SKIN001\",\"type\":\"direct\""));
        // no camera was asked for
        assertTrue(out, !out.contains("CAMERA"));

        // an NFC intent that reached the game's activity becomes a scanner intent once
        Tag tag = Tag.createMockTag(new byte[] { 0x04, 0x0A }, new int[] { 6 }, new Bundle[] { new Bundle() }, 0);
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(NdefRecord.createUri("https://pco.io/c/HH2SKIN002")) });
        ScannerNfcHandler.onNewIntent(launcher, nfc);
        // onNewIntent stores the tag intent. The first onResume turns it into a ScannerActivity
        // intent and the second returns null, so one tag starts only one scan.
        Intent scanner = ScannerNfcHandler.onResume(launcher, ScannerActivity.class);
        assertNull(ScannerNfcHandler.onResume(launcher, ScannerActivity.class));
        // The scanner intent names the original NFC action in an extra whose key is written here
        // as a literal string.
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, scanner.getStringExtra("com.pelvirel.android.sdk.NfcData.INTENT_EXTRA_KEY_PASSNFCACTION"));
        launcher.startActivityForResult(scanner, 4);
        out = host.run("screen");
        assertTrue(out, out.contains("result 4 to fcXsollaActivity: -1 [INTENT_EXTRA_KEY_RESULT={\"result\":\"succeeded\","
                + "\"message\":\"https:\\/\\/pco.io\\/c\\/HH2SKIN002\",\"type\":\"nfc\""));
        // validation_sku is checked on its own because it lies past the prefix matched above; this
        // code's value is skin_dragon.
        assertTrue(out, out.contains("\"validation_sku\":\"skin_dragon\""));
    }
}
