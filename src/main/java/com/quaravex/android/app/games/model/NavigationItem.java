/*
 * Navigation sections, each tied to a string resource for its label, which can be resolved back
 * from a displayed label.
 */
package com.quaravex.android.app.games.model;

import android.content.Context;

import dz.ooredoo.android.app.store.R;

public enum NavigationItem
{
    GENRES(R.string.navigationItem_genres),
    HIGHLIGHTS(R.string.navigationItem_highlights),
    TOP_DOWNLOADS(R.string.navigationItem_top),
    NEW_GAMES(R.string.navigationItem_new),
    RECOMMENDED(R.string.navigationItem_recommendations),
    GAMES_CLUB(R.string.navigationItem_gamesClub),
    FREE(R.string.navigationItem_free),
    EDITORS_CHOICE(R.string.navigationItem_editorsChoice);

    private int stringResId;

    private NavigationItem(int pStringResId)
    {
        stringResId = pStringResId;
    }

    /**
     * Resolves each label through the given Context in declaration order and returns the first one
     * whose text equals pLabel ignoring case. It returns null if none match, which includes a null
     * pLabel. Matches depend on the language the context currently resolves strings in.
     */
    public static NavigationItem findByLabel(Context pContext, String pLabel)
    {
        NavigationItem navigationItem = null;
        for (NavigationItem currentNavigationItem : values())
        {
            String currentLabel = pContext.getString(currentNavigationItem.stringResId);
            if (currentLabel.equalsIgnoreCase(pLabel))
            {
                navigationItem = currentNavigationItem;
                break;
            }
        }
        return navigationItem;
    }
}
