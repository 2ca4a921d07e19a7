package com.quaravex.android.store.catalog;

public enum PricingModel {
    /**
     * Flags follow constructor order: (inAppAllowed, freeAllowed, metered). FREE is free, with no
     * in-app purchase and no metering.
     */
    FREE(false, true, false),
    /** the game is free and additional content can be bought in app */
    FREEMIUM(true, true, false),
    /** subscription, all you can eat */
    ALL_YOU_CAN_EAT(false, false, false),
    /** subscription, maximum amount of downloads */
    CONTINGENT_SUBSCRIPTION(false, false, true),
    /**
     * Paid per download and metered, with no in-app purchase.
     */
    PRICE_PER_DOWNLOAD(false, false, true),
    PRICE_PER_DOWNLOAD_AND_INAPP(true, false, true);

    /** indicates if the game can be bought in app */
    private final boolean inAppAllowed;

    /** indicates if the product is free */
    private final boolean freeAllowed;

    /** indicates whether the game is limited in amount and/or time */
    private final boolean metered;

    public boolean hasInApp() {
        return inAppAllowed;
    }

    public boolean isFree() {
        return freeAllowed;
    }

    public boolean isMetered() {
        return metered;
    }

    /** A model that is not free costs money. */
    public boolean isChargeable() {
        return !freeAllowed;
    }

    PricingModel(boolean hasInApp, boolean isFree, boolean metered) {
        this.inAppAllowed = hasInApp;
        this.freeAllowed = isFree;
        this.metered = metered;
    }

    /**
     * Null gives null. Any other unknown name throws IllegalArgumentException.
     */
    public static PricingModel parse(String value) {
        if (value == null) {
            return null;
        }
        return PricingModel.valueOf(value);
    }

    /**
     * Lenient lookup: exact, case-sensitive match, otherwise null.
     */
    public static PricingModel findByName(String name) {
        for (PricingModel pricingModel : PricingModel.values()) {
            if (pricingModel.name().equals(name)) {
                return pricingModel;
            }
        }
        return null;
    }
}
