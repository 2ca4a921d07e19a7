/*
 * Shows a highlights page as a vertical list: an optional banner row on top, then category rows,
 * each filled with a short list of games. Collection replies, for the banners and for each page in
 * the page's own display mode, land in handleCollectionResult. Each category teaser row then
 * starts a per-category request whose reply lands in handleCategoryResult. bannerStatus and
 * categoryStatus track the two loads, pendingCategoryCount counts rows still waiting, and
 * categoryTimestamps ties each outstanding category request to the start time it was sent with.
 * Accepted replies go through unregisterReceivers, which acts only once neither status is
 * IN_PROGRESS: it hides the progress bar, reports the first page's status once and may fetch the
 * next page.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.store.catalog.Teaser;
import com.quaravex.android.cms.dto.CmsCollection;
import com.quaravex.android.cms.dto.CmsItemDTO;
import com.quaravex.android.cms.dto.CollectionItemType;
import com.quaravex.android.cms.dto.TeaserContentType;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.app.games.adapters.list.HighlightsAdapter;
import com.quaravex.android.app.games.communication.services.oe.CategoryIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetCmsCollectionIntentService;
import com.quaravex.android.app.games.model.DisplayMode;
import com.quaravex.android.app.games.model.DownloadStatus;
import com.quaravex.android.app.games.model.WalletEntry;
import com.quaravex.android.app.games.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dz.ooredoo.android.app.store.R;

public class HighlightsFragment extends CmsCollectionFragment {

    /**
     * Both start IN_PROGRESS on each load and move to SUCCEEDED or FAILED as their replies arrive;
     * unregisterReceivers does nothing while either is still IN_PROGRESS.
     */
    private DownloadStatus bannerStatus;
    private DownloadStatus categoryStatus;
    /**
     * Taken from the "banners" argument; when null, no banner request is made and bannerStatus is
     * set to SUCCEEDED at once, so only the category load gates the page.
     */
    private CmsCollection bannerCollection;
    /**
     * Rows of the current page not yet settled; markCategoryDone decrements it and settles
     * categoryStatus when it reaches zero or below.
     */
    private int pendingCategoryCount;
    /**
     * Set by any failed category reply, then read and reset by markCategoryDone when the page
     * settles, so a single failure makes categoryStatus FAILED.
     */
    private boolean categoryFailed;
    /**
     * Maps a category content id to the start time its request was sent with. An entry means a
     * request is outstanding; handleCategoryResult drops replies whose id is missing or whose time
     * differs, and reload clears the map.
     */
    private LongSparseArray<Long> categoryTimestamps
            = new LongSparseArray<>();

    /**
     * Set by the first page-mode result at offset 0. The page status is then reported to
     * cmsListener once, when loading settles, and the flag is cleared.
     */
    private boolean reportPending;

    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView itemsRecyclerView;
    private HighlightsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int itemCount = layoutManager.getItemCount();
            int firstItem = layoutManager.findFirstVisibleItemPosition();
            int visibleItemCount = layoutManager.getChildCount();
            int offsetIndex = adapter.getBannerCount() > 0 ? 1 : 0;

            // Only downward scrolls (positive dy) are passed on; upward and purely horizontal
            // scrolls are ignored.
            if (dy > 0) {
                handleScrollPosition(firstItem, visibleItemCount, itemCount, offsetIndex, 0);
            }
        }
    };

    /**
     * bannerCollection may be null, in which case onActivityCreated skips the banner request; both
     * values travel in the fragment arguments under "page" and "banners".
     */
    public static HighlightsFragment newInstance(WalletEntry page, CmsCollection bannerCollection) {
        HighlightsFragment fragment = new HighlightsFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        args.putParcelable("banners", bannerCollection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Page size for collection paging; loadMoreIfNeeded compares it with the adapter's row
        // count and uses it to compute the next offset.
        setPageLimit(getResources().getInteger(R.integer.highlights_items_pageSize));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            // The adapter is null until onActivityCreated, so a configuration change before then
            // touches nothing.
            adapter.notifyDataSetChanged();
            adapter.updateBannerSize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_highlights, container, false);
        itemsRecyclerView = (RecyclerView) view.findViewById(R.id.highlights_items);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter only exists from here on; onBroadcastReceived and onConfigurationChanged
        // check for null so earlier calls do nothing.
        adapter = new HighlightsAdapter(getBaseActivity());
        itemsRecyclerView.setAdapter(adapter);
        itemsRecyclerView.addOnScrollListener(scrollListener);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        itemsRecyclerView.setLayoutManager(layoutManager);

        // Both statuses are set before any request goes out, so unregisterReceivers cannot settle
        // the page early.
        bannerStatus = DownloadStatus.IN_PROGRESS;
        categoryStatus = DownloadStatus.IN_PROGRESS;

        emptyView.setVisibility(View.GONE);

        getLogger().start();
        restartLoading();

        // With banners, their collection is requested now; without them, the top padding is
        // applied and the banner side counts as done.
        bannerCollection = (CmsCollection) getArguments().getParcelable("banners");
        if (bannerCollection != null) {
            registerReceivers();
        } else {
            advanceOffset();
            bannerStatus = DownloadStatus.SUCCEEDED;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopAutoPaging();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String type) {
        // Replies arriving after the fragment has left its activity are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }

        super.onResult(resultCode, resultData, type);
        if (type.equals(GetCmsCollectionIntentService.WORKER_NAME)) {
            handleCollectionResult(resultCode, resultData);
        } else if (type.equals(CategoryIntentService.TAG)) {
            handleCategoryResult(resultCode, resultData);
        }
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        if (!isAdded()) {
            return;
        }

        if (adapter == null) {
            return;
        }

        String action = intent.getAction();
        // Only the "contentReloadRequest" action triggers a reload; other actions are ignored.
        if ("contentReloadRequest".equals(action)) {
            reload();
        }
    }

    /**
     * Requests the banner collection in HIGHLIGHTS_BANNER mode, tagged with the current start time
     * so handleCollectionResult can match the reply; bannerCollection must be non-null.
     */
    protected void registerReceivers() {
        startServiceWithResult(GetCmsCollectionIntentService
                .buildIntent(getActivity(), bannerCollection.getId(),
                        DisplayMode.HIGHLIGHTS_BANNER, getStartTime()));
    }

    private void handleCollectionResult(int resultCode, Bundle resultData) {
        long timestamp = resultData.getLong("startTimestamp");
        // A reply sent under a different start time belongs to another load and is ignored without
        // touching any state.
        if (timestamp != getStartTime()) {
            return;
        }

        String typeName = resultData.getString("collectionTypeName");
        // Enum.valueOf throws for a null or unknown type name, so the reply must carry a valid
        // DisplayMode name.
        DisplayMode mode = DisplayMode.valueOf(typeName);
        int offset = resultData.getInt("offset", 0);

        getLogger().step(String.format(Locale.US,
                "fetchCollectionItems / %1$s / %2$d", typeName, offset));

        // Only the first page of the page's own display mode arms the one-time status report,
        // whether that reply succeeded or failed.
        if (mode == page.getDisplayMode() && offset == 0) {
            reportPending = true;
        }

        if (resultCode != Activity.RESULT_OK) {
            // The banner branch is checked first, so a HIGHLIGHTS_BANNER reply counts as banners
            // whenever banners exist; a failed reply matching neither mode leaves both statuses
            // unchanged.
            if (bannerCollection != null && mode == DisplayMode.HIGHLIGHTS_BANNER) {
                // A failed banner load still gets the same top padding as a page without banners.
                advanceOffset();
                bannerStatus = DownloadStatus.FAILED;
            } else if (mode == page.getDisplayMode()) {
                categoryStatus = DownloadStatus.FAILED;
            }
            unregisterReceivers();
        } else {
            CmsCollection result = resultData.getParcelable("collection");
            if (result == null) {
                // A successful reply without a collection throws the exception built by AppUtils,
                // naming the page's wallet item id.
                throw AppUtils.newDidNotReturnForException(
                        GetCmsCollectionIntentService.WORKER_NAME,
                        "collection",
                        page.getWalletItem().getId());
            }

            // A collection without items is handled like an empty page.
            CmsItemDTO[] items = new CmsItemDTO[0];
            if (result.getItems() != null) {
                items = result.getItems();
            }

            // banner items
            if (bannerCollection != null && mode == DisplayMode.HIGHLIGHTS_BANNER) {
                List<TeaserItem> bannerItems = new ArrayList<>(items.length);
                // Each banner item is cast to TeaserItem; any other item type throws
                // ClassCastException.
                for (CmsItemDTO item : items) {
                    bannerItems.add((TeaserItem) item);
                }
                bannerStatus = DownloadStatus.SUCCEEDED;
                adapter.addBanners(bannerItems);
                adapter.notifyDataSetChanged();
            } else if (mode == page.getDisplayMode()) {
                // teaser items
                setLoading(false);
                // The total item count feeds the hasMore check in loadMoreIfNeeded.
                setTotalCount(result.getNumberOfItems());

                // An empty first page settles the category load as SUCCEEDED with no rows, which
                // lets loadMoreIfNeeded show the empty view.
                if (items.length == 0 && offset == 0) {
                    categoryStatus = DownloadStatus.SUCCEEDED;
                } else {
                    List<TeaserItem> categoryItems = new ArrayList<>();
                    for (CmsItemDTO item : items) {
                        // Only category teasers become real rows; any other item adds a null
                        // placeholder, so categoryItems always has exactly one entry per item.
                        if (item.getItemType() == CollectionItemType.TEASER &&
                                ((TeaserItem) item).getContentType() == TeaserContentType.Category) {
                            TeaserItem teaserItem = (TeaserItem) item;
                            categoryItems.add(teaserItem);
                        } else {
                            categoryItems.add(null);
                        }
                    }

                    adapter.addCategories(categoryItems);
                    adapter.notifyDataSetChanged();

                    // One pending count per row, placeholders included. Each reply or placeholder
                    // decrements it in markCategoryDone. A category already requested (two rows
                    // of one category) gets no second request: its one reply fills both rows.
                    pendingCategoryCount = categoryItems.size();
                    if (pendingCategoryCount > 0) {
                        // Placeholder and repeat rows are settled inside this loop. Example: three
                        // rows, one placeholder and two distinct categories, leave the count at 2
                        // after the loop, and the two category replies bring it to 0.
                        for (TeaserItem teaserItem : categoryItems) {
                            if (teaserItem != null && categoryTimestamps.get(teaserItem.getContentId()) == null) {
                                requestCategory(teaserItem.getContentId());
                            } else {
                                markCategoryDone(false);
                            }
                        }
                    } else {
                        // Reached only for an empty page past offset 0, which settles the category
                        // load at once.
                        categoryStatus = DownloadStatus.SUCCEEDED;
                    }
                }
            }
            // Rechecks whether both loads have settled; after a banner reply this may be the call
            // that finishes the page.
            unregisterReceivers();
        }
    }

    /**
     * Records the request's start time for the content id before sending, then asks for the
     * category's games starting at 0, with the count taken from
     * highlights_categoryTeaser_games_count.
     */
    private void requestCategory(long teaserId) {
        long timestamp = getStartTime();
        categoryTimestamps.put(teaserId, timestamp);
        Intent intent = CategoryIntentService.createIntent(
                getActivity(), teaserId, true, false, timestamp);
        putPagingExtras(intent, 0,
                getResources().getInteger(R.integer.highlights_categoryTeaser_games_count));
        startServiceWithResult(intent);
    }

    private void handleCategoryResult(int resultCode, Bundle resultData) {
        long id = resultData.getLong("categoryId");
        long timestamp = resultData.getLong("startTimestamp");

        // Drops replies for ids with no outstanding request or with a different start time;
        // removing the entry means a duplicate reply is dropped too.
        if (categoryTimestamps.get(id) == null ||
                !categoryTimestamps.get(id).equals(timestamp)) {
            return;
        }
        categoryTimestamps.remove(id);

        if (resultCode != Activity.RESULT_OK) {
            // One failed category marks the whole category load FAILED once markCategoryDone
            // sees every row of the page done.
            categoryFailed = true;
            markCategoryDone(true);
        } else {
            Teaser result = resultData.getParcelable("category");
            if (result == null) {
                throw AppUtils.newDidNotReturnForException(
                        CategoryIntentService.TAG,
                        "category",
                        id);
            }
            // A category without a game list passes null games to the adapter for that id.
            List games = null;
            if (result.getGameList() != null) {
                games = result.getGameList().getItems();
            }

            adapter.putGameList(id, games);
            adapter.notifyDataSetChanged();
            markCategoryDone(true);
        }
    }

    /**
     * Counts one row as settled. When the count reaches zero or below while categories are still
     * IN_PROGRESS, it fixes the final status from categoryFailed and clears the flag. logRequest
     * is false for placeholder and repeat rows, so a settle caused by one of them logs no step.
     */
    private void markCategoryDone(boolean logRequest) {
        pendingCategoryCount--;
        if (pendingCategoryCount <= 0 && categoryStatus == DownloadStatus.IN_PROGRESS) {
            if (logRequest) {
                getLogger().step("fetchCategoryGames");
            }
            categoryStatus = categoryFailed ? DownloadStatus.FAILED : DownloadStatus.SUCCEEDED;
            categoryFailed = false;
        }
        // Called on every decrement; it does nothing until both loads have settled.
        unregisterReceivers();
    }

    /**
     * Runs only once both loads have settled: hides the progress bar, shows the list when any
     * category row exists, reports the page status if armed, stops the logger and may request the
     * next page.
     */
    private void unregisterReceivers() {
        if (bannerStatus != DownloadStatus.IN_PROGRESS &&
                categoryStatus != DownloadStatus.IN_PROGRESS) {
            progressBar.setVisibility(View.GONE);
            if (!adapter.isCategoriesEmpty()) {
                itemsRecyclerView.setVisibility(View.VISIBLE);
            }
            if (reportPending) {
                // The report carries categoryStatus only; a banner failure alone is not reflected
                // in the page status.
                page.setStatus(categoryStatus);
                cmsListener.onPageSelected(page);
                reportPending = false;
            }
            getLogger().stop();
            // The adapter's countCategoriesWithGames value decides whether another page is fetched
            // and whether the empty view appears.
            loadMoreIfNeeded(adapter.countCategoriesWithGames());
        }
    }

    private void loadMoreIfNeeded(int numItems) {
        // hasMore asks whether the page after nextOffset starts before totalCount. Example: limit
        // 10, total 25 and nextOffset 10 give 20 < 25, so offset 20 is requested; at nextOffset 20
        // the check is 30 < 25, which is false.
        boolean hasMore = getNextOffset() + getPageLimit() < getTotalCount();
        if (numItems < getPageLimit() && hasMore) {
            // categoryStatus goes back to IN_PROGRESS so the next page's reply must settle before
            // unregisterReceivers acts again.
            categoryStatus = DownloadStatus.IN_PROGRESS;
            int nextOffset = getNextOffset() + getPageLimit();
            requestPage(nextOffset);
            setNextOffset(nextOffset);
        }
        // The empty view shows only when the count is zero and no further page exists.
        if (numItems == 0 && !hasMore) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets views and load state, then repeats the start sequence of onActivityCreated, including
     * the banner request.
     */
    @Override
    protected void reload() {
        super.reload();

        getLogger().start();
        itemsRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        bannerStatus = DownloadStatus.IN_PROGRESS;
        categoryStatus = DownloadStatus.IN_PROGRESS;
        adapter.clear();
        categoryTimestamps.clear();
        categoryFailed = false;

        logStartInfo();
        restartLoading();

        if (bannerCollection != null) {
            registerReceivers();
        } else {
            advanceOffset();
            bannerStatus = DownloadStatus.SUCCEEDED;
        }
    }

    @Override
    protected void onLoadMore() {
        // Restarts the logger and marks categories IN_PROGRESS, so the next page's reply gates the
        // settle step.
        getLogger().start();
        categoryStatus = DownloadStatus.IN_PROGRESS;
    }

    /**
     * Sets only the top padding, from highlights_items_paddingTop, keeping the other three sides;
     * applied when there are no banners or the banner load failed.
     */
    private void advanceOffset() {
        itemsRecyclerView.setPadding(
                itemsRecyclerView.getPaddingLeft(),
                getResources().getDimensionPixelSize(R.dimen.highlights_items_paddingTop),
                itemsRecyclerView.getPaddingRight(),
                itemsRecyclerView.getPaddingBottom());
    }

}
