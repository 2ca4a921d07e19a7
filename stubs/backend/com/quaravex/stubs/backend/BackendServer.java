/*
 * Stand-in for the app's servers (test code, not part of the app): one small HTTP server on the
 * JDK's com.sun.net.httpserver, listening on 127.0.0.1 (port 18080, or the system property
 * quaravex.backend.port). It answers the store API (/api/..., base URL R.string.api_oe_baseUrl),
 * the operator's sign-in, subscribe and unsubscribe web pages and auto-login (/lcm/..., handed
 * out by the store API), the security API (/secapi/..., R.string.security_api_url) and the
 * merchant tracking API (/merchant/..., R.string.merchant_api_url). Answers come from the
 * catalogue file backend/catalogue.json (stubs/backend-data) and from what the app sent; see
 * BackendData. Sign-in is a plain stand-in (any msisdn logs in) and billing answers unpaid unless
 * a test calls setPaid. Web pages (/web/..., e.g. R.string.general_customerSiteUrl) and the teaser
 * popup's redirect page (/teaser/done, R.string.teaser_defaultRedirectUrl) are plain pages.
 *
 * Start: BackendServer.start() from a test or the app's start command, or
 * BackendServer.main for a person.
 */
package com.quaravex.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String PORT_PROPERTY = "quaravex.backend.port";

    /** Session cookie name that RestClient watches. */
    static final String SESSION_COOKIE = "JSESSIONID";
    /** Header that carries a new refresh token; RestClient stores it as the login state. */
    static final String REFRESH_TOKEN_HEADER = "X-MM-UPDATEDREFRESHTOKEN";
    static final int UNAUTHORIZED = 403;
    static final int TOKEN_REFRESH_FAILED = 463;

    /** Name of the thread that holds a running server; interrupting it stops that server. */
    private static final String HOLDER_NAME = "backend-replacement-holder-";

    private static BackendServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Thread holder;
    private final BackendData data;
    private final List<Route> routes = new ArrayList<>();

    // ---------------------------------------------------------------- start and test hooks

    /** Starts the server on the configured port; a second call returns the running one. */
    public static synchronized BackendServer start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    /** Starts the server on the given port; a second call returns the running one. */
    public static synchronized BackendServer start(final int port) throws IOException {
        // A server of this loader that another loader has stopped since is started again.
        if (running != null && running.holder.isAlive()) {
            return running;
        }
        // A server started by another class loader (another test sandbox) holds the port: stop
        // it through its holder thread, so that this loader's state and test hooks answer.
        for (Thread holder : Thread.getAllStackTraces().keySet()) {
            if (holder.getName().equals(HOLDER_NAME + port)) {
                holder.interrupt();
                try {
                    holder.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        running = new BackendServer(port);
        return running;
    }

    /** The running server (started on first use). */
    public static synchronized BackendServer get() throws IOException {
        return start();
    }

    /** Base URL of the running server, e.g. http://127.0.0.1:18080 . */
    public String getBaseUrl() {
        return data.baseUrl;
    }

    /** The server's state: catalogue, users, and what the app sent. */
    public BackendData getData() {
        return data;
    }

    /**
     * Test hook of the billing stand-in: the next purchase of the item (an article id such as
     * "1002", or a package id such as "201") by the user with this msisdn is paid.
     */
    public static void setPaid(final String msisdn, final String item) throws IOException {
        get().data.setPaid(msisdn, item);
    }

    /** Test hook: the user with this msisdn owns the game (an article id such as 1001), as after an earlier purchase. */
    public static void setOwned(final String msisdn, final long articleId) throws IOException {
        try {
            get().data.own(msisdn, articleId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Test hook: every session ends, so the next user-bound call answers 403 (re-login). */
    public static void expireSessions() throws IOException {
        get().data.expireSessions();
    }

    /** Test hook: forgets users, sessions, purchases and everything the app sent. */
    public static void reset() throws IOException {
        get().data.reset();
    }

    /** Starts the server for a person and keeps it running until the process is stopped. */
    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        final BackendServer server = start(port);
        System.out.println("Backend replacement listening on " + server.getBaseUrl()
                + " (store API " + server.getBaseUrl() + "/api, sign-in pages " + server.getBaseUrl()
                + "/lcm, security API " + server.getBaseUrl() + "/secapi, tracking "
                + server.getBaseUrl() + "/merchant). Stop with Ctrl-C.");
    }

    private BackendServer(final int port) throws IOException {
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        try {
            http = HttpServer.create(address, 0);
        } catch (BindException e) {
            throw new BindException("Port " + port + " on 127.0.0.1 is in use (another backend replacement running?)");
        }
        try {
            data = new BackendData("http://127.0.0.1:" + http.getAddress().getPort());
        } catch (JSONException e) {
            throw new IOException("Catalogue backend/catalogue.json is not valid", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        defineRoutes();
        http.start();
        holder = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // stop requested
            }
            http.stop(0);
            executor.shutdownNow();
        }, HOLDER_NAME + port);
        holder.setDaemon(true);
        holder.start();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One answer: status, body and extra headers. A null body sends no content. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(final int status, final byte[] body, final String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(final int status, final Object json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply json(final Object json) {
            return json(200, json);
        }

        static Reply status(final int status) {
            return new Reply(status, null, null);
        }

        /** A status with a consumer-readable error body (ConsumerError). */
        static Reply error(final int status, final String description) throws JSONException {
            return json(status, new JSONObject().put("errorConsumerDescription", description));
        }

        static Reply text(final int status, final String text, final String contentType) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), contentType + "; charset=utf-8");
        }

        static Reply html(final String title, final String body) {
            return text(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + title + "</title></head><body>" + body
                    + "<script>if (window.MMAppInterface) { MMAppInterface.onContentHeightReceived(String(document.body.scrollHeight)); }</script>"
                    + "</body></html>", "text/html");
        }

        static Reply redirect(final String location) {
            final Reply reply = new Reply(302, null, null);
            reply.headers.put("Location", location);
            return reply;
        }

        Reply header(final String name, final String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by a handler to answer at once (e.g. 403 without a session). */
    static final class ReplyException extends RuntimeException {
        final Reply reply;

        ReplyException(final Reply reply) {
            super("HTTP " + reply.status, null, false, false);
            this.reply = reply;
        }
    }

    /** One request as the handlers see it. */
    final class Req {
        final String path;
        final String[] groups;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form;
        final String body;
        final HttpExchange exchange;
        String sessionId;

        Req(final HttpExchange exchange, final String path, final String[] groups, final String body) {
            this.exchange = exchange;
            this.path = path;
            this.groups = groups;
            this.query = parseParams(exchange.getRequestURI().getRawQuery());
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseParams(body) : Collections.<String, List<String>>emptyMap();
            this.body = body;
            this.sessionId = cookie(SESSION_COOKIE);
        }

        String group(final int i) {
            return groups[i];
        }

        String param(final String name) {
            final List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(final String name) {
            final List<String> v = query.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        int intParam(final String name, final int fallback) {
            final String v = param(name);
            try {
                return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ReplyException(Reply.text(400, "Bad number in " + name, "text/plain"));
            }
        }

        boolean boolParam(final String name, final boolean fallback) {
            final String v = param(name);
            return v == null ? fallback : Boolean.parseBoolean(v);
        }

        String field(final String name) {
            final List<String> v = form.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String header(final String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String cookie(final String name) {
            final List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    for (String part : line.split(";")) {
                        final String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(name)) {
                            return kv[1];
                        }
                    }
                }
            }
            return null;
        }

        /** The signed-in user's msisdn, or a 403 answer that makes the app re-login. */
        String user() {
            final String msisdn = data.sessionUser(sessionId);
            if (msisdn == null) {
                throw new ReplyException(Reply.text(UNAUTHORIZED, "Login required", "text/plain"));
            }
            return msisdn;
        }

        /** The signed-in user's msisdn, or null. */
        String userOrNull() {
            return data.sessionUser(sessionId);
        }

        int offset() {
            return Math.max(0, intParam("offset", 0));
        }

        int limit() {
            return intParam("limit", 0);
        }
    }

    private interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(final String method, final String regex, final Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private void route(final String method, final String regex, final Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        String newSession = null;
        try {
            final String body = readBody(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            reply = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                final Matcher m = route.pattern.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equals(exchange.getRequestMethod())) {
                    continue;
                }
                final String[] groups = new String[m.groupCount() + 1];
                for (int i = 0; i <= m.groupCount(); i++) {
                    groups[i] = m.group(i) == null ? null : decode(m.group(i));
                }
                final Req req = new Req(exchange, path, groups, body);
                data.record(exchange.getRequestMethod() + " " + path.replaceAll("/\\d+", "/{id}"), null, Collections.<String, List<String>>emptyMap());
                final String sessionBefore = req.sessionId;
                try {
                    reply = route.handler.handle(req);
                } catch (ReplyException e) {
                    reply = e.reply;
                }
                if (req.sessionId != null && !req.sessionId.equals(sessionBefore)) {
                    newSession = req.sessionId;
                }
                break;
            }
            if (reply == null) {
                reply = Reply.text(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "Not found: ") + path, "text/plain");
            }
        } catch (Exception e) {
            reply = Reply.text(500, "Backend replacement failed: " + e, "text/plain");
        }
        send(exchange, reply, newSession);
    }

    private static void send(final HttpExchange exchange, final Reply reply, final String newSession) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newSession + "; Path=/; HttpOnly");
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        final boolean noBody = reply.body == null || reply.status == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static String readBody(final InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> parseParams(final String raw) {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    static String decode(final String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(final String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String html(final String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- routes

    private void defineRoutes() {
        final String id = "(-?\\d+)";
        final String seg = "([^/]+)";

        // Sign-in and session (store API)
        route("GET", "/api/login", this::login);
        route("GET", "/api/logout", r -> {
            data.logout(r.sessionId);
            return Reply.status(204);
        });
        route("GET", "/api/getAutoLoginCallDetails", r -> Reply.json(data.autoLoginCallDetails()));
        route("GET", "/api/getLoginDialogUrl", r -> Reply.text(200, "\"" + loginDialogUrl() + "\"", "application/json"));
        route("GET", "/api/loginDialogDetails", r -> Reply.json(new JSONObject().put("loginDialogUrl", loginDialogUrl())));
        route("GET", "/api/getUpdatedClientAppInformation",
                r -> data.appUpdate(r.intParam("currentVersion", 0), r.intParam("osVersion", 0)));

        // CMS and catalogue
        route("GET", "/api/cms", r -> Reply.json(data.cmsHome()));
        route("GET", "/api/cms/navigation", r -> data.cmsCollection(data.navigationId(), 0, 0));
        route("GET", "/api/cms/collection/" + id, r -> data.cmsCollection(Long.parseLong(r.group(1)), r.offset(), r.limit()));
        route("GET", "/api/cms/teaserPopup", r -> data.teaserPopup(r.userOrNull()));
        route("GET", "/api/shopConfig", r -> Reply.json(data.shopConfig()));
        route("GET", "/api/content/category/" + id, r -> data.category(Long.parseLong(r.group(1)),
                r.boolParam("inclGames", true), r.offset(), r.limit()));
        route("GET", "/api/content/genre/" + seg, r -> data.genre(r.group(1), r.offset(), r.limit()));
        route("GET", "/api/content/game/" + id, r -> data.gameDetails(Long.parseLong(r.group(1)),
                r.boolParam("addArtworks", true), r.intParam("screenshotWidth", 0), r.intParam("screenshotHeight", 0)));
        route("GET", "/api/content/recommendedGames/" + id, r -> data.recommended(Long.parseLong(r.group(1)), r.offset(), r.limit()));
        route("GET", "/api/content/developer/" + seg, r -> data.developer(r.group(1), r.params("exclArticleIds"), r.offset(), r.limit()));
        route("GET", "/api/content/searchGames", r -> data.search(r.param("searchPhrase"), r.offset(), r.limit()));
        route("GET", "/api/content/getSearchSuggestions", r -> data.suggestions(r.param("searchPhrasePrefix"), r.limit()));
        route("GET", "/api/content/textualContent/" + seg, r -> data.textualContent(r.group(1)));
        route("GET", "/api/content/textualContentGroup/" + seg, r -> data.textualContentGroup(r.group(1)));

        // Wallet, ratings, delivery
        route("GET", "/api/wallet/articles", r -> Reply.json(data.wallet(r.user(), r.offset(), r.limit())));
        route("POST", "/api/wallet/getGameUpdateInfo", r -> data.gameUpdates(r.user(), new JSONArray(r.body.isEmpty() ? "[]" : r.body)));
        route("GET", "/api/wallet/subscriptionInfo", r -> Reply.json(data.subscriptionInfo(r.user(), r.boolParam("inclSubscriptions", true))));
        route("GET", "/api/wallet/subscriptions", r -> data.subscriptions(r.user(), r.boolParam("activeOnly", false)));
        route("GET", "/api/wallet/userRating/" + id, r -> data.userRating(r.user(), Long.parseLong(r.group(1))));
        route("POST", "/api/wallet/userRating", r -> data.rate(r.user(), r.field("articleId"), r.field("score")));
        route("GET", "/api/delivery/deliveryUrlV2/" + id, r -> data.delivery(r.user(), Long.parseLong(r.group(1)),
                r.param("articleId") == null ? 0 : Long.parseLong(r.param("articleId"))));
        route("GET", "/download/" + seg + "/" + seg, r -> data.download(r.group(1)));
        route("GET", "/play/" + seg, r -> data.playOnline(r.group(1)));
        route("GET", "/store/" + seg, r -> data.storeApk(r.group(1)));
        route("GET", "/games/" + id + "/binary", r -> Reply.text(402, "Use the delivery URL of your wallet item.", "text/plain"));

        // Purchases and subscriptions (billing stand-in)
        route("GET", "/api/purchase/paymentOptions/" + id, r -> data.paymentOptions(r.user(), Long.parseLong(r.group(1)), false));
        route("GET", "/api/purchase/paymentOptionsV2/" + id, r -> data.paymentOptions(r.user(), Long.parseLong(r.group(1)), true));
        route("GET", "/api/purchase/initialPaymentOptions", r -> data.packages(r.userOrNull(), r.param("includeTrial") == null || r.boolParam("includeTrial", true)));
        route("POST", "/api/purchase/article/" + id, r -> data.purchase(r.user(), Long.parseLong(r.group(1)), r.field("id"), false));
        route("POST", "/api/purchase/articleV2/" + id, r -> data.purchase(r.user(), Long.parseLong(r.group(1)), r.field("id"), true));
        route("POST", "/api/purchase/package/" + seg, r -> data.buySubscription(r.user(), r.group(1), false));
        route("POST", "/api/purchase/subscription/" + seg, r -> data.buySubscription(r.user(), r.group(1), true));
        route("DELETE", "/api/purchase/subscription/cancel/" + seg, r -> data.cancel(r.user(), r.group(1), r.boolParam("cancelImmediately", false)));
        route("GET", "/api/purchase/subscribeDialogCallDetails", r -> Reply.json(data.webPageCallDetails(r.user(), "subscribe")));
        route("GET", "/api/purchase/unsubscribeDialogCallDetails", r -> Reply.json(data.webPageCallDetails(r.user(), "unsubscribe")));
        route("POST", "/api/purchase/setCampaignId/" + seg, r -> {
            data.setCampaignId(r.user(), r.group(1));
            return Reply.status(204);
        });
        route("GET", "/api/subscription/subscriptionType/" + seg + "/(activation|confirmation|promo|upgrade|upsell)",
                r -> data.subscriptionDialog(r.group(1), r.group(2)));
        route("POST", "/api/voucher/redeemSubscriptionVoucher/" + seg, r -> data.redeemVoucher(r.user(), r.group(1)));

        // Messages from the app
        route("POST", "/api/feedback", r -> data.record("feedback", r.userOrNull(), r.form, "appVersion", "osVersion", "title"));
        route("POST", "/api/bugReport", r -> data.record("bugReport", r.userOrNull(), r.form, "appVersion", "osVersion", "title"));
        route("GET", "/api/notification/register/" + seg, r -> {
            data.registerPush(r.userOrNull(), r.group(1));
            return Reply.status(204);
        });

        // Operator's web pages and auto-login (LCM)
        route("GET", "/lcm/login", this::loginPage);
        route("GET", "/lcm/login/submit", this::loginSubmit);
        route("GET", "/lcm/autologin/" + seg, r -> data.autoLogin(r.group(1), r.header("X-IMSI")));
        route("GET", "/lcm/(subscribe|unsubscribe)", this::subscriptionPage);
        route("GET", "/lcm/(subscribe|unsubscribe)/(confirm|cancel)", this::subscriptionSubmit);
        route("GET", "/lcm/done", r -> Reply.html("Done", "<p>" + html(r.param("status")) + "</p>"));
        route("GET", "/teaser/done", r -> Reply.html("Done", "<p>" + html(r.param("action")) + "</p>"));
        route("POST", "/lcm/api/payment/external/article", r -> data.externalPayment(r.header("Authorization"), r.body));
        route("GET", "/web/" + seg, r -> data.webPage(r.group(1)));

        // Security API and merchant tracking API
        route("POST", "/secapi/authentication/external", r -> data.authenticateExternal(r.header("Authorization"), r.body));
        route("POST", "/merchant/api/tracking/add", r -> data.track(r.body));

        // Images named in the catalogue
        route("GET", "/images/.*", r -> data.picture(r.path, r.intParam("w", 0), r.intParam("h", 0)));
    }

    // ---------------------------------------------------------------- sign-in

    private String loginDialogUrl() {
        return data.baseUrl + "/lcm/login?redirect=" + encode(data.baseUrl + "/lcm/done");
    }

    /** GET /api/login: exchanges a refresh token for a session; the cookie stays the same. */
    private Reply login(final Req r) throws JSONException {
        final String code = r.param("code");
        final String codeType = r.param("codeType");
        if (code == null || code.isEmpty() || (codeType != null && !codeType.equals("REFRESH_TOKEN"))) {
            return Reply.text(400, "code and codeType=REFRESH_TOKEN required", "text/plain");
        }
        final String msisdn = data.refreshTokenUser(code);
        if (msisdn == null) {
            return Reply.text(TOKEN_REFRESH_FAILED, "Refresh token not valid", "text/plain");
        }
        if (r.sessionId == null || r.sessionId.isEmpty()) {
            r.sessionId = UUID.randomUUID().toString().replace("-", "");
        }
        final String newRefreshToken = data.bindSession(r.sessionId, msisdn, code);
        return Reply.json(data.sessionToken(msisdn)).header(REFRESH_TOKEN_HEADER, newRefreshToken);
    }

    private Reply loginPage(final Req r) throws JSONException {
        final String redirect = r.param("redirect") != null ? r.param("redirect") : data.baseUrl + "/lcm/done";
        return Reply.html("Sign in",
                "<h1>Sign in</h1><form action=\"" + data.baseUrl + "/lcm/login/submit\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"redirect\" value=\"" + html(redirect) + "\">"
                        + "<label>Mobile number <input type=\"tel\" name=\"msisdn\" value=\"\"></label>"
                        + "<button type=\"submit\">Sign in</button></form>"
                        + "<p><a href=\"" + html(withParams(redirect, "status", "CANCELLED")) + "\">Cancel</a></p>");
    }

    /** Any msisdn signs in; the redirect carries the user token and the refresh token. */
    private Reply loginSubmit(final Req r) throws JSONException {
        final String redirect = r.param("redirect") != null ? r.param("redirect") : data.baseUrl + "/lcm/done";
        final String msisdn = r.param("msisdn") == null ? "" : r.param("msisdn").replaceAll("[^0-9+]", "");
        if (msisdn.isEmpty()) {
            return Reply.redirect(withParams(redirect, "status", "ERROR", "errorCode", "MSISDN_MISSING"));
        }
        return Reply.redirect(withParams(redirect, "status", "SUCCESS", "userToken", data.userToken(msisdn),
                "refreshToken", data.newRefreshToken(msisdn)));
    }

    private Reply subscriptionPage(final Req r) throws JSONException {
        final String kind = r.group(1);
        final String token = r.param("access_token");
        final String typeId = r.param("subscriptionTypeId");
        final String msisdn = data.tokenUser(token);
        if (msisdn == null) {
            return Reply.redirect(withParams(data.baseUrl + "/lcm/done", "status", "ERROR", "errorCode", "NOT_AUTHORIZED"));
        }
        final JSONObject pkg = data.packageById(typeId);
        final String what = pkg == null ? "your subscription" : html(pkg.optString("name")) + " (" + html(pkg.optString("price"))
                + " " + html(data.currency()) + ", " + html(pkg.optString("durationLabel")) + ")";
        final String query = "?access_token=" + encode(token) + (typeId == null ? "" : "&subscriptionTypeId=" + encode(typeId));
        final String action = kind.equals("subscribe") ? "Subscribe" : "Unsubscribe";
        return Reply.html(action, "<h1>" + action + "</h1><p>" + action + " " + what + " for " + html(msisdn) + "?</p>"
                + "<p><a href=\"" + data.baseUrl + "/lcm/" + kind + "/confirm" + query + "\">" + action + "</a> "
                + "<a href=\"" + data.baseUrl + "/lcm/" + kind + "/cancel" + query + "\">Cancel</a></p>");
    }

    private Reply subscriptionSubmit(final Req r) throws JSONException {
        final String done = data.baseUrl + "/lcm/done";
        final String msisdn = data.tokenUser(r.param("access_token"));
        final String typeId = r.param("subscriptionTypeId");
        if (r.group(2).equals("cancel")) {
            return Reply.redirect(withParams(done, "status", "CANCELLED"));
        }
        if (msisdn == null) {
            return Reply.redirect(withParams(done, "status", "ERROR", "errorCode", "NOT_AUTHORIZED"));
        }
        final String errorCode = r.group(1).equals("subscribe") ? data.webSubscribe(msisdn, typeId) : data.webUnsubscribe(msisdn, typeId);
        return Reply.redirect(errorCode == null
                ? withParams(done, "status", "SUCCESS", "subscriptionTypeId", typeId == null ? "" : typeId)
                : withParams(done, "status", "ERROR", "errorCode", errorCode));
    }

    static String withParams(final String url, final String... keyValues) {
        final StringBuilder b = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            b.append(sep).append(encode(keyValues[i])).append('=').append(encode(keyValues[i + 1]));
            sep = '&';
        }
        return b.toString();
    }
}
