package com.quaravex.android.store.client.api.common;

import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import java.util.List;

/**
 * One page of a longer list: the items of this page and the number of items in the whole list,
 * as the server reports it. Subclasses write both to a parcel and read them back.
 */
public abstract class PagedList<T extends Parcelable> extends ParcelableBase {

    protected int numberOfAllItems;

    protected List<T> items;

    public PagedList(int numberOfAllItems, List<T> items) {
        this.numberOfAllItems = numberOfAllItems;
        this.items = items;
    }

    public int getNumberOfAllItems() {
        return numberOfAllItems;
    }

    public int getTotalCount() {
        return numberOfAllItems;
    }

    public List<T> getItems() {
        return items;
    }
}
