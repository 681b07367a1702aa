/*
 * SeltavexCode turns one of several inputs into a validated code value: a JSON string carried in
 * an Intent extra, a deep-link URI, an NFC NDEF intent, a QR scanner activity, or raw text. Each
 * static factory resets the shared lastError_ to ERROR_NONE, sets source and content, and runs
 * isValid. It then returns the instance or null, so getLastError must be read straight after the
 * factory call. putCodeToIntent and getCodeFromIntent round-trip a code through one extra key, and
 * getCodeErrorFromCode maps a server response onto the CODEERROR constants.
 */
package io.seltavex.android.sdk.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.NetworkManager;
import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.app.CodeScannerActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SeltavexCode {

	/**
	 * Holds one activation attempt: its id, whether it was cancelled, and the raw result text,
	 * whose parsed JSON is built lazily.
	 */
	protected static class ActivationResult {

		private String id_;
		private boolean isCancelled_;
		private String result_;
		private JSONObject resultObject_;

		public ActivationResult(String id, boolean isCancelled, String result) {
			id_ = id;
			isCancelled_ = isCancelled;
			result_ = result;
		}

		public String getId() {
			return id_;
		}

		public String getResult() {
			return result_;
		}

		public boolean isCancelled() {
			return isCancelled_;
		}

		/**
		 * Parses result_ on first use and caches it; if the helper yields null, the parse is
		 * retried on every later call, since the null check cannot tell a failed parse from one
		 * not yet made.
		 */
		public JSONObject getResultObject() {
			if (resultObject_==null) {
				resultObject_ = JSONHelper.newJSONObjectNoException(result_);
			}
			return resultObject_;
		}

		/**
		 * True only when not cancelled and the result has an "events" array whose first entry has
		 * success true; {"events":[{"success":true}]} gives true, while {"events":[]} throws on
		 * getJSONObject(0) and the catch leaves false.
		 */
		public boolean isSucceeded() {
			boolean ret = false;
			try {
				if (!isCancelled_) {
					JSONObject jsonObj = getResultObject();
					if (jsonObj!=null) {
						JSONArray jarr = jsonObj.getJSONArray("events");
						ret = jarr.getJSONObject(0).optBoolean("success", false);
					}
				}
			} catch (Exception e) {
			}
			return ret;
		}
	}

    private static final String LOG_TAG = SeltavexCode.class.getSimpleName();
    public static final int SOURCE_NFC = 1;
    public static final int SOURCE_QRCODE = 2;
    public static final int SOURCE_DIRECT = 3;
    public static final int SOURCE_WEBLINK = 5;

	public static final int CODEERROR_NOERROR = 0;
	public static final int CODEERROR_UNKNOWN = 1;
	public static final int CODEERROR_INVALIDCODEFORMAT = 2;
	public static final int CODEERROR_NETWORKNOTAVAILABLE = 3;
	public static final int CODEERROR_INVALIDCODE = 4;
	public static final int CODEERROR_INVALIDRQUEST = 5;
	public static final int CODEERROR_INVALIDAUTHENTICATION = 6;
	public static final int CODEERROR_NOTFORTHISAPP = 7;
	public static final int CODEERROR_CANNOTACTIVATEAGAIN = 8;

	protected static final int ERROR_NONE = 0;
	protected static final int ERROR_PARSEJSON = 1;
	protected static final int ERROR_NOCONTENT = 2;
	protected static final int ERROR_NONFCTAGID = 3;

	private static final String INTENT_EXTRA_KEY_POWERCODE = "io.seltavex.android.sdk.SeltavexCode.INTENT_EXTRA_KEY_POWERCODE";
	/**
	 * Static and shared by every factory; holds one of the ERROR_* values describing why the most
	 * recent factory call returned null.
	 */
	private static int lastError_;

	private String content_;
	private String nfcTagId_;
	private Uri uri_;
	private int source_;
	private ActivationResult activationResult_;
	/**
	 * Defaults to the unknown action and is carried through the intent JSON, so it survives a
	 * round trip.
	 */
	public String resultAction = SeltavexResult.RESULT_ACTION_UNKOWN;

	private SeltavexCode() {
	}

    /**
     * "source" and "content" are required, so a missing one throws and sets ERROR_PARSEJSON; the
     * other keys are optional. A null return with lastError_ set by isValid means the JSON parsed
     * but failed validation.
     */
    protected static SeltavexCode parseJSONString(String JSONString) {
		lastError_ = ERROR_NONE;
        try {
            JSONObject jobj = new JSONObject(JSONString);

            SeltavexCode pcode = new SeltavexCode();
            pcode.source_ = jobj.getInt("source");
            pcode.content_ = jobj.getString("content");
            pcode.nfcTagId_ = jobj.optString("nfcTagId", null);
            // The stored id is resolved to a live result object through SeltavexSdk rather than
            // kept as text.
            pcode.setActivationResultId(jobj.optString("activationResultId", null));
            pcode.resultAction = jobj.optString("resultAction", SeltavexResult.RESULT_ACTION_UNKOWN);
            if (isValid(pcode, "parseJSONString")) {
                return pcode;
            }
        } catch (Exception e) {
            MEKLog.e(LOG_TAG,"parseJSONString error",e);
			lastError_ = ERROR_PARSEJSON;
        }
        return null;
    }

	/**
	 * Returns null when the extra is absent; the extra is removed only after a successful parse,
	 * so an unparseable extra stays on the intent.
	 */
	protected static SeltavexCode getCodeFromIntent(Intent intent, boolean removeIntentExtra) {
		lastError_ = ERROR_NONE;
		if (intent!=null && intent.hasExtra(INTENT_EXTRA_KEY_POWERCODE)) {
			String sourceString = intent.getStringExtra(INTENT_EXTRA_KEY_POWERCODE);
			SeltavexCode pcode = parseJSONString(sourceString);
			if (pcode!=null && removeIntentExtra) {
				intent.removeExtra(INTENT_EXTRA_KEY_POWERCODE);
			}
			return pcode;
		}
		return null;
	}

	/**
	 * Accepts a URI only when pco_sdk_act is "webcode" and pco_code is present. For example,
	 * ...?pco_sdk_act=webcode&pco_code=AB12 yields content "AB12" with source SOURCE_WEBLINK and
	 * the URI kept. A null intent throws inside the try and returns null with lastError_ still
	 * ERROR_NONE.
	 */
	protected static SeltavexCode parseDeepLinkIntent(Intent intent) {
		lastError_ = ERROR_NONE;

		try {
			Uri uri = intent.getData();
			if (uri!=null) {
				MEKLog.i(LOG_TAG, "Get intent uri: "+uri.toString());
				String act = uri.getQueryParameter("pco_sdk_act");
				if (act!=null) {
					if (act.equals("webcode")) {
						String code = uri.getQueryParameter("pco_code");
						if (code!=null) {

							SeltavexCode pcode = new SeltavexCode();
							pcode.source_ = SOURCE_WEBLINK;
							pcode.content_ = code;
							pcode.uri_ = uri;
							if (isValid(pcode, "parseDeepLinkIntent")) {
								return pcode;
							}
						} else {
							MEKLog.w(LOG_TAG, "No pco_code value for action "+act);
						}
					} else {
						MEKLog.w(LOG_TAG, "Unknown pco_sdk_act value: "+act);
					}
				}
			}
		} catch (Exception e) {
			// OK
		}
		return null;
	}

    protected static SeltavexCode parseNfcIntent(Intent intent) {
		lastError_ = ERROR_NONE;
		

		try {

			// A code re-posted by putCodeToIntent takes priority, and passing true removes the
			// extra so it is consumed once; only if that fails is the raw NDEF data parsed.
			SeltavexCode tempPcode = getCodeFromIntent(intent, true);
			if (tempPcode!=null) {
				if (isValid(tempPcode,"getCodeFromIntent")) {
					return tempPcode;
				}
			}
		} catch (Exception e) {
			// OK
		}

		try {

			// Other NFC actions, such as tag or tech discovery, fall through to null.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				Uri uri = null;

				if (msgs != null) {
					// the last URI record found wins
					for (Parcelable msg: msgs) {
						NdefMessage nmsg  = (NdefMessage) msg;
						if (nmsg!=null) {
							for (NdefRecord record : nmsg.getRecords()) {
								short tnf = record.getTnf();
								byte[] type = record.getType();
								if (tnf==NdefRecord.TNF_ABSOLUTE_URI) {
									// For an absolute-URI record the URI text is the record's type
									// field, not its payload.
									uri = Uri.parse(new String(type));
								} else if (tnf==NdefRecord.TNF_WELL_KNOWN) {
									if (Arrays.equals(type, NdefRecord.RTD_URI) 
											|| Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
										// A smart poster nests its URI record, which toUri reads.
										uri = Arrays.equals(type, NdefRecord.RTD_URI) ? Uri.parse(NfcData.parsePayloadUri(record.getPayload())) : record.toUri();
									}
								}
							}
						}
					}
				}

				// Both a tag and a URI are required; the tag id becomes hex text so that isValid's
				// NFC tag-id check passes.
				if (tag!=null && uri!=null) {

					SeltavexCode pcode = new SeltavexCode();
					pcode.source_ = SOURCE_NFC;
					pcode.content_ = uri.toString();
					pcode.nfcTagId_ = NfcData.byteArrayToHexString(tag.getId());
					pcode.uri_ = uri;
					if (isValid(pcode, "parseNfcIntent")) {
                        return pcode;
                    }
                }
            }
        } catch (Exception e) {
			MEKLog.e(LOG_TAG, "parseNfcIntent error", e);
        }
        return null;
    }

    protected static SeltavexCode parseQRCodeScanner(CodeScannerActivity scanner) {
		lastError_ = ERROR_NONE;
        try {
            // A cancelled or null scanner gives null, and the exact-class check rejects subclasses
            // of CodeScannerActivity.
            if (scanner!=null && !scanner.isCancelled()) {
                if (CodeScannerActivity.class.equals(scanner.getClass())) {
                    SeltavexCode pcode = new SeltavexCode();
                    pcode.source_ = SOURCE_QRCODE;
                    pcode.content_ = scanner.getContent();
                    if (isValid(pcode, "parseQRCodeScanner")) {
                        return pcode;
                    }
                }
            }
        } catch (Exception e) {
			MEKLog.e(LOG_TAG, "parseQRCodeScanner error", e);
        }
        return null;
    }

    protected static SeltavexCode parseDirectContent(String content) {
		lastError_ = ERROR_NONE;
        try {
			SeltavexCode pcode = new SeltavexCode();
			pcode.source_ = SOURCE_DIRECT;
			pcode.content_ = content;
			if (isValid(pcode, "parseDirectContent")) {
				return pcode;
			}
        } catch (Exception e) {
			MEKLog.e(LOG_TAG, "parseDirectContent error", e);
        }
        return null;
    }

    /**
     * Same as parseDirectContent except that the source is SOURCE_QRCODE.
     */
    protected static SeltavexCode parseQRCodeContent(String content) {
		lastError_ = ERROR_NONE;
        try {
			SeltavexCode pcode = new SeltavexCode();
			pcode.source_ = SOURCE_QRCODE;
			pcode.content_ = content;
			if (isValid(pcode, "parseQRCodeScanner")) {
				return pcode;
			}
        } catch (Exception e) {
			MEKLog.e(LOG_TAG, "parseQRCodeContent error", e);
        }
        return null;
    }

	/**
	 * Content must be non-null, and NFC codes also need a tag id; lastError_ is written only on
	 * failure, so a passing check leaves the factory's reset value.
	 */
	private static boolean isValid(SeltavexCode pcode, String fromLabel) {

		if (pcode.content_==null) {
			MEKLog.e(LOG_TAG, "invalid code from "+fromLabel+" : no content!");
			lastError_ = ERROR_NOCONTENT;
			return false;
		}

		if (pcode.source_==SOURCE_NFC && pcode.nfcTagId_==null) {
			MEKLog.e(LOG_TAG, "invalid code from "+fromLabel+" : no nfc tag id!");
			lastError_ = ERROR_NONFCTAGID;
			return false;
		}

		return true;
	}

	/**
	 * Lack of network is reported only when there was no response string at all; otherwise the
	 * response error code decides, and any code not listed maps to CODEERROR_UNKNOWN.
	 */
	protected static int getCodeErrorFromCode(Context ctxt, SeltavexCode pcode) {
		SeltavexResult result = SeltavexResult.createResultFromCode(pcode);
		if (result.getResponseString()==null && !NetworkManager.isNetworkAvailable(ctxt)) {
			return CODEERROR_NETWORKNOTAVAILABLE;
		}
		switch (result.getResponseErrorCode()) {
			case SeltavexResult.RESPONSE_ERROR_NOERROR:
				return CODEERROR_NOERROR;
			case SeltavexResult.RESPONSE_ERROR_INVALIDCODEFORMAT:
			case SeltavexResult.RESPONSE_ERROR_CODENOTFOUND:
			case SeltavexResult.RESPONSE_ERROR_INVALIDACTIVATEMETHOD:
				return CODEERROR_INVALIDCODE;
			case SeltavexResult.RESPONSE_ERROR_NOTFORTHISAPP:
				return CODEERROR_NOTFORTHISAPP;
			case SeltavexResult.RESPONSE_ERROR_CANNOTACTIVATEAGAIN:
				return CODEERROR_CANNOTACTIVATEAGAIN;
			case SeltavexResult.RESPONSE_ERROR_HEADERNOTFOUND:
			case SeltavexResult.RESPONSE_ERROR_INVALIDAPIVERSIN:
				return CODEERROR_INVALIDRQUEST;
			case SeltavexResult.RESPONSE_ERROR_INVALIDTOKEN:
			case SeltavexResult.RESPONSE_ERROR_INVALIDTOKENFORMAT:
			case SeltavexResult.RESPONSE_ERROR_TOKENEXPIRED:
			case SeltavexResult.RESPONSE_ERROR_INVALIDUSER:
			case SeltavexResult.RESPONSE_ERROR_INVALIDTOKENFORUSER:
				return CODEERROR_INVALIDAUTHENTICATION;
			default:
				break;
		}
		return CODEERROR_UNKNOWN;
	}

	/**
	 * Codes match on source and content, and NFC codes must also share the tag id; every factory
	 * runs isValid, so content_ (and nfcTagId_ for NFC) is non-null for instances built there.
	 */
	protected boolean equalsCode(SeltavexCode otherCode) {
		if (otherCode==null) {
			return false;
		}
		boolean equals = source_==otherCode.source_ 
			&& content_.equals(otherCode.content_);
		if (source_==SOURCE_NFC) {
			equals = equals && nfcTagId_.equals(otherCode.nfcTagId_);
		}
		return equals;
	}

	public String getContent() {
		return content_;
	}

	public String getContentCode() {
		String code = content_;
		if (code!=null) {
			int pos = code.lastIndexOf('/');
			if (pos!=-1 && pos==code.length()-1) {
				code = code.substring(0, pos);
				pos = code.lastIndexOf('/');
			}
			if (pos!=-1) {
				code = code.substring(pos+1);
			}
			code = code.replace("-","");
			if (code.length()>10) {
				code = code.substring(0, 10);
			}
		}	
		return code;
	}

	/**
	 * Emits the source and the shortened code, and adds activation_result only when a verification
	 * result exists; returns null if building the JSON throws.
	 */
	public String toJSONStringPR() {
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("source", source_);
			jobj.put("code", getContentCode());
			if (getVerificationResult() != null) {
				SeltavexResult result = SeltavexResult.createResultFromCode(this);
				if (result != null) {
					jobj.put("activation_result", result.toJSONString());
				}
			}
			return jobj.toString();
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "toJSONString error", e);
		}
		return null;
	}

    /**
     * Writes the keys parseJSONString reads; a null nfcTagId_ leaves the key out, and uri_ is not
     * written, so a round-tripped code has a null URI and its activation result is restored by id
     * only.
     */
    protected String toJSONStringForIntent() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("source", source_);
            jobj.put("content", content_);
            jobj.put("nfcTagId", nfcTagId_);
            if (getActivationResultId() != null) {
                jobj.put("activationResultId", getActivationResultId());
            }
            if (resultAction!= null) {
                jobj.put("resultAction", resultAction);
            }
            return jobj.toString();
        } catch (Exception e) {
            MEKLog.e(LOG_TAG,"toJSONString error",e);
        }
        return null;
    }

    protected void putCodeToIntent(Intent intent) {
        if (intent!=null) {
            intent.putExtra(INTENT_EXTRA_KEY_POWERCODE, toJSONStringForIntent());
        }
    }

	public int getSource() {
		return source_;
	}

	public String getNfcTagId() {
		return nfcTagId_;
	}

	public Uri getUri() {
		return uri_;
	}

	/**
	 * The URI is set only by the NFC and deep-link factories; codes from other sources fall back
	 * to their content.
	 */
	public String getUriStringOrContent() {
		if (uri_ != null) {
			return uri_.toString();
		}
		return getContent();
	}

	public String getVerificationResult() {
		return (activationResult_ == null) ? null : activationResult_.getResult();
	}

	/**
	 * With no activation result attached, the code counts as cancelled and, below, as not
	 * succeeded.
	 */
	public boolean isVerificationCancelled() {
		return (activationResult_ == null) ? true : activationResult_.isCancelled();
	}

	public boolean isVerificationSucceeded() {
		return (activationResult_ == null) ? false : activationResult_.isSucceeded();
	}

	protected void setActivationResultId(String id) {
		activationResult_ = SeltavexSdk.getActivationResultById(id);
	}

	protected String getActivationResultId() {
		return (activationResult_ == null) ? null : activationResult_.getId();
	}

	/**
	 * With clear true, the error is returned and reset to ERROR_NONE, so a second read gives
	 * ERROR_NONE.
	 */
	protected static int getLastError(boolean clear) {
		if (clear) {
			int lastError = lastError_;
			lastError_ = ERROR_NONE;
			return lastError;
		}
		return lastError_;
	}

}
