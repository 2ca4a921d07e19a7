/*
 * State of the backend replacement (test code, not part of the app): the catalogue read from
 * backend/catalogue.json (stubs/backend-data) and, in memory, what the app sent: sessions, each
 * user's wallet, ratings, subscriptions and vouchers, feedback, bug reports, push registrations,
 * tracking events. Every answer of BackendServer is computed here, in the JSON shapes that the
 * app's fromJson methods read. Billing is a stand-in: a paid item is only paid after a test's
 * setPaid call; free items and trials need no payment.
 */
package com.quaravex.stubs.backend;

import com.quaravex.stubs.backend.BackendServer.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The catalogue maps are filled once in the constructor and not changed afterwards, while all
 * per-user state below is changed only inside synchronized methods of this object, so requests
 * handled on several threads see one state.
 */
public final class BackendData {

    /**
     * Prefix of the catalogue files on the test class path; readFile falls back to SOURCE_DIR, a
     * path relative to the working directory, when the resource is absent.
     */
    private static final String RESOURCE_DIR = "backend/";
    private static final String SOURCE_DIR = "stubs/backend-data/backend/";
    /**
     * One day in milliseconds, 86,400,000; user tokens expire one DAY after issue and
     * durationMillis counts package lengths in it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Prefix that abs, links and the download, play, store and LCM addresses put before paths, so
     * the URLs in replies point at baseUrl.
     */
    final String baseUrl;

    private final JSONObject catalogue;
    /**
     * LinkedHashMaps keep the catalogue's order: genre mapiIds, the "genres" collection,
     * suggestions and package offers all follow the order of the JSON arrays.
     */
    private final Map<Long, JSONObject> games = new LinkedHashMap<>();
    private final Map<String, JSONObject> genres = new LinkedHashMap<>();
    private final Map<Long, JSONObject> categories = new LinkedHashMap<>();
    private final Map<Long, JSONObject> collections = new LinkedHashMap<>();
    private final Map<String, JSONObject> packages = new LinkedHashMap<>();
    /**
     * Keyed by the code in upper case (Locale.US), and redeemVoucher upper-cases the entered code
     * the same way, so "summer10" and "SUMMER10" find the same voucher.
     */
    private final Map<String, JSONObject> vouchers = new LinkedHashMap<>();
    private final Map<String, JSONObject> texts = new LinkedHashMap<>();
    private final Map<String, JSONObject> textGroups = new LinkedHashMap<>();

    /** One owned game of a user. */
    private static final class Item {
        /**
         * Wallet id handed to the app: 70000 plus a value of the shared nextId counter.
         */
        long walletId;
        long articleId;
        long purchaseDate;
        /**
         * Downloads left: -1, the default when the catalogue gives none, means unlimited; 0 makes
         * delivery answer 402; each delivery lowers a positive count by one.
         */
        int licences;
    }

    /** One subscription (bought package) of a user. */
    private static final class Sub {
        String purchaseId;
        JSONObject pkg;
        /**
         * End in epoch milliseconds; the subscription is active while the clock is before it, and
         * an immediate cancel or an upgrade sets it to now.
         */
        long expiry;
        /**
         * A cancelled subscription stays active until expiry, but is no longer cancellable and is
         * skipped by upgraded, activeSubOfPackage and webUnsubscribe.
         */
        boolean cancelled;
        /**
         * Credits left; only CONTINGENT packages spend them, creditCost per game, and activeSub
         * passes over a contingent subscription with none left.
         */
        int credits;
    }

    /**
     * A line's state, made on first use by user(msisdn), so any msisdn, even one that never logged
     * in, gets an empty wallet and no subscriptions.
     */
    private static final class User {
        final String msisdn;
        final List<Item> wallet = new ArrayList<>();
        final Map<Long, Integer> ratings = new HashMap<>();
        final List<Sub> subs = new ArrayList<>();
        /**
         * Set by subscribe for a trial package, whether bought or from a voucher; once set,
         * chargePackage refuses trials and optionsFor and packages leave them out.
         */
        boolean trialUsed;

        User(final String msisdn) {
            this.msisdn = msisdn;
        }
    }

    /**
     * Session id to msisdn; bindSession writes it, sessionUser reads it, and logout and
     * expireSessions remove entries.
     */
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * Per session, every refresh token it spent or was given, so logout can revoke all of them at
     * once.
     */
    private final Map<String, Set<String>> sessionRefreshTokens = new HashMap<>();
    /**
     * Only refreshTokenUser reads this set; revoked tokens stay here until reset.
     */
    private final Set<String> revokedRefreshTokens = new HashSet<>();
    /**
     * Issued user token to msisdn; tokenUser resolves tokens through it, and entries are kept
     * until reset.
     */
    private final Map<String, String> userTokens = new HashMap<>();
    /**
     * Client access tokens made by autoLoginCallDetails and webPageCallDetails; autoLogin accepts
     * only these.
     */
    private final Set<String> clientTokens = new HashSet<>();
    private final Map<String, User> users = new HashMap<>();
    /**
     * Pending payments as "msisdn|item", the item being a package id, a game id or an external
     * sku; as a set, two setPaid calls for the same pair still pay for only one charge.
     */
    private final Set<String> paid = new HashSet<>();
    private final Set<String> usedVouchers = new HashSet<>();
    /**
     * Delivery token to game id; tokens stay valid until reset, so a download or play link works
     * any number of times.
     */
    private final Map<String, Long> deliveries = new HashMap<>();
    /**
     * Kind to recorded entries in arrival order, read through received().
     */
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    /**
     * One counter for both newId ids and wallet ids: after wallet id 70004 the next subscription
     * gets "SP-5".
     */
    private long nextId = 1;

    BackendData(final String baseUrl) throws IOException, JSONException {
        this.baseUrl = baseUrl;
        // getJSONArray and getJSONObject throw JSONException for a missing key, so a catalogue
        // without one of these arrays or the "cms" object fails here rather than in a later
        // request.
        catalogue = new JSONObject(new String(readFile("catalogue.json"), StandardCharsets.UTF_8));
        for (JSONObject g : list(catalogue.getJSONArray("games"))) {
            games.put(g.getLong("id"), g);
        }
        for (JSONObject g : list(catalogue.getJSONArray("genres"))) {
            genres.put(g.getString("id"), g);
        }
        for (JSONObject c : list(catalogue.getJSONArray("categories"))) {
            categories.put(c.getLong("id"), c);
        }
        for (JSONObject c : list(catalogue.getJSONObject("cms").getJSONArray("collections"))) {
            collections.put(c.getLong("id"), c);
        }
        for (JSONObject p : list(catalogue.getJSONArray("packages"))) {
            packages.put(p.getString("id"), p);
        }
        for (JSONObject v : list(catalogue.getJSONArray("vouchers"))) {
            vouchers.put(v.getString("code").toUpperCase(Locale.US), v);
        }
        for (JSONObject t : list(catalogue.getJSONArray("textualContent"))) {
            texts.put(t.getString("label"), t);
        }
        for (JSONObject t : list(catalogue.getJSONArray("textualContentGroups"))) {
            textGroups.put(t.getString("label"), t);
        }
    }

    /** Reads a file of the catalogue from the test class path, or from the source tree. */
    static byte[] readFile(final String name) throws IOException {
        // The class path is tried first; a null stream means no such resource and falls through to
        // the source tree, and try-with-resources accepts the null without closing anything.
        try (InputStream in = BackendData.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + name)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        // Throws an IOException when the file is in neither place.
        return Files.readAllBytes(new File(SOURCE_DIR + name).toPath());
    }

    private static List<JSONObject> list(final JSONArray array) throws JSONException {
        final List<JSONObject> result = new ArrayList<>();
        // A null array gives an empty list; an element that is not an object throws JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private String abs(final String path) {
        // Only text starting with "/" is prefixed: "/images/x.png" becomes baseUrl +
        // "/images/x.png", while a full URL or null comes back unchanged.
        return path != null && path.startsWith("/") ? baseUrl + path : path;
    }

    /** The page's links to paths (href="/...") made absolute with the base URL. */
    private String links(final String html) {
        // Only double-quoted href values starting with "/" change; single-quoted ones and src
        // attributes stay relative.
        return html.replace("href=\"/", "href=\"" + baseUrl + "/");
    }

    String currency() {
        // Empty text when the catalogue has no "currency".
        return catalogue.optString("currency");
    }

    private synchronized String newId(final String prefix) {
        // Synchronized because nextId is shared with addToWallet; reset leaves the counter alone,
        // so ids never repeat for the life of this object.
        return prefix + (nextId++);
    }

    // ---------------------------------------------------------------- test hooks and records

    synchronized void setPaid(final String msisdn, final String item) {
        // The item is a package id for subscriptions, the game id as decimal text for single
        // games, or the sku of an external payment.
        paid.add(msisdn + "|" + item);
    }

    /** A paid purchase is used up by the purchase it pays for. */
    private synchronized boolean consumePaid(final String msisdn, final String item) {
        // remove returns true only if the pair was waiting, so one setPaid pays for exactly one
        // charge.
        return paid.remove(msisdn + "|" + item);
    }

    synchronized void expireSessions() {
        // Only the session bindings go: refresh and user tokens stay valid, and
        // sessionRefreshTokens keeps each session's tokens, so a later logout still revokes them.
        sessions.clear();
    }

    synchronized void reset() {
        // Clears all per-user state but keeps the catalogue and the nextId counter, so ids issued
        // after a reset do not repeat earlier ones.
        sessions.clear();
        sessionRefreshTokens.clear();
        revokedRefreshTokens.clear();
        userTokens.clear();
        clientTokens.clear();
        users.clear();
        paid.clear();
        usedVouchers.clear();
        deliveries.clear();
        received.clear();
    }

