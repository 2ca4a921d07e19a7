/*
 * Defines the PEGI and USK age ratings and finds one by its exact constant name.
 */
package com.quaravex.android.store.catalog;

public enum AgeRating {
    PEGI_3, PEGI_7, PEGI_12, PEGI_16, PEGI_18, USK_0, USK_6, USK_12, USK_16, USK_18;

    public static AgeRating parse(String value) {
        for (AgeRating rating : AgeRating.values()) {
            if (rating.name().equals(value)) {
                return rating;
            }
        }
        // Unknown, empty or null input yields null instead of an exception.
        return null;
    }
}
