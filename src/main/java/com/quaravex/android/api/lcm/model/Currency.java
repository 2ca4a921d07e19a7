package com.quaravex.android.api.lcm.model;

/**
 * Currency of an LCM price.
 */
public enum Currency {
    EUR
}
