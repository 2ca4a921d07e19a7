/*
 * Fixed default values: the three int methods return zero, isDisabled returns false, and
 * EMPTY_ITEMS is a shared empty PurchaseType array.
 */
package com.quaravex.android.app.games.application;

import com.quaravex.android.store.catalog.PurchaseType;

public final class StubDefaults {
    public static int zeroIndex() {
        return 0;
    }

    public static int zeroCount() {
        return 0;
    }

    public static int zeroOffset() {
        return 0;
    }

    public static boolean isDisabled() {
        return false;
    }

    public static PurchaseType[] EMPTY_ITEMS = new PurchaseType[]{};
}
