/*
 * Lists wallet item kinds; find does an exact, case-sensitive name match and returns null
 * otherwise.
 */
package com.quaravex.android.wallet.model;

public enum WalletItemType {

    GAME, HTML5_GAME;

    public static WalletItemType find(String name) {

        for (WalletItemType type : values()) {

            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }

}
