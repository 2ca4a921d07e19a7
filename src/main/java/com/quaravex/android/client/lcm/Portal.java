package com.quaravex.android.client.lcm;

/**
 * Marketing flavour (portal) the store runs for, sent to LCM as marketingFlavor. These are the two
 * flavours AnalyticsTracker names for the portal tracking ids 1 and 2.
 */
public enum Portal {
    ONPORTAL,
    OFFPORTAL;

    /**
     * Returns null for null or a value that names no flavour.
     */
    public static Portal fromValue(String value) {
        for (Portal portal : values()) {
            if (portal.name().equals(value)) {
                return portal;
            }
        }
        return null;
    }
}
