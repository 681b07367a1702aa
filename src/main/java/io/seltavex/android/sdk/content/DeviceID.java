/*
 * Builds and caches two device identifiers in static arrays indexed by IDVersion, each paired with
 * a type tag that records where it came from. A DeviceIDTask fills both slots, V1 first because V2
 * may fall back to it. The public getters only read the cached values and return null until
 * generation has run. The V2 value doubles as the track id, which createGuestAuthString signs with
 * a timestamp to form a Base64 guest auth string.
 */
package io.seltavex.android.sdk.content;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.pelvirel.android.ads.AdvertisingIdClient;
import com.pelvirel.android.util.MEKAccountHelper;
import com.pelvirel.android.util.MEKSecurity;
import com.pelvirel.android.util.MEKStringHelper;
import com.pelvirel.android.util.MEKTask;

public final class DeviceID
{
    public enum IDVersion
    {
        V1,
        V2
    }

    private static final String IDTYPE_ANDROID_SERIAL_AND_ANDROIDID = "101";
    private static final String IDTYPE_ANDROID_ADVERTISINGID = "102";
    private static final String IDTYPE_ANDROID_USERACCOUNT = "103";

    /**
     * Shared by every DeviceID instance and every task, so values written by one task are seen
     * everywhere; there is one slot per IDVersion, addressed by ordinal.
     */
    private static String[] ids_ = new String[IDVersion.values().length];
    private static String[] types_ = new String[IDVersion.values().length];


    private DeviceID()
    {
    }


    /**
     * Instance getters delegate to the static cache, so the instance a DeviceIDTask holds carries
     * no state of its own.
     */
    public String getDeviceID(IDVersion version)
    {
        return getDeviceIDStatic(version);
    }

    public String getDeviceIDType(IDVersion version)
    {
        return getDeviceIDTypeStatic(version);
    }

    private static String getDeviceIDStatic(IDVersion version)
    {
        return ids_[version.ordinal()];
    }

    private static String getDeviceIDTypeStatic(IDVersion version)
    {
        return types_[version.ordinal()];
    }

    // V1 id = android|serial|android_id

    private static void generateDeviceIdV1(Context context)
    {
        // A null serial or ANDROID_ID ends up as the text null inside the id, since string
        // concatenation writes null that way.
        String serial = Build.SERIAL;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String deviceId = "android|" + serial + "|" + id;

        setIdAndType(IDVersion.V1, deviceId, IDTYPE_ANDROID_SERIAL_AND_ANDROIDID);
    }

    // V2 id = advertising id, else the current user account, else the V1 id

    private static void generateDeviceIdV2(Context context)
    {
        String deviceId = null;

        try
        {
            // Any failure reading the advertising id is ignored and treated as a missing id, so
            // the code moves on to the account fallback.
            deviceId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }
        catch (Exception ignore)
        {
        }

        if (deviceId != null)
        {
            setIdAndType(IDVersion.V2, deviceId, IDTYPE_ANDROID_ADVERTISINGID);
        }
        else
        {
            deviceId = MEKAccountHelper.getCurrentUserAccount(context);

            if (deviceId != null)
            {
                setIdAndType(IDVersion.V2, deviceId, IDTYPE_ANDROID_USERACCOUNT);
            }
            else
            {
                // Generates V1 only if it is not cached yet, then copies both its id and its type
                // tag into V2.
                if (getDeviceIDStatic(IDVersion.V1) == null)
                {
                    generateDeviceIdV1(context);
                }

                setIdAndType(IDVersion.V2, getDeviceIDStatic(IDVersion.V1), getDeviceIDTypeStatic(IDVersion.V1));
            }
        }
    }

    private static void setIdAndType(IDVersion version, String id, String type)
    {
        ids_[version.ordinal()] = id;
        types_[version.ordinal()] = type;
    }

    public static void getDeviceID(int taskId, Context context, MEKTask.MEKTaskCallback callback)
    {
        new DeviceIDTask(taskId, context).execute(callback);
    }

    public static String getTrackId()
    {
        return getDeviceIDStatic(IDVersion.V2);
    }

    public static String getTrackIdAuthString()
    {
        return createGuestAuthString(getTrackId(), "V2");
    }

    /**
     * Example: trackId abc, versionString V2 and ts 1000 give a digest input of the fixed key
     * followed by 1000unhashedabc. The result is the Base64 of V2:1000:unhashed:<digest>:abc,
     * without line wraps.
     */
    protected static String createGuestAuthString(String trackId, String versionString)
    {
        if (trackId == null)
        {
            // no track id available

            return null;
        }

        String secretKey = "secret";

        // Seconds since the epoch, truncated to int; the same value goes into both the digest
        // input and the readable part, so the two match.
        int ts = (int)(System.currentTimeMillis() / 1000);

        // This is composed of secretKey + timeStamp + "unhashed" + trackId
        String stringToPredigest = secretKey + ts + "unhashed";

        if (trackId != null)
        {
            stringToPredigest = stringToPredigest + trackId;
        }

        String digest = MEKSecurity.md5(stringToPredigest);
        // An empty digest from the md5 helper yields an empty string rather than null, which lets
        // callers tell it apart from the no-track-id case.
        if (digest.length() == 0)
            return "";

        String authString = versionString + ":" + ts + ":unhashed:" + digest;

        if (trackId != null)
        {
            authString = authString + ":" + trackId;
        }

        return Base64.encodeToString(MEKStringHelper.getBytesFromString(authString, "UTF-8"), Base64.NO_WRAP);
    }


    /**
     * Task wrapper used by getDeviceID(int, Context, callback). It regenerates both ids each time
     * it executes and reports its shared result as ready once the V2 slot is filled.
     */
    public static class DeviceIDTask extends MEKTask
    {
        private Context context_;
        private DeviceID deviceID_;


        public DeviceID getDeviceID() { return deviceID_; }

        public DeviceIDTask(int taskId, Context context)
        {
            super(taskId);

            context_ = context;
            deviceID_ = new DeviceID();
        }

        @Override
        public boolean isSharedResultReady()
        {
            return deviceID_.getDeviceID(IDVersion.V2) != null;
        }

        @Override
        protected void executeTask()
        {
            // A null context skips generation, leaving whatever the static cache already holds.
            if (context_ != null)
            {
                generateDeviceIdV1(context_);
                generateDeviceIdV2(context_);
            }
        }
    }
}
