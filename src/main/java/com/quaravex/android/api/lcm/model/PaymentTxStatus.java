package com.quaravex.android.api.lcm.model;

/**
 * Status of a payment transaction as LCM reports it.
 */
public enum PaymentTxStatus {
    CAPTURED
}
