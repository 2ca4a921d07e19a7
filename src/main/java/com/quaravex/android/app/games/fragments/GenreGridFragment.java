/*
 * Shows genres from a CMS collection in a grid and opens a genre's details screen when one is
 * tapped. Loading starts in onActivityCreated and again on reload. Replies from
 * GetCmsCollectionIntentService reach onResult, and handleResult accepts only those whose
 * startTimestamp matches the current start time, so answers to an earlier load are dropped. For
 * the first page (offset 0) the shared page's download status is set and reported to cmsListener.
 * Each accepted reply, success or failure, then shows the grid, hides the progress bar and stops
 * the logger through registerReceivers, while scroll events feed checkLoadMore for paging.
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
import android.widget.GridView;
import android.widget.ProgressBar;

import com.quaravex.android.app.games.activities.GenreDetailsActivity;
import com.quaravex.android.app.games.adapters.list.GenreGridAdapter;
import com.quaravex.android.app.games.communication.services.oe.GetCmsCollectionIntentService;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.model.DownloadStatus;
import com.quaravex.android.app.games.model.WalletEntry;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.cms.dto.CmsCollection;
import com.quaravex.android.cms.dto.GenreDTO;

import dz.ooredoo.android.app.store.R;

public class GenreGridFragment extends CmsCollectionFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView and null before then, which onBroadcastReceived checks for. Genres
     * from each accepted page are appended to it until reload clears it.
     */
    private GenreGridAdapter adapter;

    private ViewGroup gridContainer;
    private ProgressBar progressBar;

    public static GenreGridFragment newInstance(WalletEntry walletEntry) {
        GenreGridFragment fragment = new GenreGridFragment();
        buildArguments(fragment, walletEntry);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_genre_grid, container, false);
        gridContainer = (ViewGroup) view.findViewById(R.id.grid_container);
        // The grid stays hidden behind the progress bar until the first reply is handled.
        gridContainer.setVisibility(View.GONE);
        GridView grid = (GridView) view.findViewById(R.id.grid);
        View emptyView = view.findViewById(android.R.id.empty);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);

        adapter = new GenreGridAdapter(getActivity());
        // While the adapter is empty, the grid shows the android.R.id.empty view instead.
        grid.setEmptyView(emptyView);
        grid.setAdapter(adapter);
        grid.setOnScrollListener(this);
        grid.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLogger().start();
        restartLoading();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String resultAction) {
        // Replies from other workers, or replies that arrive while the fragment is not attached,
        // are ignored.
        if (isAdded() && GetCmsCollectionIntentService.WORKER_NAME.equals(resultAction)) {
            handleResult(resultCode, resultData);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GenreDTO item = adapter.getItem(position);

        // A clicked position is expected to hold a genre; a null one throws instead of starting
        // the details activity.
        if (item == null) {
            throw new IllegalArgumentException("Genre reference can't be null at this point.");
        }

        // Only the genre id and caption identify the genre here. The other arguments are null or
        // false, along with a copy of the activity's tracking data and a new GameSession.
        Intent intent = GenreDetailsActivity.createIntent(getActivity(), null, item.getGenreId(), null,
                item.getCaption(), false, getBaseActivity().copyAdobeTrackingData(), new GameSession("%s", false));

        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Every scroll event is forwarded to checkLoadMore. Scroll state changes below are ignored.
        checkLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    protected void onLoadMore() {
        getLogger().start();
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        // Broadcasts that arrive before the view exists or after the fragment is removed are
        // ignored; only contentReloadRequest has any effect.
        if (GenreGridFragment.this.isAdded() &&
                this.adapter != null) {
            if ("contentReloadRequest".equals(intent.getAction())) {
                this.reload();
            }
        }
    }

    private void handleResult(int resultCode, Bundle data) {
        // Example: if reload ran after a request went out, getStartTime has changed, so the older
        // reply's timestamp no longer matches and the whole reply is skipped, including the
        // loading flag.
        if (data.getLong("startTimestamp") == getStartTime()) {
            setLoading(false);

            int offset = data.getInt("offset", 0);

            if (resultCode != Activity.RESULT_OK) {
                // Only a failed first page marks the page FAILED and notifies the listener. A
                // failed later page, say at offset 20, leaves the status and the genres already
                // shown unchanged.
                if (offset == 0) {
                    page.setStatus(DownloadStatus.FAILED);
                    cmsListener.onPageSelected(page);
                }
                this.registerReceivers();
            } else {
                CmsCollection collection = data.getParcelable("collection");

                // A successful reply without a collection is treated as a service error and
                // thrown.
                if (collection == null) {
                    throw AppUtils.newDidNotReturnForException(GetCmsCollectionIntentService.WORKER_NAME, "collection", page.getWalletItem().getId());
                }

                // The total count is taken even when the item list is null, in which case nothing
                // is appended.
                setTotalCount(collection.getNumberOfItems());
                if (collection.getItems() != null) {
                    adapter.addGenres(collection.getItems());
                }

                if (offset == 0) {
                    page.setStatus(DownloadStatus.SUCCEEDED);
                    cmsListener.onPageSelected(page);
                }

                this.registerReceivers();
            }
        }
    }

    @Override
    protected void reload() {
        super.reload();

        progressBar.setVisibility(View.VISIBLE);
        gridContainer.setVisibility(View.GONE);

        // Old genres are cleared and paging is reset before restartLoading, so the first new page
        // starts from an empty adapter.
        adapter.clear();
        adapter.notifyDataSetChanged();

        this.logStartInfo();
        this.restartLoading();
    }

    /**
     * Called after every accepted reply, whatever its result code, so a handled reply always
     * replaces the spinner with the grid and ends the logger's timing.
     */
    private void registerReceivers() {
        gridContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        getLogger().stop();
    }
}
