package com.quaravex.android.api.lcm.model;

/**
 * Kind of product paid for at LCM.
 */
public enum ProductType {
    PC_GAME
}
