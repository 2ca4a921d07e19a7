/*
 * Screens the app can navigate to, from main through subscriptions.
 */
package com.quaravex.android.app.games.model;

public enum Destination
{
    MAIN,
    GAME_DETAILS,
    GENRE_DETAILS,
    CATEGORY_DETAILS,
    DEVELOPER_DETAILS,
    WALLET,
    SUBSCRIPTIONS
}
