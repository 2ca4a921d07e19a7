package com.quaravex.android.app.games.adapters.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Extends the {@link ArrayAdapter} with a helper for adding a list of items.
 * <p>Use this adapter as the baseline for better compatibility and easier maintenance.</p>
 *
 */
public class SimpleArrayAdapter<T> extends ArrayAdapter<T> {

    public SimpleArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Adds all the given elements to the adapter.
     * @param elements The elements to add.
     */
    @SuppressLint("NewApi")
    public void addAllItems(final List<T> elements) {
        // ArrayAdapter.addAll needs API 11. The lint suppression assumes the app never runs below
        // that level.
        super.addAll(elements);
    }
}
