/*
 * Shows a CMS collection as a scrolling list of games under an optional banner image and
 * description, filled by results from the collection service. Loading starts in onActivityCreated
 * and starts again on reload. Each result is checked against getStartTime so that results from an
 * older load are dropped, and an accepted result appends items to the adapter and passes the total
 * to setTotalCount, while onScroll feeds handleScrollPosition. Only the page at offset zero
 * reports success or failure to the page listener. Taps either request a game action in place or
 * open the details screen, and local broadcasts move the in-progress purchase marker or trigger a
 * full reload.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.quaravex.android.app.games.application.StubDefaults;
import com.quaravex.android.app.games.communication.services.oe.GetCmsCollectionIntentService;
import com.quaravex.android.app.games.model.DownloadStatus;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.model.WalletEntry;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.views.ResizableImageView;
import com.quaravex.android.cms.dto.CmsCollection;
import com.quaravex.android.store.catalog.BannerImage;

import dz.ooredoo.android.app.store.R;

/**
 * A fragment representing a list of Items.
 */
public class ListRowFragment extends CmsCollectionFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {


    private TextView descriptionText;

    private ResizableImageView bannerImageView;
    private View bannerSeparator;
    /**
     * While description or banner is still null, each accepted result tries to bind it; once bound
     * it stays until reload sets it back to null.
     */
    private String description;
    private BannerImage banner;
    private ViewGroup listContainer;
    private ListView listView;
    private ProgressBar loadingIndicator;
    private GameListAdapter adapter;

    /**
     * Instantiates the correct implementation of this fragment
     * given the details of the request.
     */
    public static ListRowFragment newInstance(WalletEntry walletEntry) {
        ListRowFragment page = new ListRowFragment();
        buildArguments(page, walletEntry);
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article_list, container, false);

