/*
 * Checks the Retrofit instance built for signup kapi with OAuth: its base URL and the order of its
 * interceptors. It then puts RequiredAgeVerificationInterceptor in front of a loopback HttpServer
 * that answers from a queue of canned replies. Three cases are covered: a retry after an
 * age-verification error, another error passed through unchanged, and a call that fails with the
 * error set through AgeVerificationKt.
 */
package com.kakao.sdk.partner.user.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kakao.sdk.auth.network.AccessTokenInterceptor;
import com.kakao.sdk.auth.network.RequiredScopesInterceptor;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.ApplicationContextInfo;
import com.kakao.sdk.network.ApiFactory;
import com.kakao.sdk.network.ExceptionWrapper;
import com.kakao.sdk.network.KakaoAgentInterceptor;
import com.kakao.sdk.partner.auth.AgeVerificationKt;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class PartnerApiTest {

    @Test
    public void signupKapiWithOAuthIsBuiltOnKapiWithItsInterceptors() {
        KakaoSdk.INSTANCE.setApplicationContextInfo(new ApplicationContextInfo(RuntimeEnvironment.getApplication()));
        Retrofit retrofit = ApiFactoryKt.getSignupKapiWithOAuth(ApiFactory.INSTANCE);
        assertEquals("https://" + KakaoSdk.INSTANCE.getHosts().getKapi() + "/", retrofit.baseUrl().toString());
        List<Interceptor> interceptors = ((OkHttpClient) retrofit.callFactory()).interceptors();
        // The first four interceptors are compared by class and in order: agent, access token,
        // required scopes, then age verification. The fifth must be the factory's own logging
        // interceptor instance.
        assertEquals(List.of(KakaoAgentInterceptor.class, AccessTokenInterceptor.class, RequiredScopesInterceptor.class,
                RequiredAgeVerificationInterceptor.class), interceptors.subList(0, 4).stream().map(Object::getClass).toList());
        assertEquals(ApiFactory.INSTANCE.getLoggingInterceptor(), interceptors.get(4));
    }

    @Test
    public void ageVerificationThenRetryOrTheError() throws Exception {
        Queue<String> replies = new ArrayDeque<>();
        // Port 0 lets the system choose a free loopback port, which getAddress returns for the
        // request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // each reply is "<status> <body>"
        server.createContext("/", exchange -> {
            // split with a limit of 2 keeps any spaces inside the body. remove throws on an empty
            // queue, so a request the test did not expect cannot reuse an earlier reply.
            String[] reply = replies.remove().split(" ", 2);
            // Using the string length as the byte count holds here because every body is ASCII.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), reply[1].length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply[1].getBytes());
            }
        });
        server.start();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(
                new RequiredAgeVerificationInterceptor(new ApplicationContextInfo(RuntimeEnvironment.getApplication()))).build();
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/user").build();
        String ageError = "403 {\"code\":-405,\"msg\":\"age verification required\"}";
        try {
            // Two replies are queued for one call. The 403 with code -405 makes the interceptor
            // send the request again, and the retry gets the 200 with its body.
            replies.addAll(List.of(ageError, "200 {\"id\":1}"));
            // With no error set, the age check counts as passed and the request is retried.
            AgeVerificationKt.setAgeVerificationError(null);
            try (Response response = client.newCall(request).execute()) {
                assertEquals(200, response.code());
                assertEquals("{\"id\":1}", response.body().string());
            }

            // A 401 with code -401 is not an age error, so it comes back as it is and uses only
            // one reply.
            replies.add("401 {\"code\":-401,\"msg\":\"invalid token\"}");
            try (Response response = client.newCall(request).execute()) {
                assertEquals(401, response.code());
                assertEquals("{\"code\":-401,\"msg\":\"invalid token\"}", response.body().string());
            }

            // the stand-in's own answer, "not verified", ends the call with its error
            Throwable notVerified = new Exception("not verified");
            // With this error set, the 403 -405 reply ends the call in an ExceptionWrapper whose
            // origin is this same Throwable, and no second request is sent.
            AgeVerificationKt.setAgeVerificationError(notVerified);
            replies.add(ageError);
            try {
                client.newCall(request).execute();
                fail();
            } catch (ExceptionWrapper e) {
                assertEquals(notVerified, e.getOrigin());
            }
            // An empty queue shows that every queued reply was used; a request beyond them would
            // have failed on remove.
            assertTrue(replies.isEmpty());
        } finally {
            // The server stops even when an assertion fails, which frees the port.
            server.stop(0);
        }
    }
}
