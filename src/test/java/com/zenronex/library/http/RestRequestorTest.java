/*
 * Runs RestRequestor.requestPost against a real HTTP server on the loopback address. A fresh
 * server starts on a free port for each test, and it records every request so the tests can check
 * both the wire format and the Bundle the method returns. The request path picks the status: /ok
 * answers 200 with a two-line JSON body, /created answers 201 and any other path answers 500, each
 * non-200 with "{}". The tests cover a successful post, non-200 answers mapped to retCode -1, a
 * null URL giving null, and a disconnected network giving -2 with no request sent.
 */
package com.zenronex.library.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class RestRequestorTest {
    private HttpServer server;
    private String base;
    /** method, Content-Type and body of each request the server got */
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                // The whole request body is read before responding, so the recorded body is
                // complete.
                in.transferTo(body);
            }
            // This runs on the server's thread while the tests read on theirs, which is why the
            // list is synchronized.
            requests.add(new String[] {ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Content-Type"),
                    body.toString(StandardCharsets.UTF_8)});
            String path = ex.getRequestURI().getPath();
            // For example, "/created" maps to 201 and "/fail" falls through to 500.
            int code = path.equals("/ok") ? 200 : path.equals("/created") ? 201 : 500;
            // The 200 body carries a line break between its two fields, which the resStr assertion
            // relies on.
            byte[] out = (code == 200 ? "{\"retCode\":\"0\",\n\"data\":{\"list\":[1,[2]]}}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact length is passed, so the response carries a Content-Length rather than
            // chunked encoding.
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The actual port comes from the bound address, because port 0 was only a request for any
        // free one.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so each test starts from a new server.
        server.stop(0);
    }

    @Test
    public void postsJsonAsFormFieldAndParsesTheAnswer() throws Exception {
        // The device id mixes a space, plus, ampersand, equals and a non-ASCII character, all of
        // which must be percent-encoded in a form body.
        JSONObject payload = new JSONObject().put("header", new JSONObject().put("device_id", "a b+&=가"));
        Bundle res = RestRequestor.requestPost(base + "/ok", payload, true, true);

        assertEquals(1, requests.size());
        String[] req = requests.get(0);
        assertEquals("POST", req[0]);
        assertEquals("application/x-www-form-urlencoded;charset=utf-8", req[1]);
        assertTrue(req[2], req[2].startsWith("jsonData=%7B"));
        // The decoded field equals payload.toString(3), so the posted JSON is the payload indented
        // by three spaces.
        assertEquals(payload.toString(3), URLDecoder.decode(req[2].substring("jsonData=".length()), "UTF-8"));

        Bundle resBody = res.getBundle("resBody");
        assertEquals("0", resBody.getString("retCode"));
        // Nested JSON arrays come back as parcelable array lists, and the inner [2] comes back as
        // a one-element list.
        ArrayList<?> list = resBody.getBundle("data").getParcelableArrayList("list");
        assertEquals(1, list.get(0));
        assertEquals(Collections.singletonList(2), list.get(1));
        // The server's line break comes back as a single space; trim drops any whitespace at the
        // ends.
        assertEquals("{\"retCode\":\"0\", \"data\":{\"list\":[1,[2]]}}", res.getString("resStr").trim());
    }

    @Test
    public void non200AnswersGiveMinusOne() {
        Bundle res = RestRequestor.requestPost(base + "/created", new JSONObject(), false, false);
        Bundle resBody = res.getBundle("resBody");
        assertEquals("-1", resBody.getString("retCode"));
        Context app = RuntimeEnvironment.getApplication();
        // retMsg is the error_response text followed by the status in parentheses, e.g. "(201)".
        assertEquals(app.getString(R.string.error_response) + "(201)", resBody.getString("retMsg"));
        // A failed answer leaves no resStr in the result.
        assertFalse(res.containsKey("resStr"));

        // A null payload is accepted here, and the unknown path gets a 500.
        resBody = RestRequestor.requestPost(base + "/fail", null, false, true).getBundle("resBody");
        assertEquals("-1", resBody.getString("retCode"));
        assertTrue(resBody.getString("retMsg"), resBody.getString("retMsg").contains("500"));

        // With a null URL the method returns null rather than a Bundle.
        assertNull(RestRequestor.requestPost(null, new JSONObject(), false, false));
    }

    @Test
    public void offlineAnswersMinusTwoWithoutCalling() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The shadow now reports a disconnected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        Bundle resBody = RestRequestor.requestPost(base + "/ok", new JSONObject(), false, true).getBundle("resBody");
        assertEquals("-2", resBody.getString("retCode"));
        // The server saw nothing, so the offline check happens before any connection is opened.
        assertTrue(requests.isEmpty());
    }
}
