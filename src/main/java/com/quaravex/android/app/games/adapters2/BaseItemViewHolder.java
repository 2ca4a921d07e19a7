/*
 * Base for click-aware recycler view holders whose item view is both a View and a DataCallback;
 * the constructor keeps that root view as content, which getContent exposes to subclasses.
 */
package com.quaravex.android.app.games.adapters2;

import android.view.View;

import com.quaravex.android.app.games.views.EmptyRecyclerView;

public abstract class BaseItemViewHolder<Data, ItemView extends View & DataCallback<Data>>
        extends EmptyRecyclerView.ClickViewHolder implements View.OnClickListener, DataCallback<Data> {

    protected DataCallback<Data> content;

    public BaseItemViewHolder(ItemView root) {
        super(root);
        // The ItemView bound guarantees root is a DataCallback, so this assignment needs no cast.
        content = root;
    }

    protected DataCallback<Data> getContent() {
        return content;
    }
}
