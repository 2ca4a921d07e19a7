/*
 * Purchase kinds, a single game or a package, parcelled by name.
 */
package com.quaravex.android.app.games.model;

public enum PurchaseType
{
    GAME_PURCHASE,
    BUY_PACKAGE
}
