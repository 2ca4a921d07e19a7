package com.quaravex.android.app.games.activities;

import com.quaravex.android.app.games.model.NavigationItem;
import com.quaravex.android.app.games.model.WalletEntry;

import java.util.List;

/**
 * Decides which home pages MainActivity shows, in which order, and which page opens first.
 */
interface ItemListProvider {
    NavigationItem getFragment();

    List<WalletEntry> getItems(WalletEntry... pages);
}
