/*
 * Shows the results of one keyword search as a paged list built on AbstractContentFragment. The
 * first page is requested at offset 0 once the activity is created. Later pages come from the base
 * class when scrolling reaches the last content row. Every request carries a start timestamp so
 * that only responses to the latest request are applied. Results are appended to the adapter, the
 * list container replaces the progress indicator, and the host activity is told whether the first
 * page succeeded. Broadcasts either update the adapter's in-progress game or trigger a full
 * reload.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.adapters.list.GameListAdapter;
import com.quaravex.android.app.games.communication.services.oe.SearchIntentService;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.ItemPage;

import java.util.List;

import dz.ooredoo.android.app.store.R;

/**
 * Search results list.
 */
public class SearchResultsFragment extends AbstractContentFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

    /**
     * Search keyword read from the arguments in onCreate and sent with every request and tracking
     * call.
     */
    private String query;
    private ListView listView;
    private ProgressBar loadingIndicator;
    private ViewGroup listContainer;
    /**
     * The host activity, cast in onAttach and set to null in d().
     */
    private SearchResultsListener listener;
    private GameListAdapter adapter;


    /**
     * Listener callback when the first page of a search has loaded or failed.
     */
    public interface SearchResultsListener {

        /**
         * Called only for the first page: true after it loaded, false after it failed.
         */
        void onLoadingStateChanged(boolean isSearching);
    }
    public static SearchResultsFragment newInstance(String searchQuery) {

        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();

        args.putString("keyword", searchQuery);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            // The host activity must implement SearchResultsListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            listener = (SearchResultsListener) activity;

        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement " + SearchResultsListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        query = args.getString("keyword");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_article_list, container, false);

        listContainer = (ViewGroup) view.findViewById(R.id.list_container);
        // Hidden until the first result, success or failure, reaches showList.
        listContainer.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.list);

        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(R.string.searchList_empty);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading);

        listView.setEmptyView(emptyView);


        // spacing header

        View topSpaceView = inflater.inflate(R.layout.fragment_article_list_top_spacing, listView, false);

        // Header and footer are added as non-selectable spacers. They shift ListView positions,
        // which is why item clicks subtract the header count and scroll checks pass both counts.
        listView.addHeaderView(topSpaceView, null, false);

        // spacing footer

        View bottomSpaceView = inflater.inflate(R.layout.fragment_article_list_bottom_spacing, listView, false);

        listView.addFooterView(bottomSpaceView, null, false);


        adapter = new GameListAdapter(getBaseActivity().getApp(), getAppServices(), getAdobeTracker(), getBaseActivity().getWalletCache(), getActivity(), getBaseActivity());

        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first request uses the current page limit, which the base constructor sets to 10.
        requestFirstPage(getPageLimit());
    }

    @Override
    public void onDestroyView() {

        // Released before super.onDestroyView; onCreateView builds a new adapter if the view is
        // created again.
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

        // The value from recordStartTime() travels with the request. handleSearchResult later
        // accepts a response only when its startTimestamp equals getStartTime().
        return SearchIntentService.createIntent(getActivity(), query, recordStartTime());
    }

    @Override
    public void onResult(int resultCode, Bundle data, String action) {

        // isAdded() drops results that arrive after the fragment has left its activity.
        if (isAdded() && SearchIntentService.TAG.equals(action)) {
            // This fragment received a search response.

            handleSearchResult(resultCode, data);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Example: with one header, a tap on position 3 gives index 2, and rank 3 is reported to
        // tracking.
        int adjustedPosition = position - listView.getHeaderViewsCount();

        getAppServices().trackSearchResultPaged(query, getTotalCount(), adjustedPosition + 1);


        // getItemAtPosition takes the raw position because the ListView itself accounts for the
        // header.
        Game gameSelected = (Game) listView.getItemAtPosition(position);

        startActivity(GameDetailsActivity.createIntent(getActivity(), null, id, null, gameSelected.getTitle(), false, false, getAnalyticsBundle(), null));
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example with one header and one footer around 10 games: first 5, visible 7, total 12
        // becomes first 4, content 10, tail 1, visible 6. Since 4 + 6 equals 10, the base class
        // loads more if the total count exceeds 10 and the next offset is below it.
        handleScrollPosition(firstVisibleItem, visibleItemCount, totalItemCount, listView.getHeaderViewsCount(), listView.getFooterViewsCount());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }



    @Override
    public void onBroadcastReceived(Context context, Intent intent) {

        if (isAdded() && adapter != null && intent != null) {

            if ("purchaseInProgress".equals(intent.getAction())) {
                // Last purchase in progress has changed

                long lastQuizId = intent.getLongExtra("inProgressId", 0L);

                // Rows are redrawn only when the id actually changes.
                if (adapter.getLastGameId() != lastQuizId) {

                    adapter.setLastGameId(lastQuizId);

                    adapter.notifyDataSetChanged();
                }
            }else if ("contentReloadRequest".equals(intent.getAction())) {
                // Reload content

                reload();
            }

        }
    }


    private void requestFirstPage(int pageLimit) {

        Intent intent = buildRequestIntent();

        putPagingExtras(intent, 0, pageLimit);

        startServiceWithResult(intent);
    }

    private void handleSearchResult(int resultCode, Bundle data) {

        // A response to an older request carries an older timestamp and is ignored below.
        final long receivedStartTime = data.getLong("startTimestamp");

        if (receivedStartTime == getStartTime()) {
            // only process the latest request

            setLoading(false);

            // The offset echoed back by the service; 0 marks the first page.
            final int nextOffset = data.getInt("offset", 0);

            if (resultCode != Activity.RESULT_OK) {

                // A failure on a later page leaves the listener untouched and only shows what is
                // already listed.
                if (nextOffset == 0) {

                    listener.onLoadingStateChanged(false);
                }

                // failed initial first page or later

                showList();

            } else {

                ItemPage gamePage = data.getParcelable("results");

                if (gamePage == null) {

                    // A successful response without a results page is treated as an error and
                    // thrown.
                    throw AppUtils.newDidNotReturnException(SearchIntentService.TAG, "results");
                }

                // Refreshed on every page; checkLoadMore stops requesting once the list size or
                // the next offset reaches it.
                setTotalCount(gamePage.getNumberOfAllItems());

                if (nextOffset == 0) {

                    // Tracking and the search event are sent once per search, on its first page
                    // only.
                    trackSearch();


                    logSearchEvent();

                    listener.onLoadingStateChanged(true);
                }

                List<Game> newGames = Game.fromDetailsList(gamePage.getItems());

                // Appended, not replaced; reload clears the adapter before asking for page 0
                // again.
                adapter.addAllItems(newGames);


                showList();
            }
        }
    }

    @Override
    protected void reload() {
        // Runs from onResume when the content fingerprint has changed, and from the
        // contentReloadRequest broadcast. super stores the new fingerprint first, so the next
        // onResume does not reload again.
        super.reload();

        loadingIndicator.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);

        adapter.clear();
        adapter.notifyDataSetChanged();

        // Resets loading, offset and total so paging starts over.
        logStartInfo();

        requestFirstPage(getPageLimit());
    }

    private void showList() {
        listContainer.setVisibility(View.VISIBLE);

        loadingIndicator.setVisibility(View.GONE);
    }

    private void trackSearch() {

        getAppServices().trackSearchResult(query, getTotalCount());
    }

    /**
     * Extras passed to GameDetailsActivity when a result is opened.
     */
    public Bundle getAnalyticsBundle() {

        Bundle bundle = new Bundle();

        bundle.putString("", "");
        bundle.putString("", "");
        bundle.putString("", query);

        return bundle;
    }

    /**
     * Sent once per search, on the first successful page, through the Adobe tracker.
     */
    private void logSearchEvent() {

        Bundle bundle = new Bundle();

        bundle.putString("", "");
        bundle.putString("", query);

        if (getTotalCount() > 0) {
        }

        bundle.putString("", "");

        getAdobeTracker().trackEvent("", bundle);
    }
}