    /**
     * What the app sent, by kind: "feedback", "bugReport", "push", "campaign", "tracking",
     * "externalPayment", "externalIdentity", and each request by its method and path, numbers as
     * {id}: "GET /api/content/game/{id}". Each entry carries the msisdn of the sender if known.
     */
    public synchronized List<JSONObject> received(final String kind) {
        // A copy, so the caller may keep it while new entries arrive; an unknown kind gives an
        // empty list.
        return new ArrayList<>(received.getOrDefault(kind, Collections.<JSONObject>emptyList()));
    }

    private synchronized void keep(final String kind, final String msisdn, final JSONObject entry) throws JSONException {
        // An unknown sender is stored as JSON null rather than left out, so every entry has the
        // key; receivedAt is the server clock in milliseconds.
        entry.put("msisdn", msisdn == null ? JSONObject.NULL : msisdn);
        entry.put("receivedAt", System.currentTimeMillis());
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    /** Whether the game is in the user's wallet. */
    public synchronized boolean owns(final String msisdn, final long articleId) {
        // The lookup creates a user record for an unknown msisdn as a side effect.
        return owned(user(msisdn), articleId) != null;
    }

    Reply record(final String kind, final String msisdn, final Map<String, List<String>> form, final String... required) throws JSONException {
        final JSONObject entry = new JSONObject();
        // Only the first value of a repeated form field is kept.
        for (Map.Entry<String, List<String>> f : form.entrySet()) {
            entry.put(f.getKey(), f.getValue().get(0));
        }
        for (String name : required) {
            // A field counts as missing when absent or empty; the first missing one is named in
            // the 400 and nothing is recorded.
            if (entry.optString(name).isEmpty()) {
                return Reply.text(400, name + " is required", "text/plain");
            }
        }
        keep(kind, msisdn, entry);
        return Reply.json(new JSONObject());
    }

    synchronized void registerPush(final String msisdn, final String token) throws JSONException {
        keep("push", msisdn, new JSONObject().put("registrationId", token));
    }

    synchronized void setCampaignId(final String msisdn, final String campaignId) throws JSONException {
        keep("campaign", msisdn, new JSONObject().put("campaignId", campaignId));
    }

    /** The request's JSON body, or a 400 answer to the request. */
    private static JSONObject jsonBody(final String body) {
        // A body that is not a JSON object ends the request with the 400 carried by
        // ReplyException, so callers need no check of their own.
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new BackendServer.ReplyException(Reply.text(400, "JSON body required", "text/plain"));
        }
    }

    Reply track(final String body) throws JSONException {
        final JSONObject event = jsonBody(body);
        // Tracking events are checked only for a non-empty eventType and are stored with no
        // sender.
        if (event.optString("eventType").isEmpty()) {
            return Reply.text(400, "eventType is required", "text/plain");
        }
        keep("tracking", null, event);
        return Reply.json(new JSONObject());
    }

    // ---------------------------------------------------------------- sessions and tokens

    synchronized String sessionUser(final String sessionId) {
        // A null id is answered without touching the map.
        return sessionId == null ? null : sessions.get(sessionId);
    }

    private synchronized User user(final String msisdn) {
        // Every lookup of an unknown msisdn creates a User, so callers never get null.
        return users.computeIfAbsent(msisdn, User::new);
    }

    synchronized String newRefreshToken(final String msisdn) {
        // Refresh tokens are not stored: refreshTokenUser accepts any text of the form
        // "RT.<msisdn>.<suffix>" that has not been revoked; the suffix is the first eight
        // characters of a random UUID.
        return "RT." + msisdn + "." + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The msisdn a refresh token was issued for, or null if it is not one or was revoked. */
    synchronized String refreshTokenUser(final String token) {
        if (token == null || !token.startsWith("RT.") || revokedRefreshTokens.contains(token)) {
            return null;
        }
        final int last = token.lastIndexOf('.');
        // The msisdn lies between "RT." and the last dot: "RT.213555000111.ab12cd34" gives
        // "213555000111"; with the last dot at index 3 or below, as in "RT..x", there is no msisdn
        // and null is returned.
        return last > 3 ? token.substring(3, last) : null;
    }

    /** Binds the session to the user, keeping the session id; returns a new refresh token. */
    synchronized String bindSession(final String sessionId, final String msisdn, final String usedRefreshToken) {
        // The session id is kept and bound to the msisdn, replacing any earlier user of that
        // session.
        sessions.put(sessionId, msisdn);
        final String next = newRefreshToken(msisdn);
        // Both the token just spent and the new one are recorded against the session, so logout
        // revokes the whole chain.
        final Set<String> tokens = sessionRefreshTokens.computeIfAbsent(sessionId, k -> new HashSet<>());
        tokens.add(usedRefreshToken);
        tokens.add(next);
        // Creates the user record now, so it exists for the calls that follow login.
        user(msisdn);
        return next;
    }

    /** Ends the session and revokes the refresh tokens it used. */
    synchronized void logout(final String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
            // Revoking is per session: tokens spent in other sessions stay usable.
            final Set<String> tokens = sessionRefreshTokens.remove(sessionId);
            if (tokens != null) {
                revokedRefreshTokens.addAll(tokens);
            }
        }
    }

    synchronized String userToken(final String msisdn) {
        // Unlike refresh tokens, user tokens are stored, and only tokens issued here resolve to a
        // user.
        final String token = "UT." + msisdn + "." + UUID.randomUUID().toString().substring(0, 8);
        userTokens.put(token, msisdn);
        return token;
    }

    /** The msisdn of a user token (as issued, or with a "Bearer " prefix), or null. */
    synchronized String tokenUser(final String token) {
        if (token == null) {
            return null;
        }
        // "Bearer " is seven characters; "Bearer UT.x.y" and "UT.x.y" resolve alike, and
        // surrounding spaces are dropped.
        final String t = token.startsWith("Bearer ") ? token.substring(7).trim() : token.trim();
        return userTokens.get(t);
    }

