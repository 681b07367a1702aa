/*
 * Runs one HTTP request on an AsyncTask background thread and keeps its outcome in fields for a
 * handler to read afterwards. Callers set the method, headers, body and timeouts, then call
 * start(), which passes the stored URL string through execute to doInBackground and connectUrl.
 * connectUrl can also be called directly on a non-UI thread. connectUrl clears the previous
 * result, response text, error body and exception, then fills them in. onPostExecute hands the
 * task itself to the weakly held handler on the UI thread. The setters for the method and the POST
 * body change each other, so the order of those calls matters.
 */
package com.pelvirel.android.net;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.util.MEKStreamHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionTask extends AsyncTask<String, Integer, String> {
    /**
     * The handler receives the finished task itself, so it reads results through the getters
     * (getResult, getResultStatus, getResultErrorOutput, getResultException) rather than from
     * arguments.
     */
    public interface HttpConnectionTaskHandler {
        public void onConnectionFinished(HttpConnectionTask task);
    }

    private static final String LOG_TAG = HttpConnectionTask.class.getSimpleName();

    //**** Request Method
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_TRACE = "TRACE";

    //**** Task Status
    public static final int STATUS_DONE = 0;    // Task Completed
    public static final int STATUS_ERROR = 1;   // Task Error

    public int connectTimeOut = 15000;      // コネクト時のタイムアウト（ms）
    public int readTimeOut = 10000;         // 読み込み時のタイムアウト（ms）
    public boolean showLogs = true;

    /**
     * A weak reference does not keep the handler alive while a request is pending. If the handler
     * has been collected by the time the request ends, no callback is made.
     */
    protected WeakReference<HttpConnectionTaskHandler> handlerRef_ = null;
    protected int id_ = 0;
    protected String urlString_ = null;
    protected URL url_ = null;
    protected HttpURLConnection urlConnection_ = null;
    protected MEKProperties requestProperties_ = null;
    protected String postString_ = null;

    protected String requestMethod_ = METHOD_GET;

    protected String result_ = null;
    protected String resultErrorOutput_ = null;
    protected Exception resultException_ = null;

    public HttpConnectionTask(HttpConnectionTaskHandler handler, int id) {
        super();
        // A null handler, as from the id-only constructor, is still wrapped; onPostExecute then
        // gets null from get() and skips the callback.
        handlerRef_ = new WeakReference<>(handler);
        id_ = id;
    }

    public HttpConnectionTask(int id) {
        this(null, id);
    }

    public HttpConnectionTask(HttpConnectionTaskHandler handler) {
        this(handler, 0);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first argument is used as the URL; start() supplies urlString_ here.
        return connectUrl(params[0]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(String str) {
        if (handlerRef_ != null) {
            HttpConnectionTaskHandler handler = handlerRef_.get();
            if (handler != null) {
                handler.onConnectionFinished(this);
            }
        }
    }

    public String connectUrl(String urlStr) {
        if (showLogs) {
            MEKLog.d(LOG_TAG, urlStr);
            if (requestMethod_.equals(METHOD_POST)) {
                MEKLog.d(LOG_TAG, "POST: " + postString_);
            }
        }

        // Every result field is reset first, so a task whose connectUrl runs again never reports
        // values from an earlier run.
        urlString_ = urlStr;
        url_ = null;
        urlConnection_ = null;

        result_ = null;
        resultErrorOutput_ = null;
        resultException_ = null;

        InputStream in = null;
        OutputStream out = null;
        try {
            url_ = new URL(urlString_);
            // The cast assumes an HTTP or HTTPS URL; any other scheme fails the cast, and that
            // exception lands in the catch block like any other failure.
            urlConnection_ = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url_.openConnection());

            urlConnection_.setConnectTimeout(connectTimeOut);
            urlConnection_.setReadTimeout(readTimeOut);
            urlConnection_.setDoInput(true);
            if (requestProperties_ != null) {
                // Each property name becomes a request header with its property value.
                for (String key: requestProperties_.stringPropertyNames()) {
                    urlConnection_.setRequestProperty(key, requestProperties_.getProperty(key));
                }
            }
            // setRequestMethod is only called in the else branch, so a request with a body uses
            // the method HttpURLConnection picks once output is enabled.
            if (postString_ != null) {
                urlConnection_.setDoOutput(true);
                byte[] outputInBytes = postString_.getBytes("UTF-8");
                // The declared length must be the UTF-8 byte count, not the character count: "é=1"
                // is three characters but four bytes.
                urlConnection_.setFixedLengthStreamingMode(outputInBytes.length);
                out = urlConnection_.getOutputStream();
                out.write(outputInBytes); out.flush();
            } else {
                urlConnection_.setRequestMethod(requestMethod_);
            }

            in = urlConnection_.getInputStream();
            result_ = MEKStreamHelper.stringFromInputStream(in);
            if (showLogs) {
                MEKLog.d(LOG_TAG, result_);
            }
        } catch (Exception e) {
            // No connection exists when the URL itself could not be opened
            if ((in == null || result_ == null) && urlConnection_ != null) {
                // For HTTP error statuses, the server's error body is still readable from
                // getErrorStream and is kept for getResultErrorOutput.
                resultErrorOutput_ = MEKStreamHelper.stringFromInputStreamNoException(urlConnection_.getErrorStream(), true);
            }
            // Any exception is recorded here, whether from a bad URL, a timeout or an error
            // status, and getResultStatus derives STATUS_ERROR from its presence.
            resultException_ = e;
            if (showLogs) {
                MEKLog.e(LOG_TAG, resultErrorOutput_, e);
            }
        } finally {
            // This runs on every path, including failures where in or out was never opened.
            MEKStreamHelper.closeInputStreamNoException(in);
            MEKStreamHelper.closeOutputStreamNoException(out);
            if (urlConnection_ != null) {
                urlConnection_.disconnect();
            }
        }

        return result_;
    }

    public void start() {
        // AsyncTask allows execute only once per instance, so one task object sends at most one
        // request through start(); set the URL with setURLString before calling it.
        execute(urlString_);
    }

    public int getID() {
        return id_;
    }

    public String getURLString() {
        return urlString_;
    }
    public void setURLString(String urlStr) {
        urlString_ = urlStr;
    }

    public URL getURL() {
        return url_;
    }

    public HttpURLConnection getUrlConnection() {
        return urlConnection_;
    }

    public String getRequestMethod() {
        return requestMethod_;
    }

    public void setRequestMethod(String requestMethod) {
        requestMethod_ = requestMethod;
        // Any method other than POST drops a body set earlier, so calling setPostContent and then
        // setRequestMethod("GET") sends no body.
        if (!METHOD_POST.equals(requestMethod_)) {
            postString_ = null;
        }
    }

    public void setRequestProperties(MEKProperties requestParams) {
        // Stores the clone() result rather than the caller's object; null removes the custom
        // headers.
        requestProperties_ = (requestParams != null) ? requestParams.clone() : null;
    }

    public void setPostContent(String params) {
        postString_ = params;
        if (postString_ != null) {
            // A null body leaves the method unchanged, while a non-null body forces POST and
            // overrides an earlier setRequestMethod call.
            requestMethod_ = METHOD_POST;
        }
    }

    public void setPostKeyValues(MEKProperties props) {
        String postStr = null;
        if (props != null) {
            Uri.Builder builder = new Uri.Builder();
            for (String key: props.stringPropertyNames()) {
                builder.appendQueryParameter(key, props.getProperty(key));
            }
            // Uri.Builder percent-encodes keys and values, so a key "q" with value "a b" is sent
            // as "q=a%20b", joined to the other pairs by "&".
            postStr = builder.build().getEncodedQuery();
        }
        // Null props pass a null body, which clears any body but keeps the current method.
        setPostContent(postStr);
    }

    public int getResultStatus() {
        // The status depends only on whether an exception was recorded, so a task that has not run
        // yet also reports STATUS_DONE.
        return ((resultException_ == null) ? STATUS_DONE : STATUS_ERROR);
    }

    public String getResult() {
        return result_;
    }

    public String getResultErrorOutput() {
        return resultErrorOutput_;
    }

    public Exception getResultException() {
        return resultException_;
    }

}
