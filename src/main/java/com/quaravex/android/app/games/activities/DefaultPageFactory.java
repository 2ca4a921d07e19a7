package com.quaravex.android.app.games.activities;

import com.quaravex.android.app.games.model.NavigationItem;
import com.quaravex.android.app.games.model.WalletEntry;

import java.util.Arrays;
import java.util.List;

/**
 * Every page in the order MainActivity builds them; the highlights page opens first.
 */
class DefaultPageFactory implements ItemListProvider {
    @Override
    public NavigationItem getFragment() {
        return NavigationItem.HIGHLIGHTS;
    }

    @Override
    public List<WalletEntry> getItems(WalletEntry... pages) {
        return Arrays.asList(pages);
    }
}