    JSONObject sessionToken(final String msisdn) throws JSONException {
        // Each call issues a fresh user token valid for one DAY; the uuid is a name-based UUID of
        // the msisdn's UTF-8 bytes, so the same line always gets the same uuid.
        return new JSONObject()
                .put("token", userToken(msisdn))
                .put("expirationDate", System.currentTimeMillis() + DAY)
                .put("msisdn", msisdn)
                .put("trackingId", 1) // the portal tracking id: 1 = ONPORTAL, 2 = OFFPORTAL (AnalyticsTracker.marketingFlavor)
                .put("userIdentityInfo", "MSISDN:" + msisdn)
                .put("uuid", UUID.nameUUIDFromBytes(msisdn.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private synchronized String clientToken() {
        // A random UUID with its dashes removed, so 32 hex digits after "CAT.".
        final String token = "CAT." + UUID.randomUUID().toString().replace("-", "");
        clientTokens.add(token);
        return token;
    }

    JSONObject autoLoginCallDetails() throws JSONException {
        // The same client token fills both fields; autoLogin later checks the clientAccessToken it
        // receives against clientTokens.
        final String token = clientToken();
        return new JSONObject().put("baseURL", baseUrl + "/lcm").put("path", "/autologin")
                .put("clientAccessToken", token).put("accessToken", token);
    }

    JSONObject webPageCallDetails(final String msisdn, final String page) throws JSONException {
        // Unlike autoLoginCallDetails, accessToken here is a fresh user token of the msisdn, not
        // the client token.
        return new JSONObject().put("baseURL", baseUrl + "/lcm").put("path", page)
                .put("clientAccessToken", clientToken()).put("accessToken", userToken(msisdn));
    }

    /** LCM auto-login: the network identifies the user (IMSI header, else the default line). */
    Reply autoLogin(final String clientAccessToken, final String imsi) throws JSONException {
        // Only the client token check needs this lock; userToken and newRefreshToken synchronize
        // themselves.
        synchronized (this) {
            if (!clientTokens.contains(clientAccessToken)) {
                return Reply.json(401, new JSONObject().put("error", "invalid_client"));
            }
        }
        final String digits = imsi == null ? "" : imsi.replaceAll("[^0-9]", "");
        // With nine or more digits the msisdn is "213" plus the last nine: "603-01 234567890"
        // leaves "60301234567890" and gives "213234567890"; fewer digits or no header give the
        // catalogue's defaultMsisdn.
        final String msisdn = digits.length() >= 9 ? "213" + digits.substring(digits.length() - 9) : catalogue.getString("defaultMsisdn");
        return Reply.json(new JSONObject().put("accessToken", userToken(msisdn)).put("tokenType", "Bearer")
                .put("expiresIn", 3600).put("refreshToken", newRefreshToken(msisdn)));
    }

    /** Security API: an external identity becomes a user. */
    Reply authenticateExternal(final String authorization, final String body) throws JSONException {
        // Any non-empty Authorization value is accepted; it is not resolved to a user.
        if (authorization == null || authorization.isEmpty()) {
            return Reply.json(401, new JSONObject().put("error", "Authorization required"));
        }
        final JSONObject identity = jsonBody(body);
        final String type = identity.optString("externalType");
        final String id = identity.optString("externalId");
        if (type.isEmpty() || id.isEmpty()) {
            return Reply.text(400, "externalType and externalId are required", "text/plain");
        }
        // A numeric id, with or without "+", becomes the msisdn without the "+" ("+213555" gives
        // "213555"); any other id gives "ext-<type>-<id>".
        final String msisdn = id.matches("\\+?[0-9]+") ? id.replace("+", "") : "ext-" + type + "-" + id;
        keep("externalIdentity", msisdn, identity);
        return Reply.json(new JSONObject().put("accessToken", userToken(msisdn)).put("refreshToken", newRefreshToken(msisdn)));
    }

    // ---------------------------------------------------------------- catalogue JSON

    private JSONObject image(final String path, final int width, final int height) throws JSONException {
        // templateUrl keeps {width} and {height} for the reader to fill; bestMatchUrl already
        // carries the original size.
        final String url = abs(path);
        return new JSONObject().put("originalWidth", width).put("originalHeight", height)
                .put("templateUrl", url + "?w={width}&h={height}")
                .put("bestMatchUrl", url + "?w=" + width + "&h=" + height);
    }

    private static String iconPath(final long gameId) {
        return "/images/game/" + gameId + "/icon.png";
    }

    private static boolean isOnline(final JSONObject g) throws JSONException {
        // Any contentType other than HTML5_GAME is treated as an installable game with binary
        // details.
        return "HTML5_GAME".equals(g.getString("contentType"));
    }

    private static String paymentMethod(final String pricingModel) {
        // Contingent games are paid in credits, every other model in cash, free games included.
        return "CONTINGENT_SUBSCRIPTION".equals(pricingModel) ? "CREDIT" : "CASH";
    }

    /** Price object (amount as decimal text, currency code and how it is charged). */
    private JSONObject price(final String amount, final String pricingModel, final String method, final String purchaseType,
                             final String originalPrice) throws JSONException {
        final JSONObject p = new JSONObject()
                .put("amount", amount)
                .put("currency", currency())
                .put("paymentMethod", method)
                .put("pricingModel", pricingModel)
                .put("purchaseType", purchaseType);
        // An originalPrice in the catalogue marks the price as an active promotion.
        if (originalPrice != null) {
            p.put("originalPrice", originalPrice);
            p.put("promotion", new JSONObject().put("active", true));
        }
        return p;
    }

    private JSONObject gamePrice(final JSONObject g) throws JSONException {
        final String model = g.getString("pricingModel");
        return price(g.getString("price"), model, paymentMethod(model), g.optString("purchaseBusinessModel"),
                g.has("originalPrice") ? g.getString("originalPrice") : null);
    }

    private JSONObject binaryDetails(final JSONObject g) throws JSONException {
        // Online games get no binary details, so gameJson and walletItemJson leave that key out.
        if (isOnline(g)) {
            return null;
        }
        // fileSize is 0 when the catalogue has no binarySize.
        return new JSONObject().put("packageName", g.getString("packageName")).put("versionCode", g.getInt("versionCode"))
                .put("versionName", g.getString("versionName")).put("fileSize", g.optLong("binarySize"))
                .put("url", baseUrl + "/games/" + g.getLong("id") + "/binary");
    }

    /** Average and count of the seed ratings in the catalogue and the users' ratings. */
    private synchronized double[] score(final long gameId) {
        double sum = 0;
        int count = 0;
        // The game must be in the catalogue; seed ratings count first, then one rating from each
        // user who rated it.
        final JSONArray seed = games.get(gameId).optJSONArray("ratings");
        for (int i = 0; seed != null && i < seed.length(); i++) {
            sum += seed.optInt(i);
            count++;
        }
        for (User u : users.values()) {
            final Integer r = u.ratings.get(gameId);
            if (r != null) {
                sum += r;
                count++;
            }
        }
        // The average is rounded to one decimal: 4, 5 and 5 give 14/3 = 4.666…, times 10 rounds to
        // 47, so 4.7; with no ratings it is 0. The count travels as a double and gameJson casts it
        // back to int.
        return new double[]{count == 0 ? 0 : Math.round(sum / count * 10) / 10.0, count};
    }

    private synchronized int purchases(final long gameId) {
        // Counts wallet items of all users, so every purchase or own() call raises it.
        int n = 0;
        for (User u : users.values()) {
            for (Item it : u.wallet) {
                if (it.articleId == gameId) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A game as store.catalog.Game and cms GameReference read it. */
    private JSONObject gameJson(final JSONObject g, final int screenshotWidth, final int screenshotHeight) throws JSONException {
        final long id = g.getLong("id");
        final double[] score = score(id);
        final JSONArray screenshots = new JSONArray();
        // A width or height of 0 or less falls back to 480×800; gamesJson always passes 0, so
        // listings get the default.
        final int w = screenshotWidth > 0 ? screenshotWidth : 480;
        final int h = screenshotHeight > 0 ? screenshotHeight : 800;
        // Screenshots are numbered from 1 up to the catalogue count; 0 or an absent count gives an
        // empty array.
        for (int i = 1; i <= g.optInt("screenshots"); i++) {
            screenshots.put(image("/images/game/" + id + "/screen" + i + ".png", w, h));
        }
        final JSONArray genreIds = g.getJSONArray("genres");
        // Carries both the CMS keys (collectionItemType, mapiId, caption, thumbnailURL) and the
        // catalogue game keys, so one object serves either reader.
        final JSONObject o = new JSONObject()
                .put("collectionItemType", "GAME")
                .put("mapiId", id)
                .put("caption", g.getString("title"))
                .put("thumbnailURL", abs(iconPath(id)))
                .put("contentType", g.getString("contentType"))
                .put("id", id)
                .put("title", g.getString("title"))
                .put("publisher", g.getString("publisher"))
                .put("publisherName", g.getString("publisher"))
                .put("description", g.getString("description"))
                .put("defaultImageUrl", abs(iconPath(id)))
                .put("releaseDate", g.getLong("releaseDate"))
                .put("grading", g.optString("grading"))
                .put("averageScore", score[0])
                .put("numberOfScores", (int) score[1])
                .put("artworks", new JSONObject().put("screenShots", screenshots)
                        .put("banner", image("/images/game/" + id + "/banner.png", 1024, 500))
                        .put("icon", image(iconPath(id), 512, 512)))
                .put("binarySize", g.optLong("binarySize"))
                .put("price", gamePrice(g))
                .put("isOnlineDelivery", isOnline(g))
                .put("isAvailableForDevice", g.optBoolean("availableForDevice", true))
                .put("genres", genreIds);
        final JSONObject binary = binaryDetails(g);
        if (binary != null) {
            o.put("binaryDetails", binary);
        }
        if (g.has("badges")) {
            o.put("marketingBadges", g.getJSONArray("badges"));
        }
        if (g.has("marketingMessage")) {
            o.put("marketingMessage", g.getJSONObject("marketingMessage"));
        }
        return o;
    }

    private List<JSONObject> gamesJson(final List<JSONObject> list) throws JSONException {
        final List<JSONObject> result = new ArrayList<>();
        for (JSONObject g : list) {
            result.add(gameJson(g, 0, 0));
        }
        return result;
    }

    /** One page of a list: {numberOfAllItems, items}; a limit of 0 or less means all the rest. */
    private static JSONObject page(final List<JSONObject> all, final int offset, final int limit) throws JSONException {
        // An offset past the end gives an empty page while numberOfAllItems stays the whole count:
        // 10 items, offset 8, limit 5 give items 8 and 9; offset 12 gives none.
        final int from = Math.min(offset, all.size());
        final int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        return new JSONObject().put("numberOfAllItems", all.size()).put("items", new JSONArray(all.subList(from, to)));
    }

    private List<JSONObject> gamesOfGenre(final String genreId) throws JSONException {
        final List<JSONObject> result = new ArrayList<>();
        for (JSONObject g : games.values()) {
            if (contains(g.getJSONArray("genres"), genreId)) {
                result.add(g);
            }
        }
        return result;
    }

    private static boolean contains(final JSONArray array, final Object value) {
        for (int i = 0; i < array.length(); i++) {
            // Values are compared as text, so a genre id stored as the number 3 matches "3".
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject genreJson(final JSONObject genre, final int offset, final int limit) throws JSONException {
        final String id = genre.getString("id");
        return new JSONObject()
                .put("collectionItemType", "GENRE")
                .put("mapiId", new ArrayList<>(genres.keySet()).indexOf(id) + 1)
                .put("caption", genre.getString("caption"))
                .put("thumbnailURL", abs("/images/genre/" + id + ".png"))
                .put("genreId", id)
                .put("banner", image("/images/genre/" + id + "-banner.png", 1024, 400))
                .put("description", genre.getString("description"))
                .put("gameDTOList", page(gamesJson(gamesOfGenre(id)), offset, limit));
    }

    /** A teaser (banner, drawer entry, popup) of the CMS. */
    private JSONObject teaserJson(final JSONObject t) throws JSONException {
        final String type = t.getString("contentType");
        // Only a Url teaser's content is made absolute; Game and Category content must be a
        // numeric id, since Long.parseLong reads it for mapiId and the id key below.
        final String content = type.equals("Url") ? abs(t.getString("content")) : t.getString("content");
        // Without an "image" key the picture path comes from the teaser id, e.g.
        // "/images/teaser/12.png".
        final String imagePath = t.optString("image", "/images/teaser/" + t.getLong("id") + ".png");
        final JSONObject o = new JSONObject()
                .put("collectionItemType", "TEASER")
                .put("mapiId", type.equals("Game") || type.equals("Category") ? Long.parseLong(content) : t.getLong("id"))
                .put("id", t.getLong("id"))
                .put("caption", t.getString("title"))
                .put("title", t.getString("title"))
                .put("thumbnailURL", abs(imagePath))
                .put("contentType", type)
                .put("type", type)
                .put("content", content)
                .put("banner", image(imagePath, 1024, 400));
        switch (type) {
            case "Game":
                o.put("gameId", Long.parseLong(content));
                break;
            case "Genre":
                o.put("genreId", content);
                break;
            case "Category":
                o.put("categoryId", Long.parseLong(content));
                break;
            default:
                // Url teasers and any other type land here, with the url key beside content.
                o.put("url", abs(content));
                break;
        }
        if (t.has("campaignId")) {
            o.put("campaignId", t.getString("campaignId"));
        }
        return o;
    }

    /** Items of a CMS collection: listed in the catalogue, or computed from its source. */
    private List<JSONObject> collectionItems(final JSONObject c) throws JSONException {
        final List<JSONObject> items = new ArrayList<>();
        // Listed items win: a collection with an "items" array ignores "source", and an item with
        // none of game, genre or teaser is skipped.
        if (c.has("items")) {
            for (JSONObject item : list(c.getJSONArray("items"))) {
                if (item.has("game")) {
                    items.add(gameJson(games.get(item.getLong("game")), 0, 0));
                } else if (item.has("genre")) {
                    items.add(genreJson(genres.get(item.getString("genre")), 0, 0));
                } else if (item.has("teaser")) {
                    items.add(teaserJson(item.getJSONObject("teaser")));
                }
            }
            return items;
        }
        final String source = c.optString("source");
        if (source.equals("genres")) {
            for (JSONObject genre : genres.values()) {
                items.add(genreJson(genre, 0, 0));
            }
            return items;
        }
        final List<JSONObject> selected = new ArrayList<>();
        for (JSONObject g : games.values()) {
            final String model = g.getString("pricingModel");
            // "free" keeps FREE and FREEMIUM games, "pricingModel:X" keeps games whose model is X
            // ("pricingModel:" is 13 characters, so "pricingModel:FREEMIUM" keeps FREEMIUM), and
            // any other source keeps every game.
            if (source.equals("free") ? (model.equals("FREE") || model.equals("FREEMIUM"))
                    : !source.startsWith("pricingModel:") || model.equals(source.substring("pricingModel:".length()))) {
                selected.add(g);
            }
        }
        final Comparator<JSONObject> order;
        switch (source) {
            case "top":
                // "top" ranks by catalogue downloads plus wallet purchases made here, highest
                // first, so buying a game can move it up.
                order = Comparator.comparingLong((JSONObject g) -> g.optLong("downloads") + purchases(g.optLong("id"))).reversed();
                break;
            case "new":
                order = Comparator.comparingLong((JSONObject g) -> g.optLong("releaseDate")).reversed();
                break;
            case "rated":
                // "rated" puts the highest current average first, user ratings included.
                order = Comparator.comparingDouble((JSONObject g) -> score(g.optLong("id"))[0]).reversed();
                break;
            default:
                // Any other source, including none, sorts by title in String order, so upper-case
                // letters come before lower-case ones.
                order = Comparator.comparing((JSONObject g) -> g.optString("title"));
                break;
        }
        selected.sort(order);
        return gamesJson(selected);
    }

    private JSONObject collectionJson(final JSONObject c, final int offset, final int limit) throws JSONException {
        final List<JSONObject> items = collectionItems(c);
        final JSONObject page = page(items, offset, limit);
        // numberOfItems is the full count, while items holds only the requested page.
        final JSONObject o = new JSONObject()
                .put("id", c.getLong("id"))
                .put("title", c.getString("title"))
                .put("releaseId", c.getLong("releaseId"))
                .put("numberOfItems", items.size())
                .put("items", page.getJSONArray("items"));
        if (c.has("description")) {
            o.put("description", c.getString("description"));
        }
        if (c.has("banner")) {
            o.put("banner", image(c.getString("banner"), 1024, 400));
        }
        return o;
    }

    JSONObject cmsHome() throws JSONException {
        final JSONObject home = catalogue.getJSONObject("cms").getJSONObject("home");
        final JSONObject o = new JSONObject();
        // Each key of cms.home names a collection id; the reply uses the same keys, each with the
        // whole collection (limit 0).
        for (Iterator<String> keys = home.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            o.put(key, collectionJson(collections.get(home.getLong(key)), 0, 0));
        }
        return o;
    }

    long navigationId() throws JSONException {
        return catalogue.getJSONObject("cms").getLong("navigation");
    }

    Reply cmsCollection(final long id, final int offset, final int limit) throws JSONException {
        final JSONObject c = collections.get(id);
        return c == null ? Reply.status(404) : Reply.json(collectionJson(c, offset, limit));
    }

    Reply category(final long id, final boolean inclGames, final int offset, final int limit) throws JSONException {
        final JSONObject c = categories.get(id);
        if (c == null) {
            return Reply.status(404);
        }
        final JSONObject o = new JSONObject()
                .put("id", id)
                .put("caption", c.getString("caption"))
                .put("description", c.getString("description"))
                .put("banner", image("/images/category/" + id + ".png", 1024, 400));
        // Games are listed only on request, in the category's own order and paged like other
        // lists.
        if (inclGames) {
            final List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < c.getJSONArray("games").length(); i++) {
                list.add(games.get(c.getJSONArray("games").getLong(i)));
            }
            o.put("gameDTOList", page(gamesJson(list), offset, limit));
        }
        return Reply.json(o);
    }

    Reply genre(final String id, final int offset, final int limit) throws JSONException {
        final JSONObject genre = genres.get(id);
        return genre == null ? Reply.status(404) : Reply.json(genreJson(genre, offset, limit));
    }

    Reply gameDetails(final long id, final boolean artworks, final int width, final int height) throws JSONException {
        final JSONObject g = games.get(id);
        if (g == null) {
            return Reply.status(404);
        }
        // The requested width and height size the screenshot entries only.
        final JSONObject o = gameJson(g, width, height);
        if (!artworks) {
            // Without artworks the screenshots, banner and icon are dropped; all other keys stay.
            o.remove("artworks");
        }
        return Reply.json(o);
    }

    /** Listed recommendations, else the games sharing most genres with it, best rated first. */
    Reply recommended(final long id, final int offset, final int limit) throws JSONException {
        final JSONObject game = games.get(id);
        if (game == null) {
            return Reply.status(404);
        }
        final List<JSONObject> result = new ArrayList<>();
        // The catalogue must have a "recommendations" object; a list under the game's id as text
        // is used as given, in its order.
        final JSONArray listed = catalogue.getJSONObject("recommendations").optJSONArray(String.valueOf(id));
        if (listed != null) {
            for (int i = 0; i < listed.length(); i++) {
                result.add(games.get(listed.getLong(i)));
            }
        } else {
            final Map<JSONObject, Integer> shared = new HashMap<>();
            for (JSONObject g : games.values()) {
                int n = 0;
                // For each game, n counts how many of this game's genres it shares.
                for (int i = 0; i < game.getJSONArray("genres").length(); i++) {
                    n += contains(g.getJSONArray("genres"), game.getJSONArray("genres").get(i)) ? 1 : 0;
                }
                // Games sharing no genre, and the game itself, are left out.
                if (n > 0 && g.getLong("id") != id) {
                    shared.put(g, n);
                    result.add(g);
                }
            }
            // reversed() turns the whole chain round, so both keys run highest first: a game
            // sharing two genres with score 3.0 comes before one sharing one genre with 4.8.
            result.sort(Comparator.comparingInt((JSONObject g) -> shared.get(g))
                    .thenComparingDouble(g -> score(g.optLong("id"))[0]).reversed());
        }
        return Reply.json(page(gamesJson(result), offset, limit));
    }

    Reply developer(final String name, final List<String> excluded, final int offset, final int limit) throws JSONException {
        final List<JSONObject> result = new ArrayList<>();
        boolean known = false;
        for (JSONObject g : games.values()) {
            // Publisher names match regardless of case.
            if (g.getString("publisher").equalsIgnoreCase(name)) {
                known = true;
                if (!excluded.contains(String.valueOf(g.getLong("id")))) {
                    result.add(g);
                }
            }
        }
        // 404 only for an unknown publisher; a known one whose games are all excluded gets an
        // empty page.
        if (!known) {
            return Reply.status(404);
        }
        // Newest release first, and the page carries the name as it was asked for.
        result.sort(Comparator.comparingLong((JSONObject g) -> g.optLong("releaseDate")).reversed());
        return Reply.json(page(gamesJson(result), offset, limit).put("name", name));
    }

    /** Every word of the phrase must occur in the title, publisher, description or a genre. */
    Reply search(final String phrase, final int offset, final int limit) throws JSONException {
        final String[] words = phrase == null ? new String[0] : phrase.toLowerCase(Locale.ROOT).trim().split("\\s+");
        final List<JSONObject> hits = new ArrayList<>();
        final Map<JSONObject, Integer> rank = new HashMap<>();
        for (JSONObject g : games.values()) {
            final String title = g.getString("title").toLowerCase(Locale.ROOT);
            final StringBuilder text = new StringBuilder(title).append(' ').append(g.getString("publisher")).append(' ')
                    .append(g.getString("description"));
            for (int i = 0; i < g.getJSONArray("genres").length(); i++) {
                final JSONObject genre = genres.get(g.getJSONArray("genres").getString(i));
                text.append(' ').append(genre == null ? "" : genre.getString("caption"));
            }
            final String all = text.toString().toLowerCase(Locale.ROOT);
            int points = 0;
            // A null or blank phrase gives no words or one empty word, so nothing matches and the
            // page is empty.
            boolean match = words.length > 0 && !words[0].isEmpty();
            for (String w : words) {
                // Matching is by substring, so "war" also matches "warrior".
                if (!all.contains(w)) {
                    match = false;
                    break;
                }
                // A word found in the title scores 2, elsewhere 1: "space war" against "Space
                // Raiders" with "war" in its description scores 2 + 1 = 3.
                points += title.contains(w) ? 2 : 1;
            }
            if (match) {
                hits.add(g);
                rank.put(g, points);
            }
        }
        // Most points first; equal points are ordered by title.
        hits.sort(Comparator.comparingInt((JSONObject g) -> rank.get(g)).reversed().thenComparing(g -> g.optString("title")));
        return Reply.json(page(gamesJson(hits), offset, limit));
    }

    /** Games with a title word starting with the prefix. */
    Reply suggestions(final String prefix, final int limit) throws JSONException {
        final String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT).trim();
        final JSONArray result = new JSONArray();
        for (JSONObject g : games.values()) {
            // An empty prefix stops at once, and a limit above 0 is checked before each game, so
            // at most limit titles come back, in catalogue order.
            if (p.isEmpty() || (limit > 0 && result.length() >= limit)) {
                break;
            }
            final String title = g.getString("title").toLowerCase(Locale.ROOT);
            // The prefix must start the title or follow a space: "ra" matches "Space Raiders" but
            // not "Aura".
            if (title.startsWith(p) || title.contains(" " + p)) {
                result.put(new JSONObject().put("id", g.getLong("id")).put("title", g.getString("title"))
                        .put("contentType", g.getString("contentType")).put("publisher", g.getString("publisher")));
            }
        }
        // No hits, an empty prefix included, give 204.
        return result.length() == 0 ? Reply.status(204) : Reply.json(result);
    }

    private static JSONObject contentBlock(final JSONObject t) throws JSONException {
        return new JSONObject().put("contentLabel", t.getString("label")).put("locale", t.getString("locale"))
                .put("mimeType", t.getString("mimeType")).put("headline", t.getString("headline")).put("content", t.getString("content"));
    }

    Reply textualContent(final String label) throws JSONException {
        final JSONObject t = texts.get(label);
        return t == null ? Reply.status(404) : Reply.json(contentBlock(t));
    }

    Reply textualContentGroup(final String label) throws JSONException {
        final JSONObject group = textGroups.get(label);
        if (group == null) {
            return Reply.status(404);
        }
        final JSONArray content = new JSONArray();
        for (int i = 0; i < group.getJSONArray("content").length(); i++) {
            // Each label the group lists must also be in textualContent.
            content.put(contentBlock(texts.get(group.getJSONArray("content").getString(i))));
        }
        return Reply.json(new JSONObject().put("groupLabel", label).put("content", content));
    }

    JSONObject shopConfig() throws JSONException {
        return catalogue.getJSONObject("shopConfig");
    }

    Reply appUpdate(final int currentVersion, final int osVersion) throws JSONException {
        final JSONObject app = catalogue.getJSONObject("storeApp");
        // 204 means no update: the catalogue version is not above the installed one, or the OS
        // level is known (above 0) and below minOSVersion. Installed 41, catalogue 42 and OS 0
        // give an offer.
        if (app.getInt("versionCode") <= currentVersion || (osVersion > 0 && osVersion < app.optInt("minOSVersion"))) {
            return Reply.status(204);
        }
        return Reply.json(new JSONObject()
                .put("identifier", app.getString("identifier")).put("name", app.getString("name"))
                .put("versionCode", app.getInt("versionCode")).put("versionName", app.getString("versionName"))
                .put("minOSVersion", app.getInt("minOSVersion")).put("activated", true)
                .put("autoUpdate", app.getBoolean("autoUpdate")).put("forceUpdate", app.getBoolean("forceUpdate"))
                .put("urlType", app.getString("urlType"))
                .put("url", baseUrl + "/store/" + new File(app.getString("apk")).getName()));
    }

    Reply storeApk(final String name) throws IOException, JSONException {
        final String apk = catalogue.getJSONObject("storeApp").getString("apk");
        // Only the file name of the catalogue's apk is served, read from the path the catalogue
        // gives; any other name gets 404.
        return new File(apk).getName().equals(name)
                ? new Reply(200, readFile(apk), "application/vnd.android.package-archive") : Reply.status(404);
    }

    Reply webPage(final String name) throws JSONException {
        final String page = catalogue.getJSONObject("pages").optString(name, null);
        // The catalogue must have a "pages" object; an unknown page name gets 404.
        return page == null ? Reply.status(404) : Reply.html(name, page);
    }

    /** A solid PNG in a colour of its own for every image path; size from w/h or the name. */
    Reply picture(final String path, final int w, final int h) throws IOException, JSONException {
        // Paths naming a banner, teaser, category or cms image default to 1024×400, others to
        // 256×256; asked sizes are capped at 2048.
        final boolean wide = path.contains("banner") || path.contains("teaser") || path.contains("category") || path.contains("cms");
        final int width = Math.min(2048, w > 0 ? w : wide ? 1024 : 256);
        final int height = Math.min(2048, h > 0 ? h : wide ? 400 : 256);
        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        // The hue is the path's hash, lower 16 bits over 65535, so one path always gets the same
        // colour.
        final Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.darker());
        // The lower quarter is darker: for height 400 the band starts at 300 and is 100 high, and
        // height - height * 3 / 4 keeps it reaching the bottom for odd heights.
        g.fillRect(0, height * 3 / 4, width, height - height * 3 / 4);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, out.toByteArray(), "image/png");
    }

    // ---------------------------------------------------------------- wallet

    private JSONObject walletItemJson(final Item it) throws JSONException {
        // The article must still be in the catalogue.
        final JSONObject g = games.get(it.articleId);
        final JSONObject o = new JSONObject()
                .put("walletItemType", g.getString("contentType"))
                .put("id", it.walletId)
                .put("articleId", it.articleId)
                .put("articleTitle", g.getString("title"))
                .put("publisher", g.getString("publisher"))
                .put("thumbnailURL", abs(iconPath(it.articleId)))
                .put("purchaseDate", it.purchaseDate)
                .put("purchaseBusinessModel", g.optString("purchaseBusinessModel"))
                .put("purchaseBusinessModelCategory", g.getString("pricingModel"))
                .put("remainingLicenses", it.licences)
                .put("releaseDate", g.getLong("releaseDate"))
                .put("isAvailable", true)
                .put("isAvailableForDevice", g.optBoolean("availableForDevice", true))
                .put("price", gamePrice(g))
                .put("isOnlineDelivery", isOnline(g));
        final JSONObject binary = binaryDetails(g);
        if (binary != null) {
            o.put("binaryDetails", binary);
        }
        return o;
    }

    private Item owned(final User u, final long articleId) {
        // The first matching item; own() can put a game in the wallet more than once, purchase
        // cannot, as it answers 220 for an owned game.
        for (Item it : u.wallet) {
            if (it.articleId == articleId) {
                return it;
            }
        }
        return null;
    }

    synchronized JSONObject wallet(final String msisdn, final int offset, final int limit) throws JSONException {
        final List<Item> items = new ArrayList<>(user(msisdn).wallet);
        // Newest purchase first; reversed() applies to both keys, so items bought in the same
        // millisecond show the higher wallet id first.
        items.sort(Comparator.comparingLong((Item it) -> it.purchaseDate).thenComparingLong(it -> it.walletId).reversed());
        final List<JSONObject> json = new ArrayList<>();
        for (Item it : items) {
            json.add(walletItemJson(it));
        }
        return page(json, offset, limit);
    }

    private synchronized Item addToWallet(final User u, final JSONObject g) throws JSONException {
        final Item it = new Item();
        it.walletId = 70000 + nextId++;
        it.articleId = g.getLong("id");
        it.purchaseDate = System.currentTimeMillis();
        // -1 when the catalogue sets no licences, which delivery treats as unlimited.
        it.licences = g.optInt("licences", -1);
        u.wallet.add(it);
        return it;
    }

    /** Test hook: the user owns the game, as after a purchase made earlier. */
    synchronized void own(final String msisdn, final long articleId) throws JSONException {
        // articleId must be in the catalogue.
        addToWallet(user(msisdn), games.get(articleId));
    }

    /** Installed store games with a newer version in the catalogue. */
    synchronized Reply gameUpdates(final String msisdn, final JSONArray installed) throws JSONException {
        final JSONArray result = new JSONArray();
        // Each installed entry is compared with every wallet item, so a game held twice is listed
        // twice.
        for (JSONObject app : list(installed)) {
            for (Item it : user(msisdn).wallet) {
                final JSONObject g = games.get(it.articleId);
                // The isOnline test comes first, so packageName is read only for installable
                // games.
                if (!isOnline(g) && g.getString("packageName").equals(app.optString("appId"))
                        && g.getInt("versionCode") > app.optInt("versionCode")) {
                    result.put(walletItemJson(it));
                }
            }
        }
        return result.length() == 0 ? Reply.status(204) : Reply.json(result);
    }

    synchronized Reply userRating(final String msisdn, final long articleId) throws JSONException {
        final User u = user(msisdn);
        if (owned(u, articleId) == null) {
            return Reply.status(404);
        }
        final Integer rating = u.ratings.get(articleId);
        // The rating goes back as bare text, e.g. "4", with a JSON content type; 404 if the game
        // is not owned, 204 if owned but unrated.
        return rating == null ? Reply.status(204) : Reply.text(200, String.valueOf(rating), "application/json");
    }

    synchronized Reply rate(final String msisdn, final String articleId, final String score) throws JSONException {
        final int value;
        final long id;
        try {
            id = Long.parseLong(articleId);
            value = Integer.parseInt(score);
        } catch (NumberFormatException | NullPointerException e) {
            return Reply.text(400, "articleId and score are required", "text/plain");
        }
        if (value < 1 || value > 5) {
            return Reply.text(400, "score must be 1 to 5", "text/plain");
        }
        final User u = user(msisdn);
        // Only owners may rate; a new rating replaces the old one and counts in score from the
        // next request.
        if (owned(u, id) == null) {
            return Reply.status(404);
        }
        u.ratings.put(id, value);
        return Reply.status(204);
    }

    // ---------------------------------------------------------------- subscriptions

    private static boolean isActive(final Sub s) {
        // A subscription whose expiry equals the current millisecond is already inactive, so
        // setting expiry to now ends it.
        return System.currentTimeMillis() < s.expiry;
    }

    private Sub activeSub(final User u, final String typeCategory) throws JSONException {
        for (Sub s : u.subs) {
            // A cancelled subscription still serves here until it expires, and a contingent one
            // only while its credits are above 0.
            if (isActive(s) && s.pkg.getString("typeCategory").equals(typeCategory) && (!typeCategory.equals("CONTINGENT") || s.credits > 0)) {
                return s;
            }
        }
        return null;
    }

    /** The user's active subscription whose package names this package among its upgrades, or null. */
    private Sub upgraded(final User u, final JSONObject pkg) throws JSONException {
        for (Sub s : u.subs) {
            // "upgrade" lists package ids separated by single spaces; an absent key gives [""],
            // which names no package.
            if (isActive(s) && !s.cancelled && Arrays.asList(s.pkg.optString("upgrade").split(" ")).contains(pkg.getString("id"))) {
                return s;
            }
        }
        return null;
    }

    private Sub activeSubOfPackage(final User u, final String packageId) throws JSONException {
        for (Sub s : u.subs) {
            if (isActive(s) && !s.cancelled && s.pkg.getString("id").equals(packageId)) {
                return s;
            }
        }
        return null;
    }

    private static long durationMillis(final JSONObject pkg) {
        final int n = pkg.optInt("durationValue");
        switch (pkg.optString("durationUnit")) {
            case "WEEK":
                // n * 7 is int arithmetic widened by DAY: 2 WEEK gives 14 days. A month is always
                // 30 days, a year 365, and any other unit, DAY included, counts days.
                return n * 7 * DAY;
            case "MONTH":
                return n * 30 * DAY;
            case "YEAR":
                return n * 365 * DAY;
            default:
                return n * DAY;
        }
    }

    private synchronized Sub subscribe(final User u, final JSONObject pkg) throws JSONException {
        final Sub s = new Sub();
        s.purchaseId = newId("SP-");
        s.pkg = pkg;
        // Expiry counts from now, not from the end of any earlier subscription.
        s.expiry = System.currentTimeMillis() + durationMillis(pkg);
        s.credits = pkg.optInt("credits");
        // A trial received from a voucher marks the line as well.
        if (pkg.optBoolean("trial")) {
            u.trialUsed = true;
        }
        u.subs.add(s);
        return s;
    }

    private JSONObject packagePrice(final JSONObject pkg) throws JSONException {
        return price(pkg.getString("price"), pkg.getString("pricingModel"), "CASH", "SUBSCRIPTION", null);
    }

    private JSONObject subscriptionJson(final Sub s) throws JSONException {
        final JSONObject pkg = s.pkg;
        final JSONArray attributes = pkg.optJSONArray("attributes") == null ? new JSONArray() : pkg.getJSONArray("attributes");
        // id and subscriptionTypeId both hold the package id; purchaseId is the "SP-" id that
        // cancel takes.
        return new JSONObject()
                .put("id", pkg.getString("id"))
                .put("subscriptionTypeId", pkg.getString("id"))
                .put("purchaseId", s.purchaseId)
                .put("active", isActive(s))
                .put("cancellable", !s.cancelled && isActive(s))
                .put("cancelled", s.cancelled)
                .put("expiryDate", s.expiry)
                .put("packageName", pkg.getString("name"))
                .put("description", pkg.getString("description"))
                .put("remainingCredit", s.credits)
                .put("duration", pkg.getInt("durationValue"))
                .put("durationUnit", pkg.getString("durationUnit"))
                .put("durationLabel", pkg.getString("durationLabel"))
                .put("typeCategory", pkg.getString("typeCategory"))
                .put("price", packagePrice(pkg))
                .put("isTrialSubscription", pkg.optBoolean("trial"))
                .put("purchaseFlowType", pkg.getString("purchaseFlowType"))
                .put("attributes", attributes)
                .put("packageAttributes", attributes);
    }

    synchronized JSONObject subscriptionInfo(final String msisdn, final boolean inclSubscriptions) throws JSONException {
        final User u = user(msisdn);
        int credits = 0;
        for (Sub s : u.subs) {
            // Sums the credits of every active contingent subscription, cancelled ones included,
            // since they stay usable until expiry.
            credits += isActive(s) && s.pkg.getString("typeCategory").equals("CONTINGENT") ? s.credits : 0;
        }
        final JSONObject o = new JSONObject()
                .put("isShareEnabled", true)
                .put("isTutorialEnabled", catalogue.getJSONObject("shopConfig").getJSONObject("tutorialConfig").optBoolean("isTutorialEnabled"))
                .put("remainingCredits", credits)
                .put("hasGamesClubSubscription", activeSub(u, "UNLIMITED") != null)
                .put("hasSingleCategoryModeSubscription", false)
                .put("singleCategoryModeCategoryId", 0);
        if (inclSubscriptions) {
            final JSONArray subs = new JSONArray();
            for (Sub s : u.subs) {
                subs.put(subscriptionJson(s));
            }
            o.put("subscriptions", subs);
        }
        return o;
    }

    synchronized Reply subscriptions(final String msisdn, final boolean activeOnly) throws JSONException {
        final JSONArray subs = new JSONArray();
        for (Sub s : user(msisdn).subs) {
            if (!activeOnly || isActive(s)) {
                subs.put(subscriptionJson(s));
            }
        }
        return subs.length() == 0 ? Reply.status(204) : Reply.json(subs);
    }

    JSONObject packageById(final String id) throws JSONException {
        return id == null ? null : packages.get(id);
    }

    /**
     * A package's payment option. Its id is the subscription type id: the app asks for the upsell
     * dialog by upsellPaymentOptionId and matches the teaser's option id against subscription ids.
     */
    private JSONObject packageOption(final JSONObject pkg) throws JSONException {
        final JSONObject o = new JSONObject()
                .put("purchaseFlowType", pkg.getString("purchaseFlowType"))
                .put("purchaseType", "PURCHASE")
                .put("id", pkg.getString("id"))
                .put("purchaseId", pkg.getString("id"))
                .put("packageId", pkg.getString("id"))
                .put("subscriptionTypeId", pkg.getString("id"))
                .put("name", pkg.getString("name"))
                .put("description", pkg.getString("description"))
                .put("initialCredit", pkg.optInt("credits"))
                .put("remainingCredit", pkg.optInt("credits"))
                .put("amount", pkg.optInt("credits"))
                .put("price", packagePrice(pkg))
                .put("durationValue", pkg.getInt("durationValue"))
                .put("durationUnit", pkg.getString("durationUnit"))
                .put("packetImg", abs(pkg.optString("image")))
                .put("isTrialSubscription", pkg.optBoolean("trial"))
                .put("typeCategory", pkg.getString("typeCategory"));
        if (pkg.has("upsell")) {
            o.put("upsellPaymentOptionId", pkg.getString("upsell"));
        }
        return o;
    }

    private JSONObject articleOption(final JSONObject g) throws JSONException {
        // The empty packageId is how purchase tells a single game from a package: it then charges
        // the game id.
        return new JSONObject()
                .put("purchaseFlowType", "OE_NATIVE")
                .put("purchaseType", "PURCHASE")
                .put("id", "ART-" + g.getLong("id"))
                .put("purchaseId", String.valueOf(g.getLong("id")))
                .put("packageId", "")
                .put("name", g.getString("title"))
                .put("description", g.getString("description"))
                .put("initialCredit", 0)
                .put("remainingCredit", 0)
                .put("amount", 0)
                .put("price", gamePrice(g))
                .put("durationValue", 0)
                .put("packetImg", abs(iconPath(g.getLong("id"))))
                .put("isTrialSubscription", false);
    }

    private JSONObject usageOption(final JSONObject g, final Sub s) throws JSONException {
        // Only contingent subscriptions cost credits, creditCost of the game; an unlimited one
        // costs 0.
        final int cost = s.pkg.getString("typeCategory").equals("CONTINGENT") ? creditCost(g) : 0;
        return new JSONObject()
                .put("purchaseFlowType", "OE_NATIVE")
                .put("purchaseType", "USAGE")
                .put("id", "USE-" + g.getLong("id"))
                .put("purchaseId", s.purchaseId)
                .put("packageId", s.pkg.getString("id"))
                .put("subscriptionTypeId", s.pkg.getString("id"))
                .put("name", s.pkg.getString("name"))
                .put("description", "Take " + g.getString("title") + " with your " + s.pkg.getString("name") + ".")
                .put("initialCredit", s.pkg.optInt("credits"))
                .put("remainingCredit", s.credits)
                .put("amount", cost)
                .put("price", price(String.valueOf(cost), g.getString("pricingModel"), "CREDIT", g.optString("purchaseBusinessModel"), null))
                .put("durationValue", s.pkg.getInt("durationValue"))
                .put("durationUnit", s.pkg.getString("durationUnit"))
                .put("packetImg", abs(s.pkg.optString("image")))
                .put("isTrialSubscription", s.pkg.optBoolean("trial"))
                .put("expiryDate", String.valueOf(s.expiry))
                .put("typeCategory", s.pkg.getString("typeCategory"));
    }

    /** Ways the user can get the game now. */
    private List<JSONObject> optionsFor(final User u, final JSONObject g) throws JSONException {
        final List<JSONObject> options = new ArrayList<>();
        final String model = g.getString("pricingModel");
        // Models other than ALL_YOU_CAN_EAT and CONTINGENT_SUBSCRIPTION, FREE included, are bought
        // as the game alone.
        final String typeCategory = model.equals("ALL_YOU_CAN_EAT") ? "UNLIMITED" : model.equals("CONTINGENT_SUBSCRIPTION") ? "CONTINGENT" : null;
        if (typeCategory == null) {
            options.add(articleOption(g));
            return options;
        }
        // A subscription that can pay makes using it the only option; a contingent one with no
        // credits left does not count, so packages are offered again.
        final Sub sub = activeSub(u, typeCategory);
        if (sub != null) {
            options.add(usageOption(g, sub));
            return options;
        }
        for (JSONObject pkg : packages.values()) {
            // Trial packages are offered only until the line has used a trial; a package that a
            // held, uncancelled subscription lists as an upgrade is offered with purchaseType
            // UPGRADE.
            if (pkg.getString("typeCategory").equals(typeCategory) && (!pkg.optBoolean("trial") || !u.trialUsed)) {
                options.add(upgraded(u, pkg) == null ? packageOption(pkg) : packageOption(pkg).put("purchaseType", "UPGRADE"));
            }
        }
        return options;
    }

    synchronized Reply paymentOptions(final String msisdn, final long articleId, final boolean v2) throws JSONException {
        final JSONObject g = games.get(articleId);
        if (g == null) {
            return Reply.status(404);
        }
        final User u = user(msisdn);
        final Item it = owned(u, articleId);
        if (it != null) {
            // An owned game answers 220 with its wallet item instead of options.
            return Reply.json(220, new JSONArray().put(walletItemJson(it)));
        }
        final List<JSONObject> options = optionsFor(u, g);
        // Empty only when no package of the needed category is left to offer, for instance when
        // the only one is an already used trial.
        if (options.isEmpty()) {
            return Reply.status(204);
        }
        if (!v2) {
            return Reply.json(new JSONArray(options));
        }
        // The v2 reply wraps the options with isUnlimitedRepurchase, true only for FREE games, and
        // a legal text naming the currency.
        return Reply.json(new JSONObject().put("paymentOptions", new JSONArray(options))
                .put("isUnlimitedRepurchase", g.getString("pricingModel").equals("FREE"))
                .put("legalText", "Prices in " + currency() + " include tax and are charged to your phone bill."));
    }

    /** Charges a package: free ones (trials) need no payment, others a test's setPaid. */
    private String chargePackage(final User u, final JSONObject pkg) throws JSONException {
        if (pkg.optBoolean("trial") && u.trialUsed) {
            return "The free trial has already been used on this line.";
        }
        // The package is charged under its id, so setPaid(msisdn, packageId) pays for it.
        return charge(u.msisdn, pkg.getString("id"), pkg.getString("price"));
    }

    /** Charges an item at its price: free needs no payment, else a test's setPaid; the refusal or null. */
    private String charge(final String msisdn, final String item, final String price) throws JSONException {
        // A price above zero needs a waiting setPaid, which this charge uses up; "0.00" has signum
        // 0 and passes free. A price that is not a decimal number throws NumberFormatException.
        if (new java.math.BigDecimal(price).signum() > 0 && !consumePaid(msisdn, item)) {
            return "The operator's billing did not confirm the payment of " + price + " " + currency() + ".";
        }
        return null;
    }

    /** Credits a contingent subscription pays for a game: its price in whole units, at least one. */
    private static int creditCost(final JSONObject g) throws JSONException {
        // The whole-unit part of the price, at least 1: "2.99" costs 2 credits, "0.50" costs 1.
        return Math.max(1, new java.math.BigDecimal(g.getString("price")).intValue());
    }

    synchronized Reply purchase(final String msisdn, final long articleId, final String optionId, final boolean v2) throws JSONException {
        final JSONObject g = games.get(articleId);
        if (g == null) {
            return Reply.error(404, "This game does not exist.");
        }
        final User u = user(msisdn);
        final Item owned = owned(u, articleId);
        if (owned != null) {
            final JSONArray items = new JSONArray().put(walletItemJson(owned));
            return v2 ? Reply.json(220, new JSONObject().put("walletItems", items).put("errorConsumerDescription", ""))
                    : Reply.json(220, items);
        }
        JSONObject option = null;
        for (JSONObject o : optionsFor(u, g)) {
            // A package the user now holds (e.g. bought on the operator's page) is the use of it.
            if (o.getString("id").equals(optionId) || (o.getString("purchaseType").equals("USAGE") && o.getString("packageId").equals(optionId))) {
                option = o;
            }
        }
        if (option == null) {
            return Reply.error(420, "This payment option is not offered for " + g.getString("title") + ".");
        }
        Sub sub = null;
        if (option.getString("purchaseType").equals("USAGE")) {
            // The subscription optionsFor chose is found again; this method's lock keeps it
            // unchanged in between.
            sub = activeSub(u, option.getString("typeCategory"));
        } else if (!option.getString("packageId").isEmpty()) {
            final JSONObject pkg = packages.get(option.getString("packageId"));
            // Charging comes before any change, so a refused payment leaves the old subscription
            // and the wallet as they were.
            final String refusal = chargePackage(u, pkg);
            if (refusal != null) {
                return Reply.error(430, refusal);
            }
            // An upgrade ends the subscription it replaces.
            final Sub replaced = upgraded(u, pkg);
            // The replaced subscription ends now, while the new one gets its full duration from
            // now.
            if (replaced != null) {
                replaced.expiry = System.currentTimeMillis();
            }
            sub = subscribe(u, pkg);
        } else {
            // A single game is charged under its id as decimal text: setPaid(msisdn, "42") pays
            // for game 42.
            final String refusal = charge(msisdn, String.valueOf(articleId), g.getString("price"));
            if (refusal != null) {
                return Reply.error(430, refusal);
            }
        }
        if (sub != null && sub.pkg.getString("typeCategory").equals("CONTINGENT")) {
            // Credits come off a just-bought contingent package too: 10 credits and a game priced
            // "3.00" leave 7.
            sub.credits -= creditCost(g);
        }
        // The game joins the wallet even when, for a walletLater game, the reply lists no wallet
        // items.
        final Item item = addToWallet(u, g);
        // A game that joins the wallet later is confirmed without wallet items.
        final JSONArray items = g.optBoolean("walletLater") ? new JSONArray() : new JSONArray().put(walletItemJson(item));
        if (!v2) {
            return Reply.json(new JSONObject().put("relatedWalletItems", items));
        }
        final JSONObject result = new JSONObject().put("walletItems", items).put("errorConsumerDescription", "");
        if (sub != null) {
            // The package id must be numeric text here, as it is sent as an int.
            result.put("subscriptionId", Integer.parseInt(sub.pkg.getString("id"))).put("subscription", subscriptionJson(sub));
        }
        return Reply.json(result);
    }

    synchronized Reply buySubscription(final String msisdn, final String packageId, final boolean withResult) throws JSONException {
        final JSONObject pkg = packages.get(packageId);
        if (pkg == null) {
            return Reply.error(404, "This subscription does not exist.");
        }
        final User u = user(msisdn);
        if (activeSubOfPackage(u, packageId) != null) {
            // Holding the package, active and not cancelled, answers 220 with an error text; a
            // cancelled one can be bought again.
            return Reply.error(220, "You already have " + pkg.getString("name") + ".");
        }
        final String refusal = chargePackage(u, pkg);
        if (refusal != null) {
            return Reply.error(430, refusal);
        }
        final Sub s = subscribe(u, pkg);
        return withResult ? Reply.json(new JSONObject().put("subscriptionId", Integer.parseInt(packageId)).put("subscription", subscriptionJson(s)))
                : Reply.status(204);
    }

    synchronized Reply cancel(final String msisdn, final String purchaseId, final boolean immediately) throws JSONException {
        // Any subscription of the user matches by purchaseId, expired ones too.
        for (Sub s : user(msisdn).subs) {
            if (s.purchaseId.equals(purchaseId)) {
                s.cancelled = true;
                if (immediately) {
                    // An immediate cancel ends it now unless it already ended earlier; otherwise
                    // it runs to its expiry.
                    s.expiry = Math.min(s.expiry, System.currentTimeMillis());
                }
                return Reply.status(204);
            }
        }
        return Reply.status(404);
    }

    synchronized Reply packages(final String msisdn, final boolean includeTrial) throws JSONException {
        // Without an msisdn no user record is made, and trial packages are listed whenever
        // includeTrial is set.
        final User u = msisdn == null ? null : user(msisdn);
        final JSONArray result = new JSONArray();
        for (JSONObject pkg : packages.values()) {
            if (!pkg.optBoolean("trial") || (includeTrial && (u == null || !u.trialUsed))) {
                result.put(packageOption(pkg));
            }
        }
        return result.length() == 0 ? Reply.status(204) : Reply.json(result);
    }

    /** The operator's subscribe page: null on success, else the error code it reports. */
    synchronized String webSubscribe(final String msisdn, final String typeId) throws JSONException {
        // The same checks in the same order as buySubscription, reported as codes instead of
        // replies.
        final JSONObject pkg = packageById(typeId);
        if (pkg == null) {
            return "SUBSCRIPTION_TYPE_NOT_FOUND";
        }
        final User u = user(msisdn);
        if (activeSubOfPackage(u, typeId) != null) {
            return "SUBSCRIPTION_ALREADY_SUBSCRIBED";
        }
        if (chargePackage(u, pkg) != null) {
            return "PAYMENT_NOT_CAPTURED";
        }
        subscribe(u, pkg);
        return null;
    }

    /** The operator's unsubscribe page: null on success, else the error code it reports. */
    synchronized String webUnsubscribe(final String msisdn, final String typeId) throws JSONException {
        for (Sub s : user(msisdn).subs) {
            // Cancels only the first active, uncancelled subscription of typeId, or of any type
            // when typeId is null; it keeps running until expiry.
            if (isActive(s) && !s.cancelled && (typeId == null || s.pkg.getString("id").equals(typeId))) {
                s.cancelled = true;
                return null;
            }
        }
        return "NOT_SUBSCRIBED";
    }

    /** The subscription teaser, for users who hold no subscription; a subscriber gets none (404). */
    synchronized Reply teaserPopup(final String msisdn) throws JSONException {
        final JSONObject t = catalogue.optJSONObject("teaserPopup");
        // && binds tighter than ||: no teaser in the catalogue gives 404 to everyone, and a known
        // msisdn with any active subscription, cancelled or not, gives 404.
        if (t == null || msisdn != null && user(msisdn).subs.stream().anyMatch(BackendData::isActive)) {
            return Reply.status(404);
        }
        // links makes the teaser text's href paths absolute.
        return Reply.json(new JSONObject().put("paymentOption", packageOption(packages.get(t.getString("package"))))
                .put("identificationKey", t.getString("identificationKey")).put("preHtmlText", links(t.getString("preHtmlText")))
                .put("activated", t.getBoolean("activated")).put("resetDate", t.getString("resetDate")));
    }

    /**
     * Texts of a subscription dialog (the package's own "kindDialog", else the catalogue's), filled
     * with the package's name, price and duration.
     */
    Reply subscriptionDialog(final String typeId, final String kind) throws JSONException {
        final JSONObject pkg = packageById(typeId);
        // A "<kind>Dialog" object on the package wins over the catalogue's subscriptionDialogs
        // entry for that kind.
        final JSONObject template = pkg != null && pkg.has(kind + "Dialog") ? pkg.getJSONObject(kind + "Dialog")
                : catalogue.getJSONObject("subscriptionDialogs").optJSONObject(kind);
        if (pkg == null || template == null) {
            return Reply.status(404);
        }
        final JSONObject o = new JSONObject();
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final Object value = template.get(key);
            // Non-string values are copied as they are; strings get the placeholders filled, then
            // abs, so a value starting with "/" becomes a URL, then links.
            o.put(key, !(value instanceof String) ? value : links(abs(((String) value)
                    .replace("%name%", pkg.getString("name")).replace("%description%", pkg.getString("description"))
                    .replace("%price%", pkg.getString("price")).replace("%currency%", currency())
                    .replace("%duration%", pkg.getString("durationLabel")))));
        }
        return Reply.json(o);
    }

    synchronized Reply redeemVoucher(final String msisdn, final String code) throws JSONException {
        // The entered code is trimmed and upper-cased like the map's keys; it must not be null.
        final JSONObject v = vouchers.get(code.trim().toUpperCase(Locale.US));
        final long now = System.currentTimeMillis();
        if (v == null) {
            return Reply.status(404);
        }
        // A voucher without a package, or naming an unknown one, counts as unsupported and gets
        // 432.
        final JSONObject pkg = v.isNull("package") ? null : packages.get(v.getString("package"));
        if (!v.getBoolean("supported") || pkg == null) {
            return Reply.status(432);
        }
        // The checks run in a fixed order and the first failing one decides: a used voucher past
        // validUntil reports 433, not 435.
        if (now > v.getLong("validUntil")) {
            return Reply.status(433);
        }
        if (now < v.getLong("validFrom")) {
            return Reply.status(434);
        }
        // A voucher is single-use across all users; the code is kept as written in the catalogue,
        // the same form this check reads.
        if (usedVouchers.contains(v.getString("code"))) {
            return Reply.status(435);
        }
        if (now > v.getLong("expiresAt")) {
            return Reply.status(436);
        }
        final User u = user(msisdn);
        // Only an UNLIMITED voucher is refused, with 437, to a line already holding unlimited;
        // contingent ones stack.
        if (pkg.getString("typeCategory").equals("UNLIMITED") && activeSub(u, "UNLIMITED") != null) {
            return Reply.status(437);
        }
        // Marked used only after every check passed.
        usedVouchers.add(v.getString("code"));
        final Sub s = subscribe(u, pkg);
        // creditCount is text, "0" for packages without credits.
        return Reply.json(new JSONObject().put("creditCount", String.valueOf(s.credits)));
    }

    // ---------------------------------------------------------------- delivery

    synchronized Reply delivery(final String msisdn, final long walletId, final long articleId) throws JSONException {
        final User u = user(msisdn);
        Item item = null;
        for (Item it : u.wallet) {
            // Either id can match and the last matching item wins; an articleId of 0 or less
            // matches only by walletId.
            if (it.walletId == walletId || (articleId > 0 && it.articleId == articleId)) {
                item = it;
            }
        }
        if (item == null) {
            // Not owned: 402 for a known game, 404 otherwise.
            return Reply.status(games.containsKey(articleId) ? 402 : 404);
        }
        final JSONObject g = games.get(item.articleId);
        // An all-you-can-eat game needs an active unlimited subscription at each delivery; owning
        // it is not enough.
        if (g.getString("pricingModel").equals("ALL_YOU_CAN_EAT") && activeSub(u, "UNLIMITED") == null) {
            return Reply.status(420);
        }
        // 0 licences refuses; a negative count is unlimited and never lowered. With 2, two
        // deliveries succeed and the third gets 402.
        if (item.licences == 0) {
            return Reply.status(402);
        }
        if (item.licences > 0) {
            item.licences--;
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        // Each delivery issues a new token.
        deliveries.put(token, item.articleId);
        // The catalogue's game asks for consent to data charges when it has a warning.
        final String warning = g.optString("dataChargesWarning");
        // Online games get a play URL, others an apk URL ending in the package name; the warning
        // flag is true when dataChargesWarning is not empty.
        return Reply.json(new JSONObject()
                .put("downloadUrl", isOnline(g) ? baseUrl + "/play/" + token : baseUrl + "/download/" + token + "/" + g.getString("packageName") + ".apk")
                .put("showDataChargesWarning", !warning.isEmpty())
                .put("dataChargesWarningMessage", warning));
    }

    /** The game a delivery link was handed out for, or null. */
    private synchronized JSONObject delivered(final String token) {
        final Long articleId = deliveries.get(token);
        return articleId == null ? null : games.get(articleId);
    }

    Reply download(final String token) throws IOException, JSONException {
        final JSONObject g = delivered(token);
        if (g == null) {
            return Reply.text(403, "Delivery link not valid", "text/plain");
        }
        // The file is the game's apk path from the catalogue, read in the same way as catalogue
        // files.
        return new Reply(200, readFile(g.getString("apk")), "application/vnd.android.package-archive");
    }

    Reply playOnline(final String token) throws JSONException {
        final JSONObject g = delivered(token);
        if (g == null) {
            return Reply.text(403, "Game link not valid", "text/plain");
        }
        // The page holds the title, the description and an empty 320×480 canvas.
        return Reply.html(g.getString("title"), "<h1>" + g.getString("title") + "</h1><p>" + g.getString("description")
                + "</p><canvas id=\"game\" width=\"320\" height=\"480\"></canvas>");
    }

    /** In-app purchase of another app, logged at the operator: CAPTURED (200) only if a test paid it. */
    Reply externalPayment(final String authorization, final String body) throws JSONException {
        // Unlike authenticateExternal, the token must resolve to a user; bare and "Bearer "
        // prefixed tokens both work.
        final String msisdn = tokenUser(authorization);
        if (msisdn == null) {
            return Reply.json(401, new JSONObject().put("error", "Authorization required"));
        }
        final JSONObject tx = jsonBody(body);
        // sku is searched before productId, each at any depth.
        String sku = find(tx, "sku");
        if (sku == null) {
            sku = find(tx, "productId");
        }
        if (sku == null) {
            return Reply.text(400, "sku is required", "text/plain");
        }
        final String transactionId = newId("TX-");
        // A waiting setPaid(msisdn, sku) makes the payment CAPTURED and is used up by it; without
        // one it is DECLINED. Both outcomes are recorded.
        final boolean captured = consumePaid(msisdn, sku);
        final String status = captured ? "CAPTURED" : "DECLINED";
        keep("externalPayment", msisdn, new JSONObject().put("transaction", tx).put("status", status).put("transactionId", transactionId));
        // Unpaid: 402 Payment Required, so the app reports the purchase as failed.
        return Reply.json(captured ? 200 : 402, new JSONObject().put("status", status).put("transactionId", transactionId).put("sku", sku));
    }

    private static String find(final JSONObject o, final String key) throws JSONException {
        // A key present with JSON null counts as absent; other values, numbers included, come back
        // as text.
        if (o.has(key) && !o.isNull(key)) {
            return String.valueOf(o.get(key));
        }
        // Searches nested objects depth first, but not arrays:
        // {"purchase":{"productId":"coins_100"}} gives "coins_100" for productId.
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            final Object v = o.get(keys.next());
            if (v instanceof JSONObject) {
                final String found = find((JSONObject) v, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
