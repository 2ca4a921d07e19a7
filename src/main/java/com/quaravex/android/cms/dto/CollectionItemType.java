package com.quaravex.android.cms.dto;

/**
 * 	type of the contained item
**/
public enum CollectionItemType {
    GAME,
    GENRE,
    CATEGORY,
    TEASER;

    /**
     * Parses the enum by name and returns null if unknown
     */
    public static CollectionItemType fromName(String name) {
        CollectionItemType type = null;
        for(CollectionItemType t : values()) {
            // The match is case-sensitive. A null or unknown name yields null instead of the
            // exception valueOf would throw.
            if (t.name().equals(name)) {
                type = t;
                break;
            }
        }
        return type;
    }
}
