/*
 * Lists the two content formats a game can have, each flagged native or not, and maps an exact
 * name to one of them.
 */
package com.quaravex.android.store.catalog;

public enum GameFormat {
    GAME(true), HTML5_GAME(false);

    private boolean nativeFormat;

    public boolean isNative() {
        return this.nativeFormat;
    }

    private GameFormat(boolean nativeFormat) {
        this.nativeFormat = nativeFormat;
    }

    public static GameFormat parse(String value) {
        for (GameFormat format : GameFormat.values()) {
            if (format.name().equals(value)) {
                return format;
            }
        }
        // Null for unknown input, which Game.fromJson uses to skip the entry.
        return null;
    }
}
