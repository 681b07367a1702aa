/*
 * Builds NFC and deep-link intents by hand and feeds them to the static parsers for codes. NFC
 * parsing needs a tag extra and reads the URI records, while deep-link parsing needs both the
 * webcode action and a pco_code parameter.
 */
package io.seltavex.android.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

@RunWith(RobolectricTestRunner.class)
public class CodeParsingTest {

    @Test
    public void nfcCodeNeedsATagAndTakesTheLastUriRecord() {
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://pco.io/c/FIRST00001"), NdefRecord.createUri("https://pco.io/c/ABCD-EFGH-IJKL/"));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
        // Without EXTRA_TAG there is no code, even though the message carries URIs.
        assertNull(SeltavexCode.parseNfcIntent(intent));
        // The two tag id bytes 0x12 and 0x0F come back as the lowercase hex string 120f.
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] { 0x12, 0x0F }, new int[] { 6 }, new Bundle[] { new Bundle() }, 0));
        SeltavexCode code = SeltavexCode.parseNfcIntent(intent);
        assertEquals(SeltavexCode.SOURCE_NFC, code.getSource());
        assertEquals("120f", code.getNfcTagId());
        // Of the two records the last one is used, and its dashed code is cut to ten characters as
        // in the QR rules.
        assertEquals("ABCDEFGHIJ", code.getContentCode());
        // a smart poster's nested URI record
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(NdefRecord.createUri("https://pco.io/c/POSTER0001")).toByteArray());
        // Replacing the message extra keeps the tag, so only the poster record changes; getContent
        // gives the nested URI whole.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(poster) });
        assertEquals("https://pco.io/c/POSTER0001", SeltavexCode.parseNfcIntent(intent).getContent());
    }

    @Test
    public void deepLinkGivesACodeOnlyForTheWebCodeAction() {
        SeltavexCode code = SeltavexCode.parseDeepLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pcoapp://x/?pco_sdk_act=webcode&pco_code=HH2-GEMS")));
        assertEquals(SeltavexCode.SOURCE_WEBLINK, code.getSource());
        // The dash is removed, giving HH2GEMS.
        assertEquals("HH2GEMS", code.getContentCode());
        assertNull(SeltavexCode.parseDeepLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pcoapp://x/?pco_sdk_act=other&pco_code=A"))));
        assertNull(SeltavexCode.parseDeepLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pcoapp://x/?pco_sdk_act=webcode"))));
    }
}
