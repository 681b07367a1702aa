/*
 * Small working replacement of the Seltavex API server (a game service's server, not rebuilt). It
 * listens on loopback, does the real work from stubs/seltavex-data.json (codes, apps, campaigns),
 * checks the auth strings as the SDK builds them, and prints one line for each request it answers.
 */
package host;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeltavexApiServer extends Dispatcher {

    /** The port that the app's ServerDomain setting names. */
    public static final int PORT = 18765;
    /** Auth timestamps further off than this, in seconds, are refused. */
    private static final long MAX_CLOCK_SKEW_SECONDS = 300;

    private static SeltavexApiServer instance_;

    /** Added to this machine's clock; a test sets it to play a server whose clock differs. */
    public long clockOffsetSeconds;
    /** Every tracked event received, in order. */
    public final List<JSONObject> events = new ArrayList<>();
    /** While set, every request is answered 503 with no body, as by a server that is down. */
    public boolean down;

    private JSONObject data_;
    private final Map<String, JSONObject> codes_ = new HashMap<>();
    private final Map<String, String> userAppCodes_ = new HashMap<>();
    private final Map<String, String> tokens_ = new HashMap<>();
    /** Data sent to each app id, kept until cleared. */
    private final Map<String, List<JSONObject>> transfers_ = new HashMap<>();

    /** Starts the one server of this process, or gives it when it runs already. */
    public static synchronized SeltavexApiServer start() throws Exception {
        if (instance_ == null) {
            SeltavexApiServer server = new SeltavexApiServer();
            server.reset();
            Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            MockWebServer webServer = new MockWebServer();
            webServer.setDispatcher(server);
            webServer.start(InetAddress.getByName("127.0.0.1"), PORT);
            instance_ = server;
        }
        return instance_;
    }

    /** Reloads the data file and forgets what was activated, issued and received. */
    public synchronized void reset() throws Exception {
        data_ = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "seltavex-data.json")), StandardCharsets.UTF_8));
        codes_.clear();
        JSONArray codes = data_.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            codes_.put(code.getString("code"), code);
        }
        userAppCodes_.clear();
        tokens_.clear();
        transfers_.clear();
        events.clear();
        clockOffsetSeconds = 0;
        down = false;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        MockResponse response;
        try {
            JSONObject body = "POST".equals(request.getMethod()) ? new JSONObject(request.getBody().readUtf8()) : null;
            String auth = request.getHeader("x-kinausu");
            switch (down ? "down" : path.startsWith("/pages/") ? "/pages/" : path) {
                case "down":
                    response = new MockResponse().setResponseCode(503);
                    break;
                case "/pages/":
                    String page = data_.getJSONObject("pages").optString(path.substring(7), null);
                    response = page == null ? new MockResponse().setResponseCode(404)
                            : new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
                    break;
                case "/v2/ad_fetch":
                    response = fetchCampaigns(url);
                    break;
                case "/admincore/v1/ad_event":
                    response = campaignEvent(url);
                    break;
                case "/v2/send_data":
                case "/v2/recv_data":
                case "/v2/clear_data":
                    response = transferData(path, body);
                    break;
                case "/":
                    response = new MockResponse();
                    break;
                case "/verify_device":
                case "/v2/verify_device":
                    response = verifyDevice(auth, body);
                    break;
                case "/v1/activate_core":
                case "/v2/activate_core":
                    response = activateCore(auth, body, path.startsWith("/v1"));
                    break;
                case "/v2/ad_event":
                    response = trackEvents(body);
                    break;
                case "/sdk_login":
                    response = loginPage(url);
                    break;
                default:
                    response = new MockResponse().setResponseCode(404);
                    break;
            }
        } catch (Exception e) {
            response = new MockResponse().setResponseCode(400).setBody("{\"events\":[{\"success\":false,\"results\":[{\"err_code\":\"PCE400\"}]}]}");
        }
        response.setHeader("Date", httpDate(now()));
        String status = response.getStatus();
        System.out.println("seltavex-api: " + request.getMethod() + " " + path + " -> " + status.substring(status.indexOf(' ') + 1));
        return response;
    }

    /** The guest auth "V2:<ts>:unhashed:<md5>:<device id>" gives the device's user. */
    private MockResponse verifyDevice(String auth, JSONObject body) throws Exception {
        String[] parts = decodeAuth(auth);
        if (parts == null || parts.length != 5) {
            return json(400, events(false, errors("PCE402", "invalid auth string")));
        }
        String ts = parts[1];
        String deviceId = parts[4];
        if (!parts[3].equals(md5("secret" + ts + "unhashed" + deviceId)) || isOff(ts)) {
            return json(403, events(false, errors("PCE401", "authentication failed")));
        }
        JSONObject app = appFor(body.optString("appid"));
        if (app == null) {
            return json(400, events(false, errors("PCE400", "unknown app")));
        }
        String userId = "U" + md5(deviceId).substring(0, 12);
        userAppCodes_.put(userId, app.getString("app_code"));
        JSONObject user = new JSONObject().put("app_code", app.getString("app_code")).put("user_id", userId);
        return json(200, events(true, new JSONObject().put("user", user)));
    }

    /**
     * The user auth "V<n>:<ts>:unhashed:<user id>:<md5>" or the token auth "V2:<ts>:token:<token>".
     * V1 replies carry the reward as an object, V2 as an array.
     */
    private MockResponse activateCore(String auth, JSONObject body, boolean v1) throws Exception {
        String[] parts = decodeAuth(auth);
        boolean valid = false;
        if (parts != null && parts.length == 4 && "token".equals(parts[2])) {
            valid = tokens_.containsKey(parts[3]) && !isOff(parts[1]);
        } else if (parts != null && parts.length == 5) {
            String appCode = userAppCodes_.get(parts[3]);
            valid = appCode != null && parts[4].equals(md5("secret" + appCode + parts[1] + "unhashed" + parts[3])) && !isOff(parts[1]);
        }
        if (!valid) {
            return json(403, events(false, errors("PCE401", "authentication failed")));
        }

        JSONObject app = appFor(body.optString("appid"));
        JSONObject code = codes_.get(body.optString("code"));
        if (code == null) {
            return json(200, events(false, errors("PCE201", "unknown code")));
        } else if (app == null || !app.getString("id").equals(code.getString("app_id"))) {
            return json(200, events(false, errors("PCE204", "code of another app")));
        } else if (code.optBoolean("activated")) {
            return json(200, events(false, errors("PCE205", "code activated already")));
        }

        code.put("activated", true);
        JSONObject reward = new JSONObject().put("code", code.getString("code")).put("reward_id", code.getString("reward_id"))
                .put("reward", code.getString("reward")).put("sku", code.getString("sku"));
        return json(200, events(true, v1 ? reward : new JSONArray().put(reward)));
    }

    /** Events come with the device's guest auth in pcoad_uid. */
    private MockResponse trackEvents(JSONObject body) throws Exception {
        if (!isGuest(body.optString("pcoad_uid", null))) {
            return json(403, new JSONObject().put("success", false).put("error", new JSONObject().put("err_code", 401)));
        }
        JSONArray received = body.getJSONArray("pcoad_events");
        for (int i = 0; i < received.length(); i++) {
            JSONObject event = received.getJSONObject(i);
            events.add(event);
            System.out.println("seltavex-api: event " + event.getInt("event_id") + " " + event.optJSONObject("data"));
        }
        return json(200, new JSONObject().put("success", true));
    }

    /** The app's campaigns, for a device with its guest auth in pcoad_uid. */
    private MockResponse fetchCampaigns(HttpUrl url) throws Exception {
        if (!isGuest(url.queryParameter("pcoad_uid"))) {
            return json(403, new JSONObject().put("error", new JSONObject().put("err_code", 401)));
        }
        JSONArray campaigns = new JSONArray();
        JSONArray all = data_.getJSONArray("campaigns");
        for (int i = 0; i < all.length(); i++) {
            JSONObject campaign = new JSONObject(all.getJSONObject(i).toString());
            if (campaign.remove("app_id").equals(url.queryParameter("pco_appid"))) {
                campaigns.put(campaign);
            }
        }
        return json(200, new JSONObject().put("campaigns", campaigns));
    }

    /** A show (0) or click (1) of one of the app's campaigns. */
    private MockResponse campaignEvent(HttpUrl url) throws Exception {
        JSONArray all = data_.getJSONArray("campaigns");
        for (int i = 0; i < all.length() && isGuest(url.queryParameter("pcoad_uid")); i++) {
            JSONObject campaign = all.getJSONObject(i);
            if (campaign.getString("id").equals(url.queryParameter("ad_campid")) && campaign.getString("app_id").equals(url.queryParameter("pco_appid"))) {
                System.out.println("seltavex-api: campaign " + campaign.getString("id") + " event " + url.queryParameter("ad_evttype"));
                return json(200, new JSONObject().put("result", "success"));
            }
        }
        return json(400, new JSONObject().put("error", new JSONObject().put("err_code", 400)));
    }

    /**
     * Data that one app sends to another, by app id: kept until the receiver clears it, and given
     * to it five at a time with has_more.
     */
    private MockResponse transferData(String path, JSONObject body) throws Exception {
        if (!isGuest(body.optString("pcoad_uid", null))) {
            return json(403, new JSONObject().put("success", false).put("error", new JSONObject().put("err_code", 401)));
        }
        List<JSONObject> received = transfers_.computeIfAbsent(body.getString("pco_appid"), id -> new ArrayList<>());
        if (path.equals("/v2/send_data")) {
            JSONObject data = new JSONObject().put("id", UUID.randomUUID().toString()).put("sendtime", String.valueOf(now() / 1000))
                    .put("sender_appid", body.getString("pco_appid")).put("data", body.getJSONObject("pco_data"));
            transfers_.computeIfAbsent(body.getString("pco_targetid"), id -> new ArrayList<>()).add(data);
            return json(200, new JSONObject().put("success", true));
        } else if (path.equals("/v2/recv_data")) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Math.min(5, received.size()); i++) {
                array.put(received.get(i));
            }
            return json(200, new JSONObject().put("data_array", array).put("has_more", received.size() > 5));
        }
        String ids = body.getJSONArray("pco_dataids").toString() + body.getJSONArray("pco_sentids");
        received.removeIf(data -> ids.contains("\"" + data.optString("id") + "\""));
        return json(200, new JSONObject().put("success", true));
    }

    private boolean isGuest(String auth) throws Exception {
        String[] parts = decodeAuth(auth);
        return parts != null && parts.length == 5 && parts[3].equals(md5("secret" + parts[1] + "unhashed" + parts[4]));
    }

    /** A sign-in page whose link issues a new user token to the app named by pco_applink. */
    private MockResponse loginPage(HttpUrl url) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens_.put(token, url.queryParameter("pco_appid"));
        String link = url.queryParameter("pco_applink") + "://pco.io/login?result=succeeded&name=player&authtoken=" + token;
        String html = "<html><body><p>Seltavex sign-in</p><p><a href=\"" + link + "\">Sign in as player</a></p></body></html>";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    /** The app by its Seltavex id, or by its package as V1 names it; its "id" is filled in. */
    private JSONObject appFor(String appId) throws Exception {
        JSONObject apps = data_.getJSONObject("apps");
        for (java.util.Iterator<String> ids = apps.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject app = apps.getJSONObject(id);
            if (id.equals(appId) || app.optString("package").equals(appId)) {
                return app.put("id", id);
            }
        }
        return null;
    }

    private boolean isOff(String ts) {
        return Math.abs(Long.parseLong(ts) - now() / 1000) > MAX_CLOCK_SKEW_SECONDS;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetSeconds * 1000;
    }

    private static String[] decodeAuth(String auth) {
        if (auth == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8).split(":");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static JSONObject events(boolean success, Object results) throws Exception {
        JSONObject event = new JSONObject().put("success", success).put("results", results);
        return new JSONObject().put("events", new JSONArray().put(event));
    }

    static JSONArray errors(String code, String message) throws Exception {
        return new JSONArray().put(new JSONObject().put("err_code", code).put("err_msg", message));
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
