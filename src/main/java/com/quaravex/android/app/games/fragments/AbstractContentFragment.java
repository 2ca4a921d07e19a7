package com.quaravex.android.app.games.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quaravex.android.logging.Logger;

/**
 * Common base for content fragments which use infinite lists and start services to load more data.
 */
public abstract class AbstractContentFragment extends ServiceDialogFragment {

    /**
     * Sync timestamp from creation or the last reload(); r() compares it with the stored value to
     * decide whether to reload.
     */
    private long lastSyncTimestamp;
    private int nextOffset;
    private int totalCount;
    private boolean loading;
    private int pageLimit;


    /**
     * One receiver serves both registered actions, so subclasses tell them apart by the intent
     * action in onBroadcastReceived.
     */
    private final BroadcastReceiver contentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            onBroadcastReceived(context, intent);
        }
    };


    public AbstractContentFragment() {

        // Default page size, used for every request until a subclass calls setPageLimit.
        pageLimit = 10;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        lastSyncTimestamp = getBaseActivity().getPreferences().getContentFingerprint();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads only when the stored sync timestamp has changed since the last snapshot.
        // reload() takes a new snapshot, so one change triggers one reload.
        if (lastSyncTimestamp != getBaseActivity().getPreferences().getContentFingerprint()) {

            reload();
        }

        registerReceivers();
    }

    @Override
    public void onPause() {

        // Unregisters before super, the reverse of r(), which registers after super.
        unregisterReceivers();

        super.onPause();
    }



    // IMPLEMENTATION

    private void registerReceivers() {

        IntentFilter purchaseInProgressFilter = new IntentFilter("purchaseInProgress");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contentReceiver, purchaseInProgressFilter);


        IntentFilter contentReloadRequestFilter = new IntentFilter("contentReloadRequest");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contentReceiver, contentReloadRequestFilter);

    }

    private void unregisterReceivers() {

        // Unregistering a receiver that is not registered throws IllegalArgumentException. That is
        // logged as a warning and not rethrown.
        try {

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contentReceiver);

        } catch (IllegalArgumentException e) {

            Logger.warn(e, "AbstractContentFragment.onPause: IllegalArgumentException occurred.\n There is no nice checker for registered receiver.");

        } catch (RuntimeException e) {

            Logger.error(e, "AbstractContentFragment.onPause");
        }
    }

    /**
     * Called with an Intent to any of the broadcasts this fragment registered for.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    public void onBroadcastReceived(Context context, Intent intent) {
    }


    protected int getPageLimit() {

        return pageLimit;
    }

    protected void setPageLimit(int pageLimit) {

        this.pageLimit = pageLimit;
    }

    protected void setLoading(boolean loading) {

        this.loading = loading;
    }

    protected int getNextOffset() {

        return nextOffset;
    }

    protected void setNextOffset(int offset) {

        nextOffset = offset;
    }

    protected int getTotalCount() {

        return totalCount;
    }

    protected void setTotalCount(int total) {

        totalCount = total;
    }

    /**
     * Resets paging to the start and clears the loading flag without issuing a request.
     */
    protected void logStartInfo() {

        loading = false;
        nextOffset = 0;
        totalCount = 0;
    }


    protected void putPagingExtras(Intent intent, int offset, int limit) {

        intent.putExtra("offset", offset);
        intent.putExtra("limit", limit);
    }


    /**
     * Maps raw list positions, which include header and footer rows, to content-only positions.
     * Example: one header, one footer, 12 rows (10 content), raw first 7, 5 visible: first 6, tail
     * 6+5-10 = 1, visible 4, so checkLoadMore(6, 4, 10) sees the last row.
     */
    protected void handleScrollPosition(int firstVisibleItem, int visibleItemCount, int listSize, int headerCount, int footerCount) {

        // With no visible rows or an empty list, the raw values pass through unchanged.
        if (visibleItemCount > 0 && listSize > 0) {

            // correct firstVisibleItem to denote based at index 0 without header
            firstVisibleItem -= headerCount;

            // list size without header and footer
            int contentSize = listSize - headerCount - footerCount;

            if (visibleItemCount != listSize) {

                int visibleCount;

                if (firstVisibleItem < 0) {
                    // correct item count only (not start position).
                    visibleCount = visibleItemCount + firstVisibleItem;
                    // correct firstVisibleItem so tail is ok
                    firstVisibleItem = 0;
                } else {
                    visibleCount = visibleItemCount;
                }

                // check if we've scrolled to show the tail
                int tailCount = firstVisibleItem + visibleCount - contentSize;

                listSize = contentSize;

                // correct item count based on tail
                visibleItemCount = tailCount > 0 ? visibleCount - tailCount : visibleCount;
            } else {
                // all items are visible
                listSize = contentSize;
                firstVisibleItem = 0;
                visibleItemCount = contentSize;
            }
        }

        checkLoadMore(firstVisibleItem, visibleItemCount, listSize);
    }

    protected void checkLoadMore(int firstVisibleItem, int visibleItemCount, int listSize) {

        // Fires only when the last content row is visible, no page is pending, and both the loaded
        // count and the next offset are below the server total. A total of 0 never triggers it.
        if (listSize != 0 && !loading && firstVisibleItem + visibleItemCount == listSize &&
                listSize < totalCount && nextOffset < totalCount) {

            onLoadMore();

            // loading stays true until a subclass calls setLoading(false). This stops repeated
            // scroll events from requesting the same page twice.
            loading = true;

            advanceOffset();
        }
    }

    /**
     * Subclasses override if they need to be called back when more data is required.
     */
    protected void onLoadMore() {
    }

    /**
     * Used internally to advance the offset by one page and request it.
     */
    private void advanceOffset() {

        // The offset advances before the request, so with pageLimit 10 the first load-more asks
        // for offset 10.
        nextOffset += pageLimit;
        requestPage(nextOffset);
    }

    /**
     * Restart loading data from the beginning by requesting the page at offset 0.
     */
    protected void restartLoading() {

        requestPage(0);
    }

    /**
     * Send message to start the service for this data requested at the given offset.
     * @param offset The starting offset for this result.
     */
    protected void requestPage(int offset) {

        Intent intent = buildRequestIntent();

        putPagingExtras(intent, offset, pageLimit);

        startServiceWithResult(intent);
    }


    /**
     * Only refreshes the sync snapshot. Overrides clear and refetch their data after calling
     * super.
     */
    protected void reload() {

        lastSyncTimestamp = getBaseActivity().getPreferences().getContentFingerprint();
    }

}
