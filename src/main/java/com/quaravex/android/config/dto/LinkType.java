package com.quaravex.android.config.dto;

@SuppressWarnings("unused")
public enum LinkType {
    URL,
    CMS_STATIC_CONTENT;

    // Throws IllegalArgumentException for an unknown name.
    public static LinkType parseOrNull(String value) {
        return value == null ? null : LinkType.valueOf(value);
    }

    // Returns null for an unknown name.
    public static LinkType lookupByName(String name) {
        for (LinkType type : LinkType.values()) {
            // Matches on the exact constant name, so null or differently cased input ends in null.
            if (type.name().equals(name))
                return type;
        }
        return null;
    }

}
