/*
 * Wraps the platform NFC adapter for an Activity and turns NFC intents into NfcData records. Each
 * record holds the discovery action, the dispatch source, the tag, the tag id in hex and any URI
 * found in the tag's NDEF messages. An activity enables foreground dispatch in onResume and
 * disables it in onPause. Dispatched tags come back as new intents to that same activity, marked
 * with the foreground-dispatch source extra, where parseIntent reads them. parseIntent accepts
 * only the three NFC discovery actions, which can be taken from a pass-action extra instead of the
 * intent's own action, and it decodes URI records with parsePayloadUri.
 */
package com.pelvirel.android.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.Arrays;

public class NfcData {
    /**
     * This extra's value is copied into dispatchType; getForegroundPendingIntent sets it to
     * INTENT_SOURCE_FOREGROUNDDISPATCH.
     */
    public static final String INTENT_SOURCE_KEY = "com.pelvirel.android.nfcscanner.IntentSource";
    public static final String INTENT_SOURCE_FOREGROUNDDISPATCH = "foreground_dispatch";
    public static final String INTENT_SOURCE_TAGDISPATCH = "tag_dispatch";

    /**
     * When this extra is present, its value replaces the intent's action in nfcIntentAction, so an
     * intent forwarded under another action can still be parsed as an NFC discovery.
     */
    public static final String INTENT_EXTRA_KEY_PASSNFCACTION = "com.pelvirel.android.sdk.NfcData.INTENT_EXTRA_KEY_PASSNFCACTION";

    /**
     * discoverType holds the accepted NFC action; dispatchType is null when the intent has no
     * source extra.
     */
    public String discoverType;
    public String dispatchType;
    public Uri uri;
    public Tag tag;
    /**
     * The tag's id bytes as lowercase hex, two digits per byte.
     */
    public String id;

    // Basic Methods
    public static NfcAdapter getNfcAdapter(Activity activity) {
        // The adapter is null when the device has no NFC hardware, which the helpers below test
        // for.
        return NfcAdapter.getDefaultAdapter(activity);
    }

    public static boolean isNfcSupported(Activity activity) {
        return (getNfcAdapter(activity) != null);
    }

    /**
     * Returns false both when there is no hardware and when NFC is switched off; callers tell
     * these apart with isNfcSupported.
     */
    public static boolean isNfcEnabled(Activity activity) {
        NfcAdapter adapter = getNfcAdapter(activity);
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    public static boolean openNfcSettings(Activity activity) {
        // Settings are opened only when an adapter exists, and the return value tells the caller
        // whether anything was started.
        if (isNfcSupported(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            return true;
        }
        return false;
    }

    public static boolean onResumeEnableForegroundDispatch(Activity activity) {
        if (isNfcEnabled(activity)) {
            NfcAdapter adapter = getNfcAdapter(activity);
            // Null filters and tech lists ask the adapter to route every discovered tag to this
            // activity while it is in the foreground. The adapter requires this call while the
            // activity is resumed, hence the onResume pairing.
            adapter.enableForegroundDispatch(activity, getForegroundPendingIntent(activity),
                    null, null);

            return true;
        }
        return false;
    }

    public static boolean onPauseDisableForegroundDispatch(Activity activity) {
        // Disabling is skipped when NFC is off at pause time; the method returns true only when
        // disable was actually called.
        if (isNfcEnabled(activity)) {
            NfcAdapter adapter = getNfcAdapter(activity);
            adapter.disableForegroundDispatch(activity);

            return true;
        }
        return false;
    }

    // NFC Dispatching
    private static PendingIntent getForegroundPendingIntent(Activity activity) {
        // The intent targets the activity's own class with SINGLE_TOP, so the running instance
        // receives the tag through onNewIntent instead of a new instance being started.
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NfcData.INTENT_SOURCE_KEY, NfcData.INTENT_SOURCE_FOREGROUNDDISPATCH);

        // Mutable, as the system adds the tag to it (a flag required from Android 12).
        return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    private static IntentFilter[] getIntentFilters() {
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        return new IntentFilter[]{ndef, tech, tag};
    }

    public static String nfcIntentAction(Intent intent) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();

        // A pass action takes priority even when getAction returned null.
        String passAction = intent.getStringExtra(INTENT_EXTRA_KEY_PASSNFCACTION);
        if (passAction != null) {
            action = passAction;
        }

        // Anything other than the three NFC discovery actions yields null, which parseIntent
        // treats as not an NFC intent.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) &&
            !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) &&
            !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return null;
        }

