/*
 * Assembles a URL from a base, a path and an optional query, then parses it with java.net.URL,
 * which throws MalformedURLException for an invalid result. Base and path are joined with no
 * separator, so base B and path /p give B/p; a null or empty query adds nothing, otherwise ?query
 * is appended.
 */
package com.quaravex.android.app.games.utils.url;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class UrlBuilder {

    private String baseUrl;
    private String path = "";
    private String query;

    public UrlBuilder(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public UrlBuilder setPath(final String path) {
        this.path = path;
        return this;
    }

    public UrlBuilder setQuery(final String query) {
        this.query = query;
        return this;
    }

    /**
     * Locale.US keeps numbers formatted the same whatever the device locale.
     */
    public UrlBuilder setPathFormat(final String format, final Object... args) {
        return setPath(String.format(Locale.US, format, args));
    }

    public UrlBuilder setQueryFormat(final String format, final Object... args) {
        return setQuery(String.format(Locale.US, format, args));
    }

    public URL build() throws MalformedURLException {
        final String base = String.format(Locale.US, "%1$s%2$s", baseUrl, path);

        final String urlStr = TextUtils.isEmpty(query) ? base :
                base.concat(String.format(Locale.US, "?%1$s", query));

        final URL url = new URL(urlStr);

        return url;
    }
}
