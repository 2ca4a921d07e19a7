/*
 * Drives RestClient against a JDK HttpServer on a free local port. Its single handler takes the
 * next scripted answer, records the request's query string and replies with a fixed "{}" body. A
 * fake SessionListener logs relogin requests and refresh tokens into events and reports a login
 * state the tests can switch off. Each test queues its answers before executing, one per request
 * it expects, because the handler removes one answer for every request it receives.
 */
package com.quaravex.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * RestClient against a small local server that answers from a script of (status, header) pairs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestClientTest {

    private HttpServer server;
    /** Each answer: status, then optional header name and value. */
    private final LinkedList<String[]> answers = new LinkedList<>();
    /**
     * Query strings in arrival order, so queries.get(1) is the query of the second request.
     */
    private final List<String> queries = new ArrayList<>();

    /**
     * Listener callbacks in call order; tests compare whole lists to check both which callbacks
     * ran and how often.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * isUserLoggedIn reads this on each call, so a test can flip it between requests.
     */
    private boolean loggedIn = true;

    private final RestClient.SessionListener listener = new RestClient.SessionListener() {
        @Override
        public boolean isUserLoggedIn() {
            return loggedIn;
        }

        @Override
        public void onReloginRequired(RestRequest failedRequest) {
            events.add("relogin");
        }

        @Override
        public void onRefreshTokenReceived(String updatedRefreshToken) {
            events.add("token " + updatedRefreshToken);
        }

        // The fixed 42 shows up as contentFingerprint=42 in request queries.
        @Override
        public long getContentFingerprint() {
            return 42;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh cookie store per test keeps session cookies set in one test out of the next.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        // Port 0 lets the system pick a free port, which request() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            String[] answer = answers.removeFirst();
            // Entries after the status come in pairs, so index i is a header name and i + 1 its
            // value.
            for (int i = 1; i < answer.length; i += 2) {
                exchange.getResponseHeaders().add(answer[i], answer[i + 1]);
            }
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // Headers have to go out before the body, and the length argument gives the exact body
            // size.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RestClient oeClient() {
        // 403 and 463 are the status codes handed to the client; the tests show that 403 leads to
        // a relogin and 463 to TokenRefreshException.
        RestClient client = new RestClient(RuntimeEnvironment.getApplication(), "agent", "app/1.0", true, 403, 463, listener);
        // The language code ends up as the lang query parameter.
        client.setLanguageCode("en");
        return client;
    }

    private RestRequest request(boolean requiresSession) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/cms");
        // The boolean says whether the request needs a session; both values are used below.
        return new RestRequest(url, HttpMethod.GET, requiresSession);
    }

    @Test
    public void reloginsOnceOn403AndResendsTheRequest() throws Exception {
        answers.add(new String[]{"403"});
        // The resent request's reply carries the updated refresh token header, which reaches the
        // listener as "token rt-2" after the relogin.
        answers.add(new String[]{"200", "X-MM-UPDATEDREFRESHTOKEN", "rt-2"});

        HttpResponse response = oeClient().execute(request(true));

        assertEquals(200, response.getStatusCode());
        assertEquals(List.of("relogin", "token rt-2"), events);
        // the resent request carries each added parameter once
        assertEquals("contentFingerprint=42&lang=en", queries.get(1));
    }

    @Test
    public void stillUnauthorizedAfterReloginOrNotLoggedInThrows() throws Exception {
        answers.add(new String[]{"403"});
        // A second 403 after the relogin ends in UnauthorizedException instead of another relogin.
        answers.add(new String[]{"403"});
        try {
            oeClient().execute(request(false));
            fail();
        } catch (UnauthorizedException expected) {
        }
        assertEquals(List.of("relogin"), events);

        // With the user logged out, a 403 throws straight away without asking for a relogin, so
        // events keeps its single entry.
        loggedIn = false;
        answers.add(new String[]{"403"});
        try {
            oeClient().execute(request(false));
            fail();
        } catch (UnauthorizedException expected) {
        }
        assertEquals(1, events.size());
    }

    @Test
    public void refreshFailureStatusThrowsTokenRefreshException() throws Exception {
        // 463 throws TokenRefreshException with no relogin and no token callback.
        answers.add(new String[]{"463"});
        try {
            oeClient().execute(request(false));
            fail();
        } catch (TokenRefreshException expected) {
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void changedSessionCookieTriggersOneReloginAndResend() throws Exception {
        // Starting from an empty cookie store, the first reply sets a session cookie, which makes
        // the client ask for one relogin and resend; the resend's reply changes it again to
        // "second", yet no second relogin follows.
        answers.add(new String[]{"200", "Set-Cookie", "JSESSIONID=first; Path=/"});
        answers.add(new String[]{"200", "Set-Cookie", "JSESSIONID=second; Path=/"});
        // The third answer, without a cookie, serves the later call, whose session stays "second".
        answers.add(new String[]{"200"});

        HttpResponse resent = oeClient().execute(request(false));
        assertEquals(List.of("relogin"), events);
        assertEquals(2, queries.size());
        // The resent response reports the cookie value it ended with.
        assertEquals("second", resent.getSessionIdAfter());

        // an unchanged cookie asks for nothing
        assertFalse(oeClient().execute(request(false)).isSessionChanged());
        assertEquals(List.of("relogin"), events);
    }
}