        return action;
    }

    public static Boolean isIntentPassNfc(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Only the presence of the extra is checked, whatever its value.
        return intent.hasExtra(INTENT_EXTRA_KEY_PASSNFCACTION);
    }

    public static NfcData parseIntent(Intent intent) {
        String action = nfcIntentAction(intent);
        if (action == null) {
            return null;
        }

        String sourceType = intent.getStringExtra(INTENT_SOURCE_KEY);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NdefMessage[] rawMsgs = null;
        // NDEF messages arrive as a Parcelable array and are cast one by one. The array is null
        // for tags without NDEF data, which leaves uri null.
        Parcelable[] rawMsgsArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgsArray != null) {
            rawMsgs = new NdefMessage[rawMsgsArray.length];
            for (int i = 0; i < rawMsgsArray.length; i++) {
                rawMsgs[i] = (NdefMessage)rawMsgsArray[i];
            }
        }

        Uri uri = null;
        if (rawMsgs != null) {
            // Every record of every message is checked, and a later match overwrites an earlier
            // one, so the last URI record found wins.
            for (NdefMessage iMsg: rawMsgs) {
                for (NdefRecord iRec: iMsg.getRecords()) {
                    short tnf = iRec.getTnf();
                    byte[] type = iRec.getType();
                    if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
                        // For absolute-URI records, the URI is the type field itself, not the
                        // payload.
                        uri = Uri.parse(new String(type));
                    } else if (tnf == NdefRecord.TNF_WELL_KNOWN &&
                               (Arrays.equals(type, NdefRecord.RTD_URI) ||
                                Arrays.equals(type, NdefRecord.RTD_SMART_POSTER))) {
                        // A smart poster nests its URI record, which toUri reads.
                        uri = Arrays.equals(type, NdefRecord.RTD_URI) ? Uri.parse(NfcData.parsePayloadUri(iRec.getPayload())) : iRec.toUri();
                    }
                }
            }
        }

        // A result is built only when the intent carries a Tag; an intent with NDEF messages but
        // no tag returns null.
        if (tag != null) {
            NfcData data = new NfcData();
            data.discoverType = action;
            data.dispatchType = sourceType;
            data.tag = tag;
            data.uri = uri;
            data.id = NfcData.byteArrayToHexString(tag.getId());

            return data;
        }

        return null;
    }

    public static String parsePayloadUri(byte[] payload) {
        String ret = "";

        byte prefix = payload[0];
        switch (prefix) {
            case 0x01: ret = "http://www."; break;
            case 0x02: ret = "https://www."; break;
            case 0x03: ret = "http://"; break;
            case 0x04: ret = "https://"; break;
            case 0x05: ret = "tel:"; break;
            case 0x06: ret = "mailto:"; break;
            case 0x07: ret = "ftp://anonymous:anonymous@"; break;
            case 0x08: ret = "ftp://ftp."; break;
            case 0x09: ret = "ftps://"; break;
            case 0x0A: ret = "sftp://"; break;
            case 0x0B: ret = "smb://"; break;
            case 0x0C: ret = "nfs://"; break;
            case 0x0D: ret = "ftp://"; break;
            case 0x0E: ret = "dav://"; break;
            case 0x0F: ret = "news:"; break;
            case 0x10: ret = "telnet://"; break;
            case 0x11: ret = "imap:"; break;
            case 0x12: ret = "rtsp://"; break;
            case 0x13: ret = "urn:"; break;
            case 0x14: ret = "pop:"; break;
            case 0x15: ret = "sip:"; break;
            case 0x16: ret = "sips:"; break;
            case 0x17: ret = "tftp:"; break;
            case 0x18: ret = "btspp://"; break;
            case 0x19: ret = "btl2cap://"; break;
            case 0x1A: ret = "btgoep://"; break;
            case 0x1B: ret = "tcpobex://"; break;
            case 0x1C: ret = "irdaobex://"; break;
            case 0x1D: ret = "file://"; break;
            case 0x1E: ret = "urn:epc:id:"; break;
            case 0x1F: ret = "urn:epc:tag:"; break;
            case 0x20: ret = "urn:epc:pat:"; break;
            case 0x21: ret = "urn:epc:raw:"; break;
            case 0x22: ret = "urn:epc:"; break;
            case 0x23: ret = "urn:nfc:"; break;
        }

        Charset cs = Charset.forName("US-ASCII");
        ret += new String(payload, 1, (payload.length - 1), cs);

        return ret;
    }

    public static String byteArrayToHexString(byte[] bytes){
        StringBuffer result = new StringBuffer();
        for (byte bt: bytes) {
            // Masking turns a negative byte into 0 to 255: (byte)0xA3 is -93 and becomes 163,
            // printed "a3". Values below 16 get a leading zero, so {0x04, 0xA3} gives "04a3", and
            // an empty array gives "".
            int bs = (bt & 0xff);
            if (bs < 16) {
                result.append("0");
            }
            result.append(Integer.toHexString(bs));
        }

        return result.toString();
    }
}
