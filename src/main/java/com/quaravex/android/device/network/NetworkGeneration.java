package com.quaravex.android.device.network;

/**
 * Generation of the mobile network the device is on, as NetworkUtils.getNetworkGeneration reads
 * it from TelephonyManager. getValue() is the form sent to the login servers.
 */
public enum NetworkGeneration {
    TWO_G("2G"),
    THREE_G("3G"),
    FOUR_G("4G"),
    UNKNOWN("UNKNOWN");

    private final String value;

    NetworkGeneration(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
