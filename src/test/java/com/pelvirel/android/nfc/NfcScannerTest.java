/*
 * Covers NFC scanning through AppHost and NfcData.parseIntent on built intents. The host run
 * registers a Unity callback, scans a tag, cancels a second scan, then turns the shadow adapter
 * off to reach the enable dialog and the settings intent. The parse test builds tag intents with
 * createMockTag and checks URI records, absolute URIs, smart posters, forwarded actions and
 * intents that lack tag data.
 */
package com.pelvirel.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NfcScannerTest {

    private static final String NFC = "call com.pelvirel.android.nfc.NfcScannerActivity ";

    @Test
    public void tagResultCancelAndNfcOff() throws Exception {
        AppHost host = AppHost.launch();
        String out = host.run(NFC + "setUnityCallback Game OnNfcResult", NFC + "startActivityAndScan activity",
                "nfc https://pco.io/c/HH2SKIN001", NFC + "startActivityAndScan activity", "tap Cancel");
        // After the nfc command, the callback reports success with foreground_dispatch, the URI
        // with escaped slashes, Ndef as the tag tech, and the tag id in hex.
        assertTrue(out, out.contains("UnitySendMessage Game.OnNfcResult {\"result\":\"succeeded\",\"type\":\"nfc\",\"nfc_dispatch_type\":\"foreground_dispatch\","
                + "\"nfc_uri\":\"https:\\/\\/pco.io\\/c\\/HH2SKIN001\",\"nfc_tag_tech\":\"[android.nfc.tech.Ndef]\",\"nfc_tag_id\":\"e9cb74064fd547\""));
        // Tapping Cancel on the second scan gives a failed result with the message user cancelled.
        assertTrue(out, out.contains("UnitySendMessage Game.OnNfcResult {\"result\":\"failed\",\"type\":\"nfc\",\"error_message\":\"user cancelled.\"}"));

        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        // With NFC off, the scanner shows a dialog offering Enable and Cancel, and tapping Enable
        // sends an NFC settings intent out of the app.
        out = host.run(NFC + "startActivityAndScan activity", "screen", "tap Enable");
        assertTrue(out, out.contains("NFC is not enabled. Please enable it first..., Enable, Cancel"));
        assertTrue(out, out.contains("intent leaves the app: android.settings.NFC_SETTINGS"));
    }

    private static Intent tagIntent(NdefRecord record, byte[] id) {
        // The id bytes given here become the tag id that parseIntent reports.
        Tag tag = Tag.createMockTag(id, new int[] { 6 }, new Bundle[] { new Bundle() }, 0);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(record) });
    }

    @Test
    public void parseReadsUriRecordsAbsoluteUrisAndTheTagIdInHex() {
        NfcData uri = NfcData.parseIntent(tagIntent(NdefRecord.createUri("https://pco.io/c/A1"), new byte[] { 0x0A, (byte) 0xFF }));
        assertEquals(Uri.parse("https://pco.io/c/A1"), uri.uri);
        // The id bytes 0x0A and 0xFF become lowercase two-digit hex, 0aff, with the leading zero
        // kept.
        assertEquals("0aff", uri.id);
        // A TNF_ABSOLUTE_URI record carries its URI in the type field, with an empty id and
        // payload.
        NfcData absolute = NfcData.parseIntent(tagIntent(new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "http://pco.io/c/B2".getBytes(), new byte[0], new byte[0]), new byte[] { 1 }));
        assertEquals(Uri.parse("http://pco.io/c/B2"), absolute.uri);
        // A smart poster carries a URI record inside a nested NDEF message as its payload, and
        // parsing finds that inner URI.
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(NdefRecord.createUri("https://pco.io/c/C3")).toByteArray());
        assertEquals(Uri.parse("https://pco.io/c/C3"), NfcData.parseIntent(tagIntent(poster, new byte[] { 1 })).uri);
        // a forwarded intent is judged by the action that it names
        Intent passed = tagIntent(NdefRecord.createUri("https://pco.io/c/A1"), new byte[] { 1 }).setAction(null)
                .putExtra(NfcData.INTENT_EXTRA_KEY_PASSNFCACTION, NfcAdapter.ACTION_NDEF_DISCOVERED);
        // The intent's own action is null, yet discoverType comes from the
        // INTENT_EXTRA_KEY_PASSNFCACTION extra.
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, NfcData.parseIntent(passed).discoverType);
        // Without tag and message extras, even the NDEF action gives null, and an unrelated action
        // gives null too.
        assertNull(NfcData.parseIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
        assertNull(NfcData.parseIntent(new Intent(Intent.ACTION_VIEW)));
    }
}
