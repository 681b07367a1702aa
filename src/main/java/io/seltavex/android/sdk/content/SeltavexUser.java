/*
 * Holds a user name, an access token and a source code (0 unknown, 1 web, 2 central provider), and
 * converts them to and from a JSON string. toJSONString and fromJSONString use the same three
 * keys, so a string written by one can be read by the other. Both log and return null on failure
 * instead of throwing.
 */
package io.seltavex.android.sdk.content;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKLog;

import org.json.JSONObject;

/**
 * <p>
 *  共通側のアカウント情報を管理するClass
 */
public final class SeltavexUser {
    /**
     *  SeltavexUser object is from website.
     */
    public static final int SOURCE_WEB = 1;

    /**
     *  SeltavexUser object is from Seltavex central app.
     */
    public static final int SOURCE_CENTRALPROVIDER = 2;

    /**
     *  SeltavexUser object is from unknown source.
     */
    public static final int SOURCE_UNKNOWN = 0;

    public static final boolean ENABLE_LOGIN = false;

    /**
     * Set only in the constructor; the class has no setters.
     */
    private String userName_;
    private String accessToken_;
    private int source_;


    /**
     * <p>
     *     コンストラクタ
     */
    public SeltavexUser(String userName, String accessToken) {
        // Defaults the source to SOURCE_UNKNOWN (0).
        this(userName, accessToken, SOURCE_UNKNOWN);
    }

    public SeltavexUser(String userName, String accessToken, int source) {
        this.source_ = source;
        this.userName_ = userName;
        this.accessToken_ = accessToken;
    }


    /**
     * @return ユーザー名
     */
    public String getUserName() {
        return userName_;
    }

    /**
     * @return アクセストークン
     */
    public String getAccessToken() {
        return accessToken_;
    }

    /**
     * @return データソース
     */
    public int getSource() {
        return source_;
    }

    public String toJSONString() {
        String string = null;
        try {
            JSONObject jobject = new JSONObject();
            // Key names, including "accessToke", must match fromJSONString, or the round trip
            // loses that field. Example: {"source":2,"userName":"a","accessToke":"t"}.
            jobject.put("source", source_);
            jobject.put("userName", userName_);
            jobject.put("accessToke", accessToken_);
            string = jobject.toString();
        }
        catch (Exception e) {
            MEKLog.e("SeltavexUser", "toJSONString", e);
        }
        return string;
    }

    public static SeltavexUser fromJSONString(String string) {
        SeltavexUser pcuser = null;
        try {
            JSONObject jobject = JSONHelper.newJSONObjectNoException(string);
            if (jobject != null) {
                // A missing source falls back to 0, SOURCE_UNKNOWN.
                int source = jobject.optInt("source", SOURCE_UNKNOWN);
                // optString gives "" for a missing key, so a missing name or token reads back as
                // "" rather than null.
                String userName = jobject.optString("userName");
                String accessToken = jobject.optString("accessToke");
                // Any parsed object therefore yields a user, even one whose token is "".
                if (accessToken != null)
                    pcuser = new SeltavexUser(userName, accessToken, source);
            }

            // Reached when the string could not be parsed into a JSON object.
            if (pcuser == null) {
                // The raw string may hold an access token, so only its length is logged
                MEKLog.e("SeltavexUser", "fromJSONString invalid string, length: " + (string != null ? string.length() : 0));
            }
        }
        catch (Exception e) {
            MEKLog.e("SeltavexUser", "toJSONString", e);
        }
        return pcuser;
    }
}
