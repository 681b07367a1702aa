/*
 * Shows a small scanning screen that enables NFC foreground dispatch while resumed and reports one
 * scan or cancellation as a JSON string through a static callback. A caller registers the callback
 * with setUnityCallback or setAndroidCallback, then starts the screen with startActivityAndScan.
 * The callback and its result slot are static, so every instance shares them, and they must be set
 * before a tag is read or the user cancels. A scanned tag arrives in onNewIntent and is turned
 * into JSON by onNewIntentParseNfcItent, and the activity is finished before the callback fires.
 * The remaining static methods forward to NfcData.
 */
package com.pelvirel.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvirel.android.util.MEKCallbackHelper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class NfcScannerActivity extends Activity {
    private TextView contentText;
    private Button enableButton;
    private Button cancelButton;

    /**
     * cbHandler_ holds the target and its argument array; cbResultIndex_ is the argument slot that
     * invokeCallback fills with the JSON result.
     */
    private static MEKCallbackHelper cbHandler_ = null;
    private static int cbResultIndex_ = 0;
    public static void setUnityCallback(String go, String method) {
        // Names UnityPlayer.UnitySendMessage with three String parameters: the game object, the
        // method and the result, which is why the result goes into slot 2.
        cbHandler_ = new MEKCallbackHelper("com.unity3d.player.UnityPlayer", "UnitySendMessage",
                new Class[]{String.class, String.class, String.class },
                null, new Object[]{go, method, null});
        cbResultIndex_ = 2;
    }

    public static void setAndroidCallback(String cls, String method, Object object) {
        // The Android form takes a single String argument, so the result goes into slot 0, and the
        // given object is handed to the helper as the call target.
        cbHandler_ = new MEKCallbackHelper(cls, method,
                new Class[]{String.class}, object, new Object[]{null});
        cbResultIndex_ = 0;
    }

    public static boolean isCallbackReady() {
        if (cbHandler_ == null) {
            return false;
        }

        return true;
    }

    public static void invokeCallback(String str) {
        // Writes into the shared argument array, where the value stays until the next call. A
        // callback must be registered first, which isCallbackReady reports.
        cbHandler_.parameters[cbResultIndex_] = str;
        cbHandler_.invoke();
    }

    public static void startActivityAndScan(Activity activity) {
        Intent intent = new Intent(activity, NfcScannerActivity.class);
        activity.startActivity(intent);
    }

    public static boolean isNfcSupported(Activity activity) {
        return NfcData.isNfcSupported(activity);
    }

    public static boolean isNfcEnabled(Activity activity) {
        return NfcData.isNfcEnabled(activity);
    }
    public static boolean openNfcSettings(Activity activity) {
        return NfcData.openNfcSettings(activity);
    }

    public static boolean onResumeEnableForegroundDispatch(Activity activity) {
        return NfcData.onResumeEnableForegroundDispatch(activity);
    }

    public static boolean onPauseDisableForegroundDispatch(Activity activity) {
        return NfcData.onPauseDisableForegroundDispatch(activity);
    }

    public static String onNewIntentParseNfcItent(Intent intent) {
        NfcData data = NfcData.parseIntent(intent);
        if (data == null) {
            return null;
        }

        String resultMsg = "{";
        try {
            JSONObject json = new JSONObject();

            json.put("result", "succeeded");
            json.put("type", "nfc");

            // Keys are added only for non-null values. The message falls back from the URI to the
            // tag id, so a tag with no URI record and id "04a3" gives message "04a3".
            String message = null;
            if (data.uri != null) {
                message = data.uri.toString();
            }

            if (data.dispatchType != null) {
                json.put("nfc_dispatch_type", data.dispatchType);
            }

            if (data.uri != null) {
                json.put("nfc_uri", data.uri.toString());
            }

            if (data.tag != null) {
                json.put("nfc_tag_tech", Arrays.toString(data.tag.getTechList()));
            }

            if (data.id != null) {
                json.put("nfc_tag_id", data.id);
                if (message == null) {
                    message = data.id;
                }
            }

            // In org.json, putting a null value removes the key, so a result with neither a URI
            // nor an id has no message field.
            json.put("message", message);

            resultMsg = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();

            // This is the fallback when JSONObject throws; makeFailedResult builds its text by
            // plain concatenation.
            resultMsg = makeFailedResult("json format error.");
        }

        return resultMsg;
    }

    public static String makeFailedResult(String errMessage) {
        // For "json format error." this produces
        // {"result":"failed","type":"nfc","error_message":"json format error."}.
        String resultMsg = "{";
        resultMsg += "\"result\":" + "\"failed\",";
        resultMsg += "\"type\":" + "\"nfc\",";
        resultMsg += "\"error_message\":" + "\"" + errMessage + "\"";
        resultMsg += "}";

        return resultMsg;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dispatch is enabled exactly when NFC is on, so the second branch covers hardware that is
        // present but switched off. There the Enable button leads to settings, and returning from
        // settings runs onResume again to recheck. The last branch is reached only when there is
        // no adapter.
        if (NfcData.onResumeEnableForegroundDispatch(this)) {
            enableButton.setVisibility(View.INVISIBLE);
            contentText.setText("NFC scanning is started. Please put your NFC item near your phone...");
        } else if (NfcData.isNfcSupported(this) && !NfcData.isNfcEnabled(this)) {
            enableButton.setVisibility(View.VISIBLE);
            contentText.setText("NFC is not enabled. Please enable it first...");
        } else {
            enableButton.setVisibility(View.INVISIBLE);
            contentText.setText("Sorry, NFC is not supported on this device.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dispatch may only stay enabled while resumed, so it is turned off on each pause to match
        // onResume.
        NfcData.onPauseDisableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String str = onNewIntentParseNfcItent(intent);
        // Intents that are not NFC discoveries carrying a tag give null and are ignored, leaving
        // the screen open.
        if (str != null) {
            // finish only requests closing, so the callback below still runs with the scan result.
            finish();
            invokeCallback(str);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Build Layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Views are built in code, and the fixed LayoutParams sizes are in pixels.
        setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup.LayoutParams lp = null;

        contentText = new TextView(this);
        contentText.setText("TextView");
        lp = new ViewGroup.LayoutParams(400, 120);
        contentText.setLayoutParams(lp);
        layout.addView(contentText);

        enableButton = new Button(this);
        enableButton.setText("Enable");
        lp = new ViewGroup.LayoutParams(200, 60);
        enableButton.setLayoutParams(lp);
        layout.addView(enableButton);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's context is this activity, which the cast relies on.
                NfcData.openNfcSettings((Activity) v.getContext());
            }
        });

        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        lp = new ViewGroup.LayoutParams(200, 60);
        cancelButton.setLayoutParams(lp);
        layout.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanCancelled(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        contentText = null;
        enableButton = null;
        cancelButton = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;

        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // getHitRect gives the decor view's bounds in its parent's coordinates. Moves, ups and any
        // touch inside those bounds go through normal dispatch.
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Touch down outside the window: consume it without handling
            ret = true;
        } else {
            ret = super.dispatchTouchEvent(ev);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, so scanCancelled is told not to finish
        // it again.
        super.onBackPressed();

        scanCancelled(false);
    }

    /**
     * The close flag decides whether this method finishes the activity; the cancel callback is sent
     * in both cases.
     */
    private void scanCancelled(boolean close) {
        if (close) {
            finish();
        }

        // Return Json string
        String res = "";
        try {
            JSONObject json = new JSONObject();
            json.put("result", "failed");
            json.put("type", "nfc");
            // As on the success path, the null value removes the key, so the sent text is
            // {"result":"failed","type":"nfc","error_message":"user cancelled."}.
            json.put("message", null);
            json.put("error_message", "user cancelled.");
            res = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            res = makeFailedResult("json format error on cancel.");
        }

        // This uses the shared static callback, which must already be registered.
        invokeCallback(res);
    }

}
