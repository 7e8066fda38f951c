/*
 * Tests HttpClientUtils' helpers against a real HTTP server on a loopback port, started before and
 * stopped after each test. /echo replies with the request's Content-Type and body, so each test
 * can see exactly what a helper sent. /broken answers 500, so the tests can check how the posting
 * helpers fail.
 */
package com.dortavan.dmsmate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilsTest {
    private HttpServer server;
    private String base;

    /** A loopback server: /echo answers 200 with the request's content type and body, /broken 500. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; base is built from the port actually bound, once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            // getFirst gives null when no Content-Type was sent, and the concatenation turns that
            // into "null", which the check on execute relies on.
            byte[] reply = (exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/broken", exchange -> {
            // A length of -1 tells the server the 500 reply has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void helpersReturnTheReplyOfTheServer() throws Exception {
        // The two expected strings pin each helper's header: OKpost sends "application/json;
        // charset=utf-8" while OKpostData sends bare "application/json".
        assertEquals("application/json; charset=utf-8|{\"a\":1}", HttpClientUtils.OKpost(base + "/echo", "{\"a\":1}"));
        assertEquals("application/json|{\"b\":2}", HttpClientUtils.OKpostData(base + "/echo", "{\"b\":2}"));
        // try-with-resources closes the Response and so releases its connection.
        try (Response response = HttpClientUtils.execute(base + "/echo")) {
            assertEquals(200, response.code());
            // "null|" means execute sent neither a Content-Type nor a body.
            assertEquals("null|", response.body().string());
        }
        final CountDownLatch answered = new CountDownLatch(1);
        final int[] code = new int[1];
        // OKGet answers on another thread. The latch lets the test wait up to 10 s, and the
        // one-element array carries the status code out of the anonymous class.
        HttpClientUtils.OKGet(base + "/echo", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                code[0] = response.code();
                // The response is closed here because the test does not read its body.
                response.close();
                answered.countDown();
            }
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(200, code[0]);
    }

    @Test
    public void replyOutsideTwoHundredsThrows() {
        // The same failure check runs once for each posting helper: OKpost when i is 0, OKpostData
        // when i is 1.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    HttpClientUtils.OKpost(base + "/broken", "{}");
                } else {
                    HttpClientUtils.OKpostData(base + "/broken", "{}");
                }
                fail("no IOException");
            } catch (IOException e) {
                // The exception's message must contain the status code 500.
                assertTrue(e.getMessage().contains("500"));
            }
        }
    }
}
