/*
 * Keeps each cookie twice: in the JDK's in-memory store, which answers every lookup, and in a map
 * keyed by host, domain, path and name that holds what is persisted. The constructor loads the
 * saved JSON array into both. add, remove and removeAll change both, then rewrite the whole array
 * under one preferences key. The public methods are synchronized on the instance, so a save never
 * runs alongside another change.
 */
package com.orb.net;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieStore that is kept in the shared preferences of the given name, so cookies
 * (the server session among them) outlive the process. Matching is left to the JDK's in-memory
 * store; every change is written through. Expired cookies are not written and, once read back,
 * keep only the time they had left.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String KEY_COOKIES = "cookies";

    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * One entry per key; a LinkedHashMap writes the array in first-added order, and replacing a
     * key keeps its place.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final SharedPreferences preferences;

    /**
     * expiresAt is an absolute time in milliseconds since the epoch, or -1 for a cookie without
     * max-age, which this store keeps until it is removed.
     */
    private static class Entry {
        private final URI uri;
        private final HttpCookie cookie;
        private final long expiresAt;

        Entry(URI uri, HttpCookie cookie, long expiresAt) {
            this.uri = uri;
            this.cookie = cookie;
            this.expiresAt = expiresAt;
        }
    }

    public PersistentCookieStore(Context context, String name) {
        preferences = context.getSharedPreferences(name + ".cookies", Context.MODE_PRIVATE);
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);

        String key = key(uri, cookie);
        if (cookie.getMaxAge() == 0) {
            entries.remove(key);
        } else {
            // A negative max-age (a session cookie) maps to -1. Example: max-age 3600 added at now
            // = 1,000,000 gives 1,000,000 + 3,600,000 = 4,600,000.
            long expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
            // A later cookie with the same key replaces the earlier one.
            entries.put(key, new Entry(uri, cookie, expiresAt));
        }
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        // The entry is dropped whatever the in-memory store returned; the result reports only the
        // in-memory removal.
        entries.remove(key(uri, cookie));
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        entries.clear();
        save();
        return removed;
    }

    private static String key(URI uri, HttpCookie cookie) {
        // A null domain or path joins as "null": for a cookie "sid" on host h with no domain and
        // path "/", the key is "h|null|/|sid".
        return (uri != null ? uri.getHost() : "") + "|" + cookie.getDomain() + "|" + cookie.getPath()
                + "|" + cookie.getName();
    }

    private void save() {
        JSONArray array = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            for (Entry entry : entries.values()) {
                // Session entries (-1) are always written; an expiry equal to now counts as
                // expired.
                if (entry.expiresAt >= 0 && entry.expiresAt <= now) {
                    continue;
                }
                HttpCookie cookie = entry.cookie;
                JSONObject json = new JSONObject();
                // org.json's put drops the key when the value is null, so a null uri, value,
                // domain or path is simply absent; load reads absent keys back as null, or "" for
                // the value.
                json.put("uri", entry.uri != null ? entry.uri.toString() : null);
                json.put("name", cookie.getName());
                json.put("value", cookie.getValue());
                json.put("domain", cookie.getDomain());
                json.put("path", cookie.getPath());
                json.put("secure", cookie.getSecure());
                json.put("httpOnly", cookie.isHttpOnly());
                json.put("version", cookie.getVersion());
                json.put("expiresAt", entry.expiresAt);
                array.put(json);
            }
        } catch (JSONException ex) {
            // The CookieStore methods that call save cannot throw JSONException, so it is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
        preferences.edit().putString(KEY_COOKIES, array.toString()).apply();
    }

    private void load() {
        String text = preferences.getString(KEY_COOKIES, null);
        if (text == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                long expiresAt = json.getLong("expiresAt");
                if (expiresAt >= 0 && expiresAt <= now) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value", ""));
                cookie.setDomain(json.isNull("domain") ? null : json.getString("domain"));
                cookie.setPath(json.isNull("path") ? null : json.getString("path"));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("httpOnly"));
                cookie.setVersion(json.getInt("version"));
                // Remaining time in whole seconds, rounded down: expiresAt 4,600,000 read at now
                // 2,200,000 gives 2400.
                cookie.setMaxAge(expiresAt < 0 ? -1 : (expiresAt - now) / 1000);
                URI uri = json.isNull("uri") ? null : new URI(json.getString("uri"));

                // store.add rather than this.add, so loading does not save once per cookie, and
                // the entry keeps the stored expiry instead of one recomputed from the rounded
                // max-age.
                store.add(uri, cookie);
                entries.put(key(uri, cookie), new Entry(uri, cookie, expiresAt));
            }
        } catch (JSONException | URISyntaxException ex) {
            // Any malformed content discards the stored array; cookies read before the bad element
            // stay in memory and return to disk with the next save.
            preferences.edit().remove(KEY_COOKIES).apply();
        }
    }
}