        listContainer = (ViewGroup) rootView.findViewById(R.id.list_container);
        // Hidden until the first result is handled, when finishLoading shows it and hides the
        // progress bar.
        listContainer.setVisibility(View.GONE);
        listView = (ListView) rootView.findViewById(R.id.list);
        View emptyText = rootView.findViewById(android.R.id.empty);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading);
        listView.setEmptyView(emptyText);
        View bannerView = inflater.inflate(R.layout.fragment_article_list_banner, listView, false);
        bannerImageView = (ResizableImageView) bannerView.findViewById(R.id.articleList_banner_image);
        descriptionText = (TextView) bannerView.findViewById(R.id.articleList_banner_description);
        bannerSeparator = bannerView.findViewById(R.id.articleList_banner_separator);
        // Header and footer views are added as not selectable before the adapter is set, so they
        // sit around the games.
        listView.addHeaderView(bannerView, null, false);
        View spacingHeaderView = inflater.inflate(R.layout.fragment_article_list_top_spacing, listView, false);
        listView.addHeaderView(spacingHeaderView, null, false);
        View spacingFooterView = inflater.inflate(R.layout.fragment_article_list_bottom_spacing, listView, false);
        // With two headers and one footer, list positions include these rows, which is why
        // onItemClick resolves items through the list view and onScroll passes the header and
        // footer counts on.
        listView.addFooterView(spacingFooterView, null, false);

        adapter = new GameListAdapter(getBaseActivity().getApp(), getAppServices(), getAdobeTracker(), getBaseActivity().getWalletCache(), getActivity(), getBaseActivity());
        listView.setAdapter(adapter);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLogger().start();
        // The logger starts before the first load, and finishLoading stops it once a result has
        // been handled.
        restartLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBannerSize();
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter before its views are destroyed, and the next onCreateView creates a
        // new one.
        adapter.release();
        super.onDestroyView();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String tag) {
        // Results that arrive after the fragment left its activity, or that come from other
        // workers, are ignored.
        if (isAdded() && GetCmsCollectionIntentService.WORKER_NAME.equals(tag)) {
            handleCollectionResult(resultCode, resultData);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Game item = (Game) listView.getItemAtPosition(i);
        // A direct action applies only when the externalRedirect_enabled resource is true, the
        // game has a price and its types include StubDefaults.EMPTY_ITEMS; any other tap opens the
        // details screen for row id l.
        if (getBaseActivity().getResources().getBoolean(R.bool.externalRedirect_enabled)
                && item.hasPrice()
                && item.containsType(StubDefaults.EMPTY_ITEMS)) {
            if (adapter.getLastGameId() == 0L) { // if there is no game marked as "in progress" for purchase
                getBaseActivity().onGameActionRequested(item);
                // Marking the tapped game blocks further direct actions until the marker returns
                // to 0, for example through a purchaseInProgress broadcast that carries no id.
                adapter.setLastGameId(item.getId());
                adapter.notifyDataSetChanged();
            }
        } else {
            startActivity(GameDetailsActivity.createIntent(getContext(), null, l, null, item.getTitle(), false, false, getBaseActivity().copyAdobeTrackingData(), null));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwards the visible window together with the header count (2) and the footer count (1).
        handleScrollPosition(firstVisibleItem, visibleItemCount, totalItemCount, listView.getHeaderViewsCount(), listView.getFooterViewsCount());
    }

    @Override
    protected void onLoadMore() {
        // Starts the logger again for each further page, and finishLoading stops it when that
        // page's result is handled.
        getLogger().start();
    }

    @Override
    public void onBroadcastReceived(final Context context, final Intent intent) {

        if (!isAdded() || adapter == null || intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("purchaseInProgress".equals(action)) {
            // A missing extra reads as 0, which clears the marker, and the adapter is refreshed
            // only when the id actually changes.
            long id = intent.getLongExtra("inProgressId", 0L);
            if (adapter.getLastGameId() != id) {
                adapter.setLastGameId(id);
                adapter.notifyDataSetChanged();
            }
        } else if ("contentReloadRequest".equals(action)) {
            reload();
        }
    }

    private void handleCollectionResult(int resultCode, Bundle data) {
        long requestStartTime = data.getLong("startTimestamp");

        // Each load is stamped with a start time, so after a reload a result from the earlier load
        // carries a different startTimestamp and is discarded.
        if (requestStartTime != getStartTime()) {
            // result of another load operation
            return;
        }

        setLoading(false);
        // Offset 0 marks the first page, and only that page changes the page status.
        int offset = data.getInt("offset", 0);

        if (resultCode != Activity.RESULT_OK) {
            if (offset == 0) {
                page.setStatus(DownloadStatus.FAILED);
                cmsListener.onPageSelected(page);
            }
            // Even on failure the list container is shown, so pages loaded earlier stay visible or
            // the empty view appears.
            finishLoading();
            return;
        }

        CmsCollection collection = data.getParcelable("collection");
        if (collection == null) {
            // An OK result without a collection is thrown as an error naming the worker, the
            // missing key and the wallet item id.
            throw AppUtils.newDidNotReturnForException(GetCmsCollectionIntentService.WORKER_NAME,
                    "collection",
                    page.getWalletItem().getId()
            );
        }

        if (banner == null) {
            banner = collection.getBanner();
            // The image and separator become visible only when bindImage reports success, and the
            // size is set before they are shown.
            if (AppDisplayUtils.bindImage(getActivity(), bannerImageView, banner)) {
                updateBannerSize();
                bannerImageView.setVisibility(View.VISIBLE);
                bannerSeparator.setVisibility(View.VISIBLE);
            }
        }

        if (description == null) {
            description = collection.getDescription();
            if (!TextUtils.isEmpty(description)) {
                descriptionText.setText(description);
                descriptionText.setVisibility(View.VISIBLE);
                // The separator is shown when either the banner or the description is present.
                bannerSeparator.setVisibility(View.VISIBLE);
            }
        }

        setTotalCount(collection.getNumberOfItems());

        if (collection.getItems() != null) {
            // Items are appended, so each page extends the list, and reload clears them before
            // loading again.
            adapter.addGames(collection.getItems());
        }

        if (offset == 0) {
            page.setStatus(DownloadStatus.SUCCEEDED);
            cmsListener.onPageSelected(page);
        }

        finishLoading();
    }

    @Override
    protected void reload() {
        // Header state and list contents are reset after the parent's reload and before loading
        // restarts, so the next first page binds the banner and description again.
        super.reload();

        getLogger().start();

        // Clear existing data
        loadingIndicator.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        bannerImageView.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        bannerSeparator.setVisibility(View.GONE);
        banner = null;
        description = null;
        adapter.clear();
        adapter.notifyDataSetChanged();

        logStartInfo();
        restartLoading();
    }

    private void updateBannerSize() {
        int width = AppDisplayUtils.getOrientedWidth(getContext());
        // Fits the banner view to the screen width in the current orientation, both after binding
        // and on each configuration change.
        AppDisplayUtils.sizeImageView(bannerImageView, banner, width);
    }

    private void finishLoading() {
        listContainer.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
        getLogger().stop();
    }
}
