/*
 * Lists the subscription categories with two lookups: parseNullable throws
 * IllegalArgumentException on an unknown name, while find returns null for it.
 */
package com.quaravex.android.wallet.model;

public enum SubscriptionType {

    CONTINGENT, UNLIMITED;

    public static SubscriptionType parseNullable(String value) {
        return (value == null) ? null : valueOf(value);
    }

    public static SubscriptionType find(String value) {

        for (SubscriptionType type : values()) {

            if (type.name().equals(value)) {
                return type;
            }
        }

        return null;
    }
}
