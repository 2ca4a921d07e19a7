/*
 * Keeps wallet items in memory in two maps, one keyed by row id and one by article id, and
 * notifies Observable observers when an update changes something. Each apply method looks the item
 * up by row id and calls its setters. It notifies only when a setter returns true, and unknown row
 * ids are ignored. putAllItems merges a batch and sends at most one notification.
 */
package com.quaravex.android.app.games.application;

import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.database.wallet.WalletItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class WalletItemCache extends Observable {

    private Map<Long, WalletItem> itemsById = new HashMap<>();
    private Map<Long, WalletItem> itemsByKey = new HashMap<>();

    public synchronized void applyState(final long rowId, final ItemState state) {
        WalletItem item = getItem(rowId);

        if (item != null) {
            if (item.setState(state)) {
                setChanged();
                notifyObservers();
            }
        }
    }

    public synchronized void applyFlag(final long rowId, final int availableForDevice) {
        WalletItem item = getItem(rowId);

        if (item != null) {
            if (item.setAvailableForDevice(availableForDevice)) {
                setChanged();
                notifyObservers();
            }
        }
    }

    public synchronized void applyStateAndFlag(final long rowId, final ItemState state, final int availableForDevice) {
        WalletItem item = getItem(rowId);

        if (item != null) {
            // The non-short-circuit | makes both setters run even when the first one already
            // reports a change.
            if (item.setState(state) | item.setAvailableForDevice(availableForDevice)) {
                setChanged();
                notifyObservers();
            }
        }
    }

    public synchronized void applyStateAndPackage(final long rowId, final ItemState state, final String packageName) {
        WalletItem item = getItem(rowId);

        if (item != null) {
            if (item.setState(state) | item.setPackageName(packageName)) {
                setChanged();
                notifyObservers();
            }
        }
    }

    public synchronized void putAllItems(final List<WalletItem> uis, final boolean updateState) {
        for (final WalletItem uiItem : uis) {
            mergeItem(uiItem, updateState);
        }

        // notifyObservers does nothing unless mergeItem called setChanged, so an unchanged batch,
        // including an empty list, sends no notification.
        notifyObservers();
    }

    private void mergeItem(final WalletItem ui, final boolean updateState) {
        final WalletItem item = getItem(ui.getRowId());

        if (item != null) {
            // State and package name are merged only when updateState is true; licenses and
            // business models below are merged regardless.
            if (updateState && (item.setState(ui.getState()) | item.setPackageName(ui.getPackageName()))) {
                setChanged();
            }

            if (item.setRemainingLicenses(ui.getRemainingLicenses()) | item.setPurchaseBusinessModel(ui.getPurchaseBusinessModel()) | item.setPurchaseBusinessModelCategory(ui.getPurchaseBusinessModelCategory())) {
                setChanged();
            }
        } else {
            // A new item is stored as the given instance in both maps. A later item with the same
            // article id but a different row id replaces it in the article map only.
            itemsById.put(ui.getRowId(), ui);
            itemsByKey.put(ui.getArticleId(), ui);

            setChanged();
        }
    }

    public synchronized void clearAll() {
        itemsByKey.clear();
        itemsById.clear();
        // Observers are notified even when the cache was already empty.
        setChanged();
        notifyObservers();
    }

    public WalletItem getItem(final long rowId) {
        return itemsById.get(rowId);
    }

    public synchronized WalletItem getItemByKey(final long key) {
        return itemsByKey.get(key);
    }
}
