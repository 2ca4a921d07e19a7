package com.quaravex.android.client.lcm.types;

/**
 * Distribution channel of the client, sent to LCM as distributionChannel.
 */
public enum ClientPlatform {
    APP
}
