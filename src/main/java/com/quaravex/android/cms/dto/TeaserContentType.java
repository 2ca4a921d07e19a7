package com.quaravex.android.cms.dto;

/**
 * What a teaser opens: a game, a category, a genre or a URL.
 */
public enum TeaserContentType {
    Game,
    Category,
    Genre,
    Url;

    /**
     * Matches the name ignoring case; null or an unknown type gives null.
     */
    public static TeaserContentType fromType(String type) {
        for (TeaserContentType t : values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }
}
