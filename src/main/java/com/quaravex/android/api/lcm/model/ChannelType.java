package com.quaravex.android.api.lcm.model;

/**
 * Channel the payment was made through.
 */
public enum ChannelType {
    INAPP
}
