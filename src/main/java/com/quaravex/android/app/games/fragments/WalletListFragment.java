/*
 * Shows the user's wallet items in a RecyclerView, as a grid or a list depending on a boolean
 * resource. Once the activity is created, the fragment asks GetWalletIntentService for the first
 * page. The reply comes back through onResult and is matched to the latest request by its start
 * timestamp. Its items are appended to the adapter, and the list then replaces the progress bar. A
 * purchase-in-progress broadcast marks the adapter's active item, reload clears the list and
 * fetches again, and the host activity must implement WalletListListener to learn of a failed
 * first load.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quaravex.android.app.games.adapters2.WalletListAdapter;
import com.quaravex.android.app.games.communication.services.oe.GetWalletIntentService;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.EmptyRecyclerView;
import com.quaravex.android.wallet.model.ItemPage;

import dz.ooredoo.android.app.store.R;

public class WalletListFragment extends AbstractContentFragment {

    private ViewGroup listContainer;
    private RecyclerView.LayoutManager layoutManager;
    private boolean gridEnabled;
    private EmptyRecyclerView list;
    private ProgressBar loadingView;
    private WalletListAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach. handleWalletResult runs only while the fragment is
     * added, which is when this is set.
     */
    private WalletListListener listener;

    public static WalletListFragment newInstance() {
        WalletListFragment fragment = new WalletListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement WalletListListener fails at attach time, with a
            // message naming the interface.
            listener = (WalletListListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + WalletListListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here. Both the page limit below and the layout choice in onCreateView(
        // ...) depend on it.
        gridEnabled = getResources().getBoolean(R.bool.wallet_grid_enabled);

        setHasOptionsMenu(true);
        // Only grid mode replaces the page limit, using Constants.Settings2.maxRetries. List mode
        // keeps the base class value.
        if (gridEnabled) {
            this.setPageLimit(Constants.Settings2.maxRetries);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_wallet_list, container, false);
        listContainer = (ViewGroup)layout.findViewById(R.id.list_container);
        // Hidden until a result arrives. showList then reveals it and hides the progress bar.
        listContainer.setVisibility(View.GONE);
        list = (EmptyRecyclerView) layout.findViewById(R.id.list);
        View listEmptyView = layout.findViewById(android.R.id.empty);
        loadingView = (ProgressBar) layout.findViewById(R.id.loading);

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        list.setHasFixedSize(true);

        if (gridEnabled) {
            listContainer.setBackgroundColor(getResources().getColor(R.color.wallet_grid_container_background));

            // The column count comes from a resource. The manager holds the application context
            // rather than the activity.
            layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), getResources().getInteger(R.integer.grid_columns));
            // Edge padding applies only to the grid layout.
            list.setPadding(
                    (int) getResources().getDimension(R.dimen.gameList_startSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_topSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_endSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_bottomSpacing_height));
        } else {
            layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        }
        list.setLayoutManager(layoutManager);
        list.setEmptyView(listEmptyView);
        adapter = new WalletListAdapter(
                getBaseActivity().getApp(),
                getAppServices(),
                getAdobeTracker(),
                getBaseActivity().getWalletCache(),
                getBaseActivity(),
                getBaseActivity());
        list.setAdapter(adapter);
        // The scroll listener reads layoutManager, so it is added only after the manager is set
        // above.
        list.addOnScrollListener(scrollListener);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requests the first page: offset 0 and the limit from getPageLimit().
        loadWallet(getPageLimit());
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before the base class tears down the view.
        adapter.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected Intent buildRequestIntent() {
        return GetWalletIntentService.createIntent(getActivity(), recordStartTime());
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String tag) {
        // Results that arrive while isAdded() is false are dropped without touching the views.
        if (!isAdded()) { return; }

        // Only GetWalletIntentService replies are handled. Other tags are ignored.
        if (GetWalletIntentService.TAG.equals(tag)) {
            handleWalletResult(resultCode, resultData);
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Runs on every scroll. It passes the visible window and the adapter's total item
            // count to handleScrollPosition, with 0 for the last two arguments.
            handleScrollPosition(firstVisiblePosition(), visibleItemCount(), layoutManager.getItemCount(), 0, 0);
        }
    };

    private int firstVisiblePosition() {
        int pos = 0;
        // GridLayoutManager extends LinearLayoutManager, so both branches make the same call. Any
        // other manager gives 0.
        if (layoutManager instanceof GridLayoutManager) {
            pos = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            pos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        return pos;
    }

    private int visibleItemCount() {
        int pos = 0;
        if (layoutManager instanceof GridLayoutManager) {
            pos = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            pos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // Inclusive span of visible positions. For example, first 3 and last 8 gives 8 - 3 + 1 =
        // 6.
        return pos - firstVisiblePosition() + 1;
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        // Only "purchaseInProgress" broadcasts count, and only while the fragment is added with an
        // adapter. A missing inProgressId extra reads as 0.
        if (isAdded() && adapter != null && intent != null && "purchaseInProgress".equals(intent.getAction())) {
            long inProgressId = intent.getLongExtra("inProgressId", 0);
            // The list is redrawn only when the active id actually changes.
            if (adapter.getActiveItemId() != inProgressId) {
                adapter.setActiveItemId(inProgressId);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadWallet(int limit) {
        Intent intent = buildRequestIntent();
        // The page always starts at offset 0. Only the limit varies.
        this.putPagingExtras(intent, 0, limit);
        startServiceWithResult(intent);
    }

    private void handleWalletResult(int resultCode, Bundle data) {
        // ignore responses that do not belong to the latest request
        long initialStartTime = data.getLong("startTimestamp");
        if (initialStartTime != getStartTime()) {
            return;
        }

        // Cleared before the result code is checked, so failed replies also end the loading state.
        this.setLoading(false);
        // Defaults to 0 when missing, so a reply without an offset counts as the first page.
        int offset = data.getInt("offset", 0);
        // A page is read on RESULT_OK. Only a failed first page reaches the listener.
        if (resultCode == Activity.RESULT_OK) {
            ItemPage itemPage = data.getParcelable("walletItemList");
            if (itemPage == null) {
                // A successful reply without walletItemList throws the exception built by AppUtils
                // rather than showing an empty list.
                throw AppUtils.newDidNotReturnException(GetWalletIntentService.TAG, "walletItemList");
            }

            this.setTotalCount(itemPage.getTotalCount());
            if (itemPage.getItems() != null) {
                // Items are appended, not replaced, so pages accumulate. reload clears them before
                // fetching again.
                adapter.addItems(itemPage.getItems());
                adapter.notifyDataSetChanged();
            }

            showList();
        } else {
            // Failures on later pages only reveal the list and do not notify the listener.
            if (offset == 0) listener.onLoadingStateChanged(false);
            showList();
        }
    }

    @Override
    protected void reload() {
        super.reload();

        // Shows the progress bar, hides and empties the list, then fetches from offset 0 again.
        loadingView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        logStartInfo();

        // The limit is read again here, so a grid-mode limit set in onCreate still applies.
        loadWallet(this.getPageLimit());
    }

    private void showList() {
        listContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    public interface WalletListListener {
        void onLoadingStateChanged(boolean isLoading);
    }
}
