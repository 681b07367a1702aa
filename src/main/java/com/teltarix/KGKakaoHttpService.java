/*
 * Sends a multipart POST request and returns the status, response headers and body wrapped in a
 * KeyBaseResult. The public requestPOST checks connectivity and the URL, hands the work to a
 * pooled thread and waits on a MutexLock for at most the timeoutMillis inherited from HttpService.
 * The private overload builds the connection, writes the parts and reads the response.
 * getHttpsUrlConnection adds the host check and socket factory for https URLs.
 */
package com.teltarix;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.teltarix.kakao.model.MultipartRequestEntity;
import com.teltarix.kakao.model.Part;
import com.teltarix.manager.ThreadPoolManager;
import com.teltarix.server.KeyBaseResult;
import com.teltarix.server.ServerSecurityManager;
import com.teltarix.server.http.HttpService;
import com.teltarix.util.MutexLock;
import com.teltarix.util.NetworkUtil;
import com.teltarix.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class KGKakaoHttpService extends HttpService {
    private final static String TAG = "HttpService";
    private final static String SCHEME_HTTPS = "https";

    /**
     * The private constructor blocks instances; callers use the static methods only.
     */
    private KGKakaoHttpService() {

    }

    public static KeyBaseResult<String> requestPOST(final Context context, final String urlString, final Map<String, String> header, final List<Part> body) {
        try {
            // A null context skips the connectivity check, so the request is still tried.
            if (context != null && !NetworkUtil.isNetworkConnected(context)) {
                Logger.e(TAG, "Network is not connected in HttpService.requestPOST");
                return KeyBaseResult.getResult(1001);
            }

            if (TextUtils.isEmpty(urlString)) {
                return KeyBaseResult.getResult(4000, "url is null");
            }

            // Run the request on a worker thread and wait for it up to the timeout
            final MutexLock<KeyBaseResult<String>> lock = MutexLock.createLock();
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    // Exceptions are caught inside the private overload and come back as a result,
                    // so the worker always sets content before unlocking.
                    KeyBaseResult<String> ret = requestPOST(urlString, header, body, timeoutMillis);
                    lock.setContent(ret);
                    lock.unlock();
                }
            });

            // Connect and read each get the full timeoutMillis, so a slow request can outlast this
            // wait. For example, with 10000 ms, a 4000 ms connect followed by a 7000 ms read has
            // not finished when the wait ends.
            lock.lock(timeoutMillis);

            KeyBaseResult<String> ret = lock.getContent();
            if (ret != null) {
                return ret;
            }

            // Reached when the wait ends before the worker has set its content; the worker may
            // still be running.
            return KeyBaseResult.getResult(2001);
        } catch (Exception e) {
            Logger.e(TAG, e.toString(), e);
            return KeyBaseResult.getResult(2002, e.toString());
        }
    }

    private static KeyBaseResult<String> requestPOST(String urlString, Map<String, String> header, List<Part> body, int timeoutMillis) {
        Logger.v(TAG, "[requestPOST]: " + urlString + " : " + header + " : " + body);

        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);

            if (SCHEME_HTTPS.equalsIgnoreCase(url.getProtocol())) {
                conn = getHttpsUrlConnection(url);
            } else {
                // Both branches wrap the connection with Firebase Performance instrumentation, so
                // plain http and https are measured alike.
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            }

            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod("POST");

            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // These are set after the caller's headers, so they replace any caller value for the
            // same names. The "0" stays only when the entity reports no content.
            conn.setRequestProperty("Content-Length", "0");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);

            MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(body);
            int contentLength = 0;
            contentLength += multipartRequestEntity.getContentLength();
            // The Content-Type comes from the entity, so it replaces any caller-supplied value.
            conn.setRequestProperty("Content-Type", multipartRequestEntity.getContentType());

            if (contentLength > 0) {
                // Fixed-length mode streams the body straight to the socket instead of buffering
                // it, so the entity must write exactly contentLength bytes.
                conn.setFixedLengthStreamingMode(contentLength);
                conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
            }

            // A null body sends no output stream at all. The Content-Type set above is still
            // applied.
            if (body == null) {
                conn.setDoOutput(false);
            } else {
                conn.setDoOutput(true);
                multipartRequestEntity.writeRequest(conn.getOutputStream());
            }

            int responseCode = conn.getResponseCode();
            Logger.v(TAG, "[requestPOST] responseCode = " + responseCode);

            Map<String, List<String>> responseHeaderFields = conn.getHeaderFields();
            String content;
            // Only status 200 reads the normal input stream. Redirects are not followed, so 3xx
            // responses also take the error branch with their own code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                content = StringUtil.convertStreamToString(conn.getInputStream());
                Logger.v(TAG, "[requestPOST]" + urlString + ": content = " + content);
                return KeyBaseResult.getSuccessResult(responseHeaderFields, content);
            } else {
                String responseMessage = conn.getResponseMessage();
                Logger.v(TAG, "[requestPOST] responseMessage = " + responseMessage);
                content = StringUtil.convertStreamToString(conn.getErrorStream());
                Logger.v(TAG, "[requestPOST] content = " + content);
                return KeyBaseResult.getResult(responseCode, responseMessage, responseHeaderFields, content);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString(), e);
            return KeyBaseResult.getResult(2002, e.toString());
        } finally {
            if (conn != null) {
                // Disconnecting in finally frees the connection on every path, including failures
                // partway through setup.
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection getHttpsUrlConnection(URL url) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        // The host check depends on the URL, while the socket factory is shared by all requests.
        conn.setHostnameVerifier(ServerSecurityManager.getHostnameVerifier(url));
        conn.setSSLSocketFactory(ServerSecurityManager.getSSLSocketFactory());
        return conn;
    }
}
