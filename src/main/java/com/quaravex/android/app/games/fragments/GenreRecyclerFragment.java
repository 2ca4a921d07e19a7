/*
 * Lists the games of one genre in a RecyclerView, as a linear list or as a grid chosen by a
 * boolean resource. The host activity must implement OnGenreLoadedListener. Requests go to
 * GenreIntentService stamped with recordStartTime, and handleResult accepts only replies carrying
 * the current timestamp. The first page (offset 0) reports the genre, or null on failure, to the
 * host. The banner title and subtitle are taken from the first successful reply and kept until
 * reload. Broadcasts either change the highlighted in-progress game or trigger a full reload, and
 * scroll positions computed from the layout manager go to handleScrollPosition.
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
import android.widget.RelativeLayout;

import com.quaravex.android.app.games.adapters2.GameListAdapter;
import com.quaravex.android.app.games.communication.services.oe.GenreIntentService;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.EmptyRecyclerView;
import com.quaravex.android.cms.dto.GenreDTO;
import com.quaravex.android.store.catalog.BannerImage;

import java.util.List;

import dz.ooredoo.android.app.store.R;

public class GenreRecyclerFragment extends AbstractContentFragment {

    /**
     * Receives the genre from the first page's reply, or null when that page failed to load.
     */
    public interface OnGenreLoadedListener {
        public void onGenreLoaded(GenreDTO genreReferenceDTO);
    }

    /**
     * Set in onAttach and cleared in onDetach. onResult handles replies only while isAdded, which
     * keeps this non-null whenever handleResult calls it.
     */
    private OnGenreLoadedListener callback;
    private String genreId;
    /**
     * Captured from the first successful reply only. Later pages don't overwrite it, and reload
     * resets it to null so the next reply can set it again.
     */
    private BannerImage genreTitle;
    private String genreSubtitle;

    private GameListAdapter adapter;

    private EmptyRecyclerView recyclerView;
    private ViewGroup listContainer;
    private ProgressBar progressBar;
    private RelativeLayout articleListContainer;
    /**
     * A GridLayoutManager from setupGridLayout when the grid is enabled, otherwise a
     * LinearLayoutManager. The scroll helpers test its type and fall back to position 0 for any
     * other manager.
     */
    private RecyclerView.LayoutManager layoutManager;
    private boolean gridEnabled;


    public static GenreRecyclerFragment newInstance(String genreId) {
        GenreRecyclerFragment fragment = new GenreRecyclerFragment();
        Bundle args = new Bundle();
        args.putString("genreId", genreId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement OnGenreLoadedListener. Otherwise the cast fails and is
     * rethrown with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.callback = (OnGenreLoadedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnGenreLoadedListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.genreId = arguments.getString("genreId");
        // Read from resources, so the layout can differ by device configuration; onCreateView uses
        // it to pick the layout manager.
        this.gridEnabled = getResources().getBoolean(R.bool.category_details_grid_enabled);
        this.setHasOptionsMenu(true);
        if (this.gridEnabled) {
            // In grid mode the page limit is set from Constants.Settings2.maxRetries, and
            // requestPage2 later uses it as the page size.
            setPageLimit(Constants.Settings2.maxRetries);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_genre_recycler_view, container, false);
        this.listContainer = (ViewGroup) view.findViewById(R.id.list_container);
        this.listContainer.setVisibility(View.GONE);
        this.recyclerView = (EmptyRecyclerView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(android.R.id.empty);
        this.progressBar = (ProgressBar) view.findViewById(R.id.loading);
        // Item changes don't change the RecyclerView's own size, so it can skip re-measuring
        // itself on adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.articleListContainer = (RelativeLayout) view.findViewById(R.id.article_list_container);
        if (this.gridEnabled) {
            this.articleListContainer.setBackgroundColor(getResources().getColor(R.color.articleList_grid_container_background));
            // Must run before setLayoutManager below, because it is what assigns layoutManager in
            // grid mode; the else branch does the same for the list layout.
            this.setupGridLayout();
            setPageLimit(Constants.Settings2.maxRetries);
            this.recyclerView.setPadding(
                    (int) getResources().getDimension(R.dimen.gameList_startSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_topSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_endSpacing_height),
                    (int) getResources().getDimension(R.dimen.gameList_bottomSpacing_height)
            );
        } else {
            this.layoutManager = new LinearLayoutManager(getContext());
        }
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setEmptyView(emptyView);
        this.adapter = new GameListAdapter(getBaseActivity().getApp(), this.getAppServices(),
                this.getAdobeTracker(), getBaseActivity().getWalletCache(), this.getBaseActivity(), this.getBaseActivity());

        // The scroll listener is a field created with the fragment, so the same instance is added
        // each time the view is created.
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(this.scrollListener);
        return view;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The local named visibleItemCount holds the first visible position from
            // registerReceivers, and unregisterReceivers supplies the count. Example: with
            // positions 4 to 9 on screen, the call is handleScrollPosition(4, 6, total, 1, 0).
            int visibleItemCount = registerReceivers();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleOffset = 1;

            handleScrollPosition(visibleItemCount, unregisterReceivers(), totalItemCount, firstVisibleOffset, 0);
        }
    };



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getLogger().start();
        // The first load asks for one page at offset 0, sized by getPageLimit.
        this.requestPage2(this.getPageLimit());
    }

    @Override
    public void onDestroyView() {
        // The adapter is paused while its RecyclerView still exists, before the superclass tears
        // the view down.
        this.adapter.onPause();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity taken in onAttach.
        this.callback = null;
    }

    @Override
    protected Intent buildRequestIntent() {
        // recordStartTime stamps the request; the service echoes the value back as startTimestamp,
        // which handleResult compares against getStartTime.
        return GenreIntentService.createIntent(getActivity(), this.genreId, recordStartTime());
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String resultAction) {
        if (isAdded() && GenreIntentService.TAG.equals(resultAction)) {
            this.handleResult(resultCode, resultData);
        }
    }

    // Returns the first visible adapter position.
    private int registerReceivers() {
        // Stays 0 when the layout manager is neither type. GridLayoutManager is tested first,
        // although it would also match the linear branch.
        int pos = 0;
        if (this.layoutManager instanceof GridLayoutManager) {
            pos = ((GridLayoutManager)this.layoutManager)
                .findFirstVisibleItemPosition();
        } else if (this.layoutManager instanceof LinearLayoutManager) {
            pos = ((LinearLayoutManager) this.layoutManager)
                    .findFirstVisibleItemPosition();
        }

        return pos;
    }

    // Returns the number of currently visible items.
    private int unregisterReceivers() {
        int lastPosition = 0;
        if (this.layoutManager instanceof GridLayoutManager) {
            lastPosition = ((GridLayoutManager) this.layoutManager)
                .findLastVisibleItemPosition();
        } else if (this.layoutManager instanceof LinearLayoutManager){
            lastPosition = ((LinearLayoutManager) this.layoutManager)
                .findLastVisibleItemPosition();
        }
        // Example: last visible position 9 and first visible position 4 give 9 - 4 + 1 = 6 items.
        // With nothing laid out, both positions are typically -1, giving 1.
        int items = lastPosition - this.registerReceivers() + 1;

        return items;
    }

    @Override
    protected void onLoadMore() {
        this.getLogger().start();
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        if (GenreRecyclerFragment.this.isAdded() &&
            this.adapter != null &&
                intent != null) {
            if ("purchaseInProgress".equals(intent.getAction())) {
                // A missing extra reads as 0. The adapter is refreshed only when the id actually
                // changes, so repeated broadcasts for the same purchase don't rebind every row.
                long pid = intent.getLongExtra("inProgressId", 0l);

                if (this.adapter.getSelectedGameId() != pid) {
                    this.adapter.setSelectedGameId(pid);
                    this.adapter.notifyDataSetChanged();
                }
            } else if ("contentReloadRequest".equals(intent.getAction())) {
                reload();
            }
        }
    }

    /**
     * Every request made through here starts at offset 0 and asks for the given number of items;
     * both the initial load and reload use it.
     */
    private void requestPage2(int page) {
        Intent intent = buildRequestIntent();
        putPagingExtras(intent, 0, page);
        this.startServiceWithResult(intent);
    }

    private void handleResult(int resultCode, Bundle resultData) {
        long currentStartTimestamp = this.getStartTime();
        long startTimestamp = resultData.getLong("startTimestamp");

        // A reply from a request sent before the latest reload has an older timestamp and is
        // skipped entirely.
        if (startTimestamp == currentStartTimestamp) {
            setLoading(false);

            int offset = resultData.getInt("offset", 0);

            // On failure the host is told only for the first page. advanceOffset still runs, so
            // the spinner is replaced by the list even when it is empty.
            if (resultCode != Activity.RESULT_OK) {
                //The genre has failed loading, pass null
                if (offset == 0) this.callback.onGenreLoaded(null);
                advanceOffset();
            } else {

                GenreDTO genreDTO =
                        resultData.getParcelable("genreReferenceDTO");
                if (genreDTO == null) {
                    // A successful reply without the genre is treated as a service error and
                    // thrown.
                    throw AppUtils.newDidNotReturnForException(GenreIntentService.TAG, "genreReferenceDTO", this.genreId);
                }

                if (this.genreTitle == null) {
                    this.genreTitle = genreDTO.getBanner();
                }

                if (this.genreSubtitle == null) {
                    this.genreSubtitle = genreDTO.getDescription();
                }


                // The banner is set on every successful reply, always with the values kept from
                // the first one.
                adapter.setBanner(this.genreTitle, this.genreSubtitle);

                if (genreDTO.getGameList() != null) {
                    // The total count comes from getNumberOfAllItems, and converted games are
                    // appended to those already shown rather than replacing them.
                    setTotalCount(genreDTO.getGameList().getNumberOfAllItems());
                    if (genreDTO.getGameList().getItems() != null) {
                        List<Game> glist = Game.fromDetailsList(genreDTO.getGameList().getItems());
                        this.adapter.addGames(glist);
                        this.adapter.notifyDataSetChanged();
                    }
                }

                //Finish the loading of the genre
                if (offset == 0) callback.onGenreLoaded(genreDTO);

                // Runs on success as well as failure, ending the loading state for the view and
                // the logger.
                advanceOffset();
            }
        }
    }

    @Override
    protected void reload() {
        // Title and subtitle are cleared so the first reply after reload recaptures the banner,
        // and the games are cleared so the new first page isn't appended to old ones.
        super.reload();
        this.progressBar.setVisibility(View.VISIBLE);
        this.listContainer.setVisibility(View.GONE);
        this.genreTitle = null;
        this.genreSubtitle = null;
        this.adapter.clearGames();
        this.adapter.notifyDataSetChanged();
        this.logStartInfo();
        this.requestPage2(this.getPageLimit());
    }

    /**
     * Only toggles visibility and stops the logger; it changes no offset or paging value.
     */
    private void advanceOffset() {
        this.listContainer.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.getLogger().stop();
    }

    /**
     * To enable the grid view, this method must be called.
     */
    private void setupGridLayout() {
        int spanCount = getResources().getInteger(R.integer.grid_columns);
        // The span count is a resource, so the number of columns can vary with device
        // configuration.
        layoutManager = new GridLayoutManager(getContext(), spanCount);

        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int columns = getResources().getInteger(R.integer.grid_columns);
                // View type 0 spans every column, so with 3 columns it takes a full row, while
                // type 1 and any other type take a single cell.
                switch (adapter.getItemViewType(position)) {
                    case 0: {
                        return columns;
                    }
                    case 1: {
                        return 1;
                    }
                    default: {
                        return 1;
                    }
                }
            }
        });
    }
}
