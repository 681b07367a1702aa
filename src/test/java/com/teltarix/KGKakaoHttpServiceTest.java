package com.teltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltarix.kakao.model.MultipartRequestEntity;
import com.teltarix.kakao.model.Part;
import com.teltarix.server.KeyBaseResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KGKakaoHttpServiceTest {

    private static final List<Part> PARTS = List.of(part("a", "text/plain", "one"), part("b", null, "two"));

    @Test
    public void requestPOSTSendsPartsAndReturnsReplyOrError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /echo answers with the request body, its Content-Type and its X-Test header (the server writes X-type, X-test)
        server.createContext("/echo", exchange -> {
            exchange.getResponseHeaders().add("X-type", exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.getResponseHeaders().add("X-test", exchange.getRequestHeaders().getFirst("X-Test"));
            reply(exchange, 200, exchange.getRequestBody().readAllBytes());
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such page".getBytes()));
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            KeyBaseResult<String> ok = KGKakaoHttpService.requestPOST(context, url + "/echo", Map.of("X-Test", "1"), PARTS);
            assertEquals(200, ok.getCode());
            String boundary = ok.getHeaders().get("X-type").get(0).split("boundary=")[1];
            assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\nContent-Type: text/plain\r\n\r\none\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\ntwo\r\n--" + boundary + "--\r\n", ok.getContent());
            assertEquals(List.of("1"), ok.getHeaders().get("X-test"));

            KeyBaseResult<String> missing = KGKakaoHttpService.requestPOST(context, url + "/missing", null, PARTS);
            assertEquals(404, missing.getCode());
            assertEquals("no such page", missing.getContent());
        } finally {
            server.stop(0);
        }
        assertEquals(4000, KGKakaoHttpService.requestPOST(context, "", null, PARTS).getCode());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(1001, KGKakaoHttpService.requestPOST(context, url + "/echo", null, PARTS).getCode());
    }

    @Test
    public void multipartContentLengthIsBytesWritten() throws Exception {
        MultipartRequestEntity entity = new MultipartRequestEntity(List.of(part("name", "text/plain", "\u00e4\u00f6 text"), PARTS.get(1)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeRequest(out);
        assertEquals(entity.getContentLength(), out.size());
        assertTrue(entity.getContentType().startsWith("multipart/form-data; boundary="));
    }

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

            public byte[] getContent() {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        };
    }
}
