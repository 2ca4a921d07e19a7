package com.quaravex.android.device.network;

/**
 * Mobile network subtype (TelephonyManager network type), as NetworkUtils.getNetworkType reads it.
 * getValue() is the form sent to the login servers.
 */
public enum NetworkType {
    GPRS("GPRS"),
    EDGE("EDGE"),
    UMTS("UMTS"),
    CDMA("CDMA"),
    EVDO_0("EVDO_0"),
    EVDO_A("EVDO_A"),
    ONExRTT("1xRTT"),
    HSDPA("HSDPA"),
    HSUPA("HSUPA"),
    HSPA("HSPA"),
    IDEN("IDEN"),
    EVDO_B("EVDO_B"),
    LTE("LTE"),
    EHRPD("EHRPD"),
    HSPAP("HSPAP"),
    UNKNOWN("UNKNOWN");

    private final String value;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
