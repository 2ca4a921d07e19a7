package com.quaravex.android.app.games.adapters2;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor: the cursor is moved to a row's position before the row is
 * bound.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Replaces the cursor and returns the one it replaced, without closing it; null when the
     * cursor is the one in use (a loader hands the same cursor again after a restart).
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * The cursor moved to the position, or null without a cursor or row there.
     */
    public Object getItem(int position) {
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            bindViewHolder(holder, cursor);
        }
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor);
}
