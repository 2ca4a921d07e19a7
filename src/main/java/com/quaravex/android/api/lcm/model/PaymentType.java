package com.quaravex.android.api.lcm.model;

/**
 * Kind of payment logged at LCM.
 */
public enum PaymentType {
    IN_APP_PURCHASE
}
