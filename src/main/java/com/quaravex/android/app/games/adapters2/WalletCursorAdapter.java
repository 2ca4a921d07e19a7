/*
 * Binds wallet rows from a database Cursor into a RecyclerView. Each row is a WalletItemView
 * inflated from the grid or the list layout, chosen by a boolean resource. Binding hands the
 * click-listener reference and the cursor to that view. The item count follows the cursor's row
 * count.
 */
package com.quaravex.android.app.games.adapters2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.application.WalletItemCache;
import com.quaravex.android.app.games.views.WalletItemView;

import dz.ooredoo.android.app.store.R;

import java.lang.ref.WeakReference;

public class WalletCursorAdapter
        extends CursorRecyclerAdapter<WalletCursorAdapter.WalletItemHolder> {

    private Context context;

    private boolean gridEnabled;

    /**
     * Held weakly, so the adapter does not keep the listener reachable by itself. It is wrapped
     * once here, and that same reference is passed to every view at bind time.
     */
    private WeakReference<View.OnClickListener> itemClickListener;

    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = new WeakReference<>(listener);
    }

    public WalletCursorAdapter(Context context, Cursor cursor,
                               MyApplication application, WalletItemCache walletRepository) {
        super(context, cursor);

        this.context = context;
        // Read once at construction, so the grid or list choice stays fixed for the adapter's
        // lifetime.
        gridEnabled = context.getResources().getBoolean(R.bool.wallet_grid_enabled);
    }

    @Override
    public WalletItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public WalletItemHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches rows itself. The cast
        // needs a WalletItemView root in both layouts, or it throws ClassCastException.
        WalletItemView itemView =
                (WalletItemView) LayoutInflater.from(parent.getContext())
                        .inflate(gridEnabled ? R.layout.wallet_grid_item : R.layout.wallet_list_item, parent, false);

        return new WalletItemHolder(itemView);
    }

    @Override
    public void bindViewHolder(WalletItemHolder viewHolder, Cursor cursor) {
        // Set on every bind, so a listener registered after the rows were created still reaches
        // each view at its next bind.
        viewHolder.setClickListener(itemClickListener);
        viewHolder.accept(cursor);
    }

    @Override
    public int getItemCount() {
        // A missing cursor counts as an empty list instead of throwing.
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    public static class WalletItemHolder
            extends BaseItemViewHolder<Cursor, WalletItemView> {

        public WalletItemHolder(WalletItemView itemView) {
            super(itemView);
        }

        @Override
        public void accept(Cursor cursor) {
            getContent().accept(cursor);
        }

        @Override
        public void onClick(View view) {
            // Row and button clicks reach the listener that WalletItemView sets on its views.
        }

        /**
         * Passes the reference through unchanged, so the view holds the listener weakly too.
         */
        void setClickListener(WeakReference<View.OnClickListener> clickListenerWeakReference) {
            ((WalletItemView) itemView).setOnViewClickListener(clickListenerWeakReference);
        }
    }
}
