/*
 * Static helpers that a Unity game calls to query and change Android device state: Bluetooth,
 * runtime permissions, locale, clipboard, installed packages, the WebView cache, window brightness
 * and a text-sharing chooser. Methods that cast their Context to Activity require an Activity and
 * post their work with runOnUiThread, so those changes happen after the method returns. Sharing
 * results go back to Unity through UnitySendMessage on the object named in _unity_object_name,
 * which SetUnityObjectName sets. ShowSharing sends "2" itself when no allowed app matches, while
 * picking a target fires the broadcast that PhoneStatusBroadcastReceiver turns into "0".
 */
package com.evtenix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PhoneStatus {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "Unity";

    /**
     * Name of the Unity GameObject that receives ReceiveSharing messages; it is written on the UI
     * thread by SetUnityObjectName and read by ShowSharing and the receiver, and it stays empty
     * until set.
     */
    public static String _unity_object_name = "";

    /**
     * Returns true only when an adapter exists and is on. When it is off and naviToSetting is
     * true, it opens the system Bluetooth settings with request code 0 but still returns false, so
     * the caller must check again after the user comes back.
     */
    public static boolean RequestSetting_BT(Activity activity, boolean naviToSetting) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.v(TAG,"RequestSetting_BT : Device does not support Bluetooth");
            return false;
        }
        else {
            if (!mBluetoothAdapter.isEnabled()) {
                Log.v(TAG,"RequestSetting_BT : False");		//Not on

                if(naviToSetting)
                {
                    Intent bluetoothIntent = new Intent(
                            Settings.ACTION_BLUETOOTH_SETTINGS);
                    activity.startActivityForResult(bluetoothIntent, 0);
                }
                return false;
            }

            return true;
        }
    }

    //跳轉到app detail設定頁面
    public static void DisplaceAppInfo(Activity activity ) {
        //注意这里是APPLICATION_DETAILS_SETTINGS而不是APPLICATION_SETTINGS
        Intent localIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A new task lets the settings page open as its own task instead of on top of this
        // activity's stack.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(localIntent );
    }

    /**
     * 檢查是否拒絕授權
     */
    public static boolean IsRequestPermissionRationaleByStorage(Activity activity, String perm)
    {
        // True only when the user has denied the permission before without choosing not to be
        // asked again; false both before the first request and after a permanent denial. Any
        // permission string can be passed.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
    }

    public static boolean CheckPermission(Activity activity, String[] perms)
    {
        // Stops at the first permission not granted; an empty array returns true.
        for(int i=0;i<perms.length;i++) {
            if(!CheckPermission(activity, perms[i])) {
                return false;
            }
        }
        return true;
    }


    public static boolean RequestPermission(Activity activity, String[] perms)
    {
        for(int i=0;i<perms.length;i++) {
            if(!CheckPermission(activity, perms[i])) {
                // On the first missing permission it requests the whole array, including ones
                // already granted, under request code 19881007, and returns false; the answer
                // arrives later in the activity's permission callback.
                ActivityCompat.requestPermissions(activity, perms, 19881007);
                return false;
            }
        }

        return true;
    }

    /**
     * 檢查授權
     */
    public static boolean CheckPermission(Activity activity, String permissionName) {
        // Runtime permissions exist from API 23 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23, permissions declared in the manifest are granted at install, so every
            // one counts as granted.
            return true;
        }

        int permission = activity.checkSelfPermission(permissionName);
        // Logs the name followed directly by the result code, e.g. 0 for granted or -1 for denied.
        Log.v(TAG, "CheckPermission " + permissionName + permission);

        if(permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * 詢問授權
     */
    public static boolean RequestPermission(Activity activity, String permissionName)
    {
        if(activity.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Has Permission");
            return true;
        }

        if(!CheckPermission(activity, permissionName)) {
            // When a rationale should be shown, no dialog is requested; either way false is
            // returned, because any answer only arrives later.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                ActivityCompat.requestPermissions(activity, new String[]{permissionName}, 19881007);
            }
            return false;
        }

        return true;
    }

    public static String GetMacAddress(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager == null) {
            Log.v(TAG,"GetMacAddress NULL");
            return "";
        }
        // Returns the MAC from the current Wi-Fi connection info; "" only when the Wi-Fi service
        // is unavailable.
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String GetNetworkCountryIso(Context context) {

        TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephoneManager == null) {
            Log.v(TAG,"GetPhoneNumber NULL");
            return "";
        }
        // ISO country code of the registered network in lowercase, such as "us"; "" when the
        // telephony service is unavailable.
        return telephoneManager.getNetworkCountryIso();
    }

    public static String GetDisplayCountry(Context context) {
        Log.v(TAG,"GetDisplayCountry");
        // Country name of the configuration locale, written in the default locale's language, e.g.
        // "United States" for en_US under an English default.
        return context.getResources().getConfiguration().locale.getDisplayCountry();
    }

    public static String GetCountry(Context context) {
        Log.v(TAG,"GetDisplayCountry");
        // Same locale, but as the uppercase two-letter code, e.g. "US" for en_US, or "" when the
        // locale has no country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static void SetClipboard(Context context,String text) {
        final String currentText = text;
        // Requires context to be an Activity; the clipboard is written later on the UI thread, so
        // a GetClipboard right after this call may still see the old text.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable(){
            @SuppressWarnings("deprecation")
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clip = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(currentText);
                } else {
                    android.content.ClipboardManager clip = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // "text copy" is only the clip's label; the copied content is currentText.
                    ClipData clipData = ClipData.newPlainText("text copy",currentText);
                    clip.setPrimaryClip(clipData);
                }
            }
        });

    }

    public static String GetClipboard(Context context) {

        // Stays "" when there is no clipboard service, no primary clip or a clip with zero items;
        // it becomes null when the first item holds no text, such as a URI item.
        String clipboard_text = "";

        android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clip == null) {
            return clipboard_text;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            CharSequence text = clip.getText();
            clipboard_text = text == null ? null : text.toString();
        } else {
            if (!clip.hasPrimaryClip()) {
                Log.v(TAG,"GetClipboard has not");
                return clipboard_text;
            }

            // Only the first item is read; later items are ignored.
            ClipData clipData = clip.getPrimaryClip();

            int count = clipData.getItemCount();
            if(count == 0) {
                Log.v(TAG,"GetClipboard count 0");
                return clipboard_text;
            }

            // Styled clipboard text is a Spanned, not a String
            CharSequence text = clipData.getItemAt(0).getText();
            clipboard_text = text == null ? null : text.toString();
        }

        return clipboard_text;
    }

    public static boolean IsInstalled(Context context, String packageName) {
        Log.v(TAG,"IsInstalled? " + packageName);
        boolean app_installed = false;

        try {
            // Throws NameNotFoundException for an unknown package, and that exception is what
            // leads to false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    public static int GetOSVersion() {
        // API level as an int, e.g. 33 on Android 13.
        return android.os.Build.VERSION.SDK_INT;
    }

    public static void ClearCache(Context currentContext) {
        final Context _currentContext = currentContext;
        ((Activity)currentContext).runOnUiThread(new Runnable(){
            public void run() {
                // The throwaway WebView is built on the UI thread. clearCache(true) empties the
                // app-wide WebView cache, including files on disk, and destroy then releases the
                // view.
                WebView webView = new WebView(_currentContext);
                webView.clearHistory();
                webView.clearCache(true);
                webView.clearView();
                webView.destroy();
            }
        });
    }

    /**
     * Takes a brightness from 0 to 1, or a negative value to follow the system setting, for this
     * window only. The change is applied later on the UI thread, so true only means it was queued.
     */
    public static boolean SetBrightness(Context context, float brightness) {
        final Activity activity = (Activity) context;
        final float value = brightness;
        activity.runOnUiThread(new Runnable(){
            public void run() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.screenBrightness = value;
                activity.getWindow().setAttributes(params);
            }
        });

        return true;
    }

    public static float GetBrightness(Context context) {
        final Activity activity = (Activity) context;
        // Reads the window's value off the UI thread; it is -1 until an override is set, and a
        // value just passed to SetBrightness may not show yet.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void SetUnityObjectName(Context context, String name) {
        final String _name = name;
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run() {
                // Assigned on the UI thread, where ShowSharing's runnable and the receiver also
                // run, so a ShowSharing called after this sees the new name.
                _unity_object_name = _name;
            }
        });
    }

    public static void ShowSharing(Context currentContext, String title_name, String display_text) {
        final Context _currentContext = currentContext;
        final String _title_name = title_name;
        final String _display_text = display_text;
        final Activity activity = (Activity) currentContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
                targetShareIntent.setType("text/plain");
                List<Intent> targetedShareIntents = new ArrayList<>();
                PackageManager pm = activity.getPackageManager();
                // Finds every activity that accepts ACTION_SEND with text/plain; only those from
                // the fixed package list or the default SMS app are kept.
                List<ResolveInfo> resInfos = pm.queryIntentActivities(targetShareIntent, 0);
                if (!resInfos.isEmpty()) {
                    String packageName_sms = Telephony.Sms.getDefaultSmsPackage(_currentContext);
                    for (ResolveInfo resInfo : resInfos) {
                        String packageName = resInfo.activityInfo.packageName;

                        // Matching is by substring, so any package whose name contains a listed
                        // name passes; a null default SMS package is skipped instead of matched.
                        boolean package_accept_flag = packageName.contains("com.twitter.android")
                                || packageName.contains("com.facebook.katana")
                                || packageName.contains("com.instagram.android")
                                || packageName.contains("com.tencent.mm")
                                || packageName.contains("com.tencent.mobileqq")
                                || packageName.contains("jp.naver.line.android")
                                || packageName.contains("com.skype.raider")
                                || packageName.contains("com.facebook.orca")
                                || packageName.contains("com.whatsapp")
                                || (packageName_sms != null && packageName.contains(packageName_sms));

                        if (package_accept_flag) {
                            Intent intent = new Intent();
                            // The explicit component and package pin each intent to that one
                            // activity, so the chooser offers exactly the kept targets, each
                            // carrying the text as EXTRA_TEXT.
                            intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, _display_text);

                            intent.setPackage(packageName);
                            targetedShareIntents.add(intent);
                        }
                    }
                }

                if (!targetedShareIntents.isEmpty()) {
                    Intent _intent = new Intent(activity, PhoneStatusBroadcastReceiver.class);
                    _intent.putExtra("Type", "Sharing");
                    // The chooser fires this broadcast when the user picks a target, adding the
                    // chosen component, so it is mutable. The receiver then reports "0".
                    PendingIntent pending_intent = PendingIntent.getBroadcast(activity, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    // The first intent becomes the chooser's main target and the rest go into
                    // EXTRA_INITIAL_INTENTS. With three matches, one is main and two are extra;
                    // with one match the list is empty after removal, so a clone of it is added
                    // back.
                    boolean need_clone = targetedShareIntents.size() == 1;
                    Intent firstIntent = targetedShareIntents.remove(0);
                    if(need_clone) {
                        targetedShareIntents.add((Intent) firstIntent.clone());
                    }
                    Intent chooserIntent = Intent.createChooser(firstIntent, _title_name, pending_intent.getIntentSender());
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                    activity.startActivity(chooserIntent);
                }
                else {
                    // No allowed app is installed, so no chooser is shown and Unity gets "2" at
                    // once.
                    UnityPlayer.UnitySendMessage(_unity_object_name,"ReceiveSharing","2");
                }
            }
        });
    }
}
