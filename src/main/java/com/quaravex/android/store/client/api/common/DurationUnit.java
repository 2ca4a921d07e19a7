package com.quaravex.android.store.client.api.common;

/**
 * The unit of a subscription's or payment option's duration.
 */
public enum DurationUnit {
    DAY, WEEK, MONTH, YEAR;

    /**
     * Null or an unknown name gives null.
     */
    public static DurationUnit parse(String name) {
        for (DurationUnit unit : values()) {
            if (unit.name().equals(name)) {
                return unit;
            }
        }
        return null;
    }
}
