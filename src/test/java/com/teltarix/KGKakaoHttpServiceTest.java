/*
 * Runs KGKakaoHttpService.requestPOST against a JDK HttpServer on a free loopback port, checking
 * the exact multipart body it sends, how a 404 reply comes back, and the results for an empty URL
 * and for no active network. The /echo handler returns the request's own headers and body, so the
 * test can read the generated boundary from the reply and rebuild the expected bytes around it.
 * The server is stopped in finally, before the two checks that need no server.
 */
package com.teltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltarix.kakao.model.Part;
import com.teltarix.server.KeyBaseResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KGKakaoHttpServiceTest {

    /**
     * The first part has a content type and the second has none, which shows that a part with a
     * null type gets no Content-Type line.
     */
    private static final List<Part> PARTS = List.of(part("a", "text/plain", "one"), part("b", null, "two"));

    @Test
    public void requestPOSTSendsPartsAndReturnsReplyOrError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /echo answers with the request's Content-Type and X-Test header, a line each, then its body
        server.createContext("/echo", exchange -> reply(exchange, 200, (exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + exchange.getRequestHeaders().getFirst("X-Test") + "\n" + new String(exchange.getRequestBody().readAllBytes())).getBytes()));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such page".getBytes()));
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            KeyBaseResult<String> ok = KGKakaoHttpService.requestPOST(context, url + "/echo", Map.of("X-Test", "1"), PARTS);
            assertTrue(ok.isSuccess());
            // The reply begins "multipart/form-data; boundary=XYZ" followed by a newline, so
            // splitting on "boundary=" or a newline yields ["multipart/form-data; ", "XYZ", "1",
            // ...], and index 1 is the boundary.
            String boundary = ok.getContent().split("boundary=|\n")[1];
            // Each part opens with "--boundary" and CRLF, then its Content-Disposition name, an
            // optional Content-Type, a blank line, the content and CRLF. The body ends with
            // "--boundary--".
            assertEquals("multipart/form-data; boundary=" + boundary + "\n1\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\nContent-Type: text/plain\r\n\r\none\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\ntwo\r\n--" + boundary + "--\r\n", ok.getContent());

            KeyBaseResult<String> missing = KGKakaoHttpService.requestPOST(context, url + "/missing", null, PARTS);
            // On a 404, the result's text carries code=404 and its content holds the server's
            // error body.
            assertTrue(missing.toString(), missing.toString().contains("code=404"));
            assertEquals("no such page", missing.getContent());
        } finally {
            server.stop(0);
        }
        // An empty URL gives code 4000 with the message "url is null".
        assertEquals("KeyBaseResult{code=4000, message=url is null}", KGKakaoHttpService.requestPOST(context, "", null, PARTS).toString());
        // With no active network info, a well-formed URL gives code 1001 and no message.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("KeyBaseResult{code=1001, message=null}", KGKakaoHttpService.requestPOST(context, url + "/echo", null, PARTS).toString());
    }

    /**
     * The headers are sent with the exact body length. Closing the response stream through
     * try-with-resources completes the exchange.
     */
    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Part part(String name, String type, String text) {
        return new Part() {
            public String getName() {
                return name;
            }

            public String getContentType() {
                return type;
            }

            // The bytes are encoded as UTF-8 again on each call.
            public byte[] getContent() {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        };
    }
}
