/*
 * Enumerates the purchase kinds and offers two name lookups that differ only in how they treat
 * unknown names.
 */
package com.quaravex.android.store.catalog;

public enum PurchaseType {
    INAPP,
    DOWNLOAD_FREEMIUM,
    WRAPPER_TRIAL,
    WRAPPER_FULL_DTO,
    WRAPPER_SUBSCRIPTION,
    WRAPPER_RENTAL,
    DOWNLOAD_TO_OWN,
    DOWNLOAD_TO_OWN_VF,
    DOWNLOAD_TO_OWN_MOBILE,
    DOWNLOAD_TO_OWN_FREE,
    DOWNLOAD_TO_OWN_WRAPPER,
    SUBSCRIPTION,
    SUBSCRIPTION_CONTINGENT,
    SUBSCRIPTION_FLATRATE,
    BUY_ONE_GET_ONE_FREE_CATEGORY,
    ENTERTAINMENT_PACK,
    RENTAL_DAILY,
    RENTAL_WEEKLY,
    RENTAL_MONTHLY,
    TWISTBOX_FULL,
    TWISTBOX_RENTAL,
    TWISTBOX_TRIAL,
    TRIAL,
    FREE_BONUS_ARTICLE;

    public static PurchaseType parse(String purchaseType) {
        if (purchaseType == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for an unknown name, so parse("X") throws while
        // parse(null) gives null.
        return PurchaseType.valueOf(purchaseType);
    }

    public static PurchaseType findByName(String name) {
        for (PurchaseType purchaseType : PurchaseType.values()) {
            if (purchaseType.name().equals(name)) {
                return purchaseType;
            }
        }
        // findByName returns null for both null and unknown names and never throws;
        // findByName("X") is null.
        return null;
    }
}
