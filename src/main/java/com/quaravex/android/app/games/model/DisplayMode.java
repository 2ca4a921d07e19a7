/*
 * Layout styles for presenting content, from highlights to banners.
 */
package com.quaravex.android.app.games.model;

public enum DisplayMode
{
    HIGHLIGHTS,
    LIST,
    GRID,
    NAVIGATION,
    TEASER_POPUP,
    HIGHLIGHTS_BANNER
}
