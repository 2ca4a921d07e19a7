/*
 * Builds the highlights screen as a vertical list. When banners exist, the first row is a paging
 * banner carousel; every other row is a category teaser with its own horizontal game list. Callers
 * add banners, categories and per-category game lists, then refresh the adapter, and category
 * positions shift by one while a banner row exists. The banner row shares state with the page
 * listener, the bitmap callback and the paging timer through weak references to its holder and
 * adapter, the indicators array and currentPage. A Handler reposts a runnable to advance pages;
 * dragging or clear stops it, and releasing the finger or rebinding starts it again.
 */
package com.quaravex.android.app.games.adapters.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.activities.CategoryDetailsActivity;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.ui.BannerSize;
import com.quaravex.android.app.games.utils.ui.CustomLinearLayoutManager;
import com.quaravex.android.app.games.utils.ui.SpacingItemDecoration;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.store.catalog.Game;

import dz.ooredoo.android.app.store.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HighlightsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private AbstractActivity activity;
    /**
     * Banner teasers shown in the carousel; when this list is not empty, all of them share adapter
     * position 0.
     */
    private List<TeaserItem> banners = new ArrayList<>();
    private Handler handler = new Handler();
    private int pagingPeriod;
    private List<TeaserItem> categories = new ArrayList<>();
    /**
     * Game lists keyed by category id and filled by putGameList; a category whose list is missing
     * or empty is bound as a zero-height row.
     */
    private LongSparseArray<List<Game>> gameListsByCategory = new LongSparseArray<>();

    /**
     * Weak references let the latest banner holder and banner adapter be collected when the row
     * goes away; getPager and the callbacks then see null and do nothing.
     */
    private WeakReference<HighlightsViewHolder> bannerHolder;
    private WeakReference<HighlightsBannerAdapter> bannerAdapter;
    /**
     * One indicator image per banner, rebuilt by createIndicators and restyled by onPageSelected;
     * clear replaces it with an empty array.
     */
    private ImageView[] indicators;
    /**
     * The page last selected in the pager, used to pick the active indicator and to match loaded
     * bitmaps to the visible banner.
     */
    private int currentPage;

    public HighlightsAdapter(AbstractActivity a) {
        activity = a;
        pagingPeriod = activity.getResources().getInteger(R.integer.highlights_banner_automaticPaging_timerSchedulePeriod);
    }

    public int getBannerCount() {
        return banners.size();
    }

    @Override
    public int getItemCount() {
        // Example: 3 banners and 5 categories give 6 rows, while no banners and 5 categories give
        // 5 rows, since all banners share one row.
        boolean hasBanners = banners.size() > 0;
        int count = 0;
        if (hasBanners)
            count += 1;
        count += categories.size();

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the banner row and type 1 is a category row; onCreateViewHolder builds the
        // holder from this value.
        if (position == 0 && banners.size() > 0)
            return 0;
        else
            return 1;
    }

    private TeaserItem getCategory(int position) {
        TeaserItem category = null;
        // Category rows start after the banner row, so with banners, adapter position 3 maps to
        // categories index 2; without banners, the index equals the position.
        if (banners.size() > 0)
            category = categories.get(position - 1);
        else
            category = categories.get(position);

        return category;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            ViewGroup layout = (ViewGroup) inflater
                    .inflate(R.layout.fragment_highlights_banner, parent, false);
            HighlightsViewHolder appHolder = new HighlightsViewHolder(layout);

            layout.setTag(appHolder);

            // Keeps the newest banner holder so getPager can reach the carousel outside of
            // binding.
            bannerHolder = new WeakReference<>(appHolder);

            holder = appHolder;
        } else if (viewType == 1) {
            ViewGroup layout = (ViewGroup) inflater
                    .inflate(R.layout.fragment_highlights_category_teaser, parent, false);
            CategoryTeaserViewHolder categoryHolder = new CategoryTeaserViewHolder(layout);

            layout.setTag(categoryHolder);
            // The row and its "more" button both carry the holder as their tag and share
            // onCategoryClick, so tapping either one opens the same category.
            layout.setOnClickListener(onCategoryClick);

            categoryHolder.getMoreButton().setTag(categoryHolder);
            categoryHolder.getMoreButton().setOnClickListener(onCategoryClick);

            int spacing = (int)activity.getResources()
                .getDimension(R.dimen.highlightsCategoryTeaser_games_spacing);
            // SpacingItemDecoration gets half of the spacing dimension; onScroll uses the same
            // spacing / 2 when it computes snap offsets.
            categoryHolder.getGamesList().addItemDecoration(
                new SpacingItemDecoration(spacing / 2));
            // The list is tagged with its holder so onScroll can find which category it shows.
            categoryHolder.getGamesList().setTag(categoryHolder);
            categoryHolder.getGamesList().addOnScrollListener(onScroll);

            holder = categoryHolder;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HighlightsViewHolder) {
            final HighlightsViewHolder appHolder = (HighlightsViewHolder) holder;
            // Each bind creates a new banner adapter over the banner list and replaces the weak
            // reference, so the callbacks read the adapter that was bound last.
            HighlightsBannerAdapter appAdapter = new HighlightsBannerAdapter(activity, onBitmapLoaded);
            appAdapter.setItems(banners);
            appHolder.getPager().setAdapter(appAdapter);

            bannerAdapter = new WeakReference<>(appAdapter);

            // BannerPageChangeListener gets the pager and the weak adapter, with
            // pageChangeListener as its delegate. Existing listeners are cleared first so that
            // rebinding does not stack them.
            BannerPageChangeListener listener = new BannerPageChangeListener(appHolder.getPager(),
                bannerAdapter);
            listener.setDelegate(pageChangeListener);
            appHolder.getPager().clearOnPageChangeListeners();
            appHolder.getPager().addOnPageChangeListener(listener);
            // onTouch pauses automatic paging while the finger moves and restarts it on release.
            appHolder.getPager().setOnTouchListener(onTouch);

            // Trigger the first load
            appAdapter.notifyDataSetChanged();

            // Create indicators
            createIndicators(appHolder.getIndicator());

            // Start the automatic paging
            startAutoPaging();
        } else if (holder instanceof CategoryTeaserViewHolder) {
            CategoryTeaserViewHolder categoryHolder = (CategoryTeaserViewHolder) holder;
            // Rows without games stay in the list but get a height of 0, so adapter positions
            // still line up with the categories list.
            TeaserItem args = getCategory(position);

            // Check to categories has games
            if (args != null && hasGames(args.getId())) {
                // Set the categories root view params if the categories contains games
                categoryHolder.getRoot().setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                String title = args.getTitle();
                categoryHolder.getTitle().setText(title);

                // A new layout manager and a new GameTeaserAdapter2 are set on every bind with
                // games, so a recycled row shows only the current category's games.
                categoryHolder.getGamesList().setLayoutManager(new CustomLinearLayoutManager(activity));
                List<Game> gameTeasers = gameListsByCategory.get(args.getId());
                GameTeaserAdapter2 gameAdapter = new GameTeaserAdapter2(activity, title, gameTeasers);
                categoryHolder.getGamesList().setAdapter(gameAdapter);
                gameAdapter.notifyDataSetChanged();
            } else {
                // Set the categories root view params if the categories not contains games
                categoryHolder.getRoot().setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        }
    }

    public void updateBannerSize() {
        ViewPager banner = getPager();
        if (banner != null) {
            // The height comes from AppUtils.inverseProportionalValue applied to the old width,
            // the old height and the new oriented width, so it must be computed before the width
            // is overwritten.
            int orientedWidth = AppDisplayUtils.getOrientedWidth(activity);
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            params.height = AppUtils.inverseProportionalValue(params.width, params.height, orientedWidth);
            params.width = orientedWidth;
            banner.setLayoutParams(params);
        }
    }

    private void applyBannerSize(BannerSize size) {
        ViewPager banner = getPager();
        if (banner != null) {
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            // With a known bitmap size, the banner gets the full oriented width and a height
            // derived from that size. Without a size, only the height falls back to the default
            // dimension and the width stays as it was.
            if (size != null) {
                params.width = AppDisplayUtils.getOrientedWidth(activity);
                params.height = AppUtils.inverseProportionalValue(size.getWidth(), size.getHeight(), params.width);
            } else {
                // Set default height
                params.height = (int)activity.getResources()
                    .getDimension(R.dimen.highlights_banner_defaultHeight);
            }
            banner.setLayoutParams(params);
        }
    }

    private RecyclerView.OnScrollListener onScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Snaps the horizontal list when a scroll settles. It does nothing if the list has no
            // children or its last game is already fully visible, so the end of the list is not
            // pulled back.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                CategoryTeaserViewHolder categoryHolder = (CategoryTeaserViewHolder) recyclerView.getTag();
                CustomLinearLayoutManager layoutManager = (CustomLinearLayoutManager) recyclerView.getLayoutManager();
                if (categoryHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    TeaserItem args = getCategory(categoryHolder.getAdapterPosition());
                    List<Game> gameTeasers = gameListsByCategory.get(args.getId());
                    if (layoutManager.getChildCount() != 0 && gameTeasers != null
                            && layoutManager.findLastCompletelyVisibleItemPosition() != gameTeasers.size() - 1) {
                        View itemView = layoutManager
                            .findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                        int itemLeft = itemView.getLeft();
                        int itemWidth = itemView.getLayoutParams().width;
                        int itemRight = itemLeft + itemWidth;

                        int screenWidth = activity.getWindow().getWindowManager()
                            .getDefaultDisplay().getWidth();
                        int spacing = (int)activity.getResources()
                                .getDimension(R.dimen.highlightsCategoryTeaser_games_spacing);
                        int padding = (int)activity.getResources()
                                .getDimension(R.dimen.highlightsCategoryTeaser_games_paddingHorizontal);

                        boolean isRtl = AppDisplayUtils.isRtlLanguage();
                        if (isRtl) {
                            // Right-to-left mirror of the branch below, measured from the card's
                            // right edge against the screen width.
                            if (itemRight > screenWidth + itemWidth / 2)
                                categoryHolder.getGamesList()
                                    .smoothScrollBy(-(screenWidth - (itemRight - itemWidth))
                                        + padding - spacing/2, 0);
                            else
                                categoryHolder.getGamesList()
                                    .smoothScrollBy(itemRight - screenWidth
                                        + padding + spacing/2, 0);
                        } else {
                            // If more than half of the first visible card has left the screen, the
                            // list scrolls forward to bring the next card to the padding;
                            // otherwise it scrolls back to this card. Example: width 400, padding
                            // 32, spacing 16. A left edge of -250 is below -200, so the list
                            // scrolls by 400 - 250 - 24 = 126 px; a left edge of -100 scrolls by
                            // -100 - 40 = -140 px.
                            if (itemLeft < -itemWidth / 2)
                                categoryHolder.getGamesList()
                                    .smoothScrollBy(itemWidth + itemLeft
                                        - (padding - spacing/2), 0);
                            else
                                categoryHolder.getGamesList()
                                    .smoothScrollBy(itemLeft - (padding + spacing/2), 0);
                        }
                    }
                }
            }
        }
    };

    public void addBanners(List<TeaserItem> args) {
        // Neither add method notifies the RecyclerView, so callers need to refresh it after
        // adding.
        banners.addAll(args);
    }

    public void addCategories(List<TeaserItem> args) {
        categories.addAll(args);
    }

    public boolean isCategoriesEmpty() {
        return categories.isEmpty();
    }

    public void putGameList(long id, List<Game> gameTeasers) {
        // Replaces any list already stored under the same id; the row only shows the new list
        // after it is bound again.
        gameListsByCategory.put(id, gameTeasers);
    }

    public void clear() {
        // Stop the automatic paging
        stopAutoPaging();

        // Empty the banner list and init related resources
        banners.clear();
        // banners is already empty here, so this creates a zero-length array that onPageSelected
        // can loop over without touching old indicator views.
        indicators = new ImageView[banners.size()];
        currentPage = 0;

        // Clean related objects
        ViewPager pager = getPager();
        // Detaching the adapter drops the pager's pages; the game lists map is not cleared by this
        // method.
        if (pager != null)
            pager.setAdapter(null);

        // Empty the categories list
        categories.clear();
        notifyDataSetChanged();
    }

    private View.OnClickListener onCategoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The holder comes from the tag set in onCreateViewHolder on both the row and the
            // "more" button.
            CategoryTeaserViewHolder categoryHolder = (CategoryTeaserViewHolder) view.getTag();
            if (categoryHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            TeaserItem args = getCategory(categoryHolder.getAdapterPosition());

            long categoryId = args.getId();
            String categoryName = args.getTitle();

            Bundle params = new Bundle();
            params.putString("", "");

            GameSession session = new GameSession("%s", true);

            // Opens the category details screen with the category id and title, the bundle and a
            // new GameSession; the remaining arguments are null, false or 0.
            Intent intent = CategoryDetailsActivity.createIntent(
                activity, null, categoryId, null, categoryName, false, false, params, session, 0);
            activity.startActivity(intent);
        }
    };
    
    private ViewPager getPager() {
        // Returns null when no banner row was created, when its holder was collected, or when it
        // has no pager, so every caller checks for null.
        if (bannerHolder != null && bannerHolder.get() != null
                && bannerHolder.get().getPager() != null)
            return bannerHolder.get().getPager();

        return null;
    }

    private boolean hasGames(long id) {
        List<Game> gameTeasers = gameListsByCategory.get(id);
        // A missing entry and an empty list both count as having no games.
        boolean isEmpty = gameTeasers == null || gameTeasers.isEmpty();

        return !isEmpty;
    }

    public int countCategoriesWithGames() {
        int count = 0;
        // Counts entries in the game lists map, not in categories, so lists stored for ids outside
        // the category list are counted too.
        for (int i = 0; i < gameListsByCategory.size(); i++) {
            if (hasGames(gameListsByCategory.keyAt(i)))
                count += 1;
        }

        return count;
    }

    private void createIndicators(ViewGroup container) {
        // Initialize the indicators array cache
        indicators = new ImageView[banners.size()];
        // Clear the indicators container
        container.removeAllViews();
        // Check the banners count
        if (banners.size() == 1) {
            // Make invisible the indicators container
            container.setVisibility(View.GONE);
        } else {
            // Reached for zero banners or for two or more; a single banner hides the row instead.
            // With zero banners the loop runs no times and the container stays visible but empty.
            container.setVisibility(View.VISIBLE);
            // Create one indicator per banner
            for (int i = 0; i < banners.size(); i++) {
                // Initialize once the indicator image view
                indicators[i] = new ImageView(activity);
                // Determine the icon drawable by index
                int resource = 0, margin = 0;
                // The first indicator starts out active; onPageSelected restyles all of them
                // afterwards.
                if (i == 0) {
                    resource = R.drawable.highlights_banner_indicator_active;
                    margin = activity.getResources().getDimensionPixelSize(R.dimen.highlights_banner_indicator_active_margin);
                    indicators[i].setContentDescription("active");
                } else {
                    resource = R.drawable.highlights_banner_indicator_inactive;
                    margin = activity.getResources().getDimensionPixelSize(R.dimen.highlights_banner_indicator_inactive_margin);
                    indicators[i].setContentDescription("inactive");
                }
                // Set the image to the indicator
                indicators[i].setImageDrawable(ContextCompat.getDrawable(activity, resource));
                // Create the layout params
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Set margin to the layout params
                params.setMargins(margin, 0, margin, 0);
                // Add the indicator to the container
                container.addView(indicators[i], params);
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Store current page position
            currentPage = position;
            // Scan all the indicators to set them correctly
            for (int i = 0; i < indicators.length; i++) {
                // Determine the icon drawable by index and position
                int resource, margin;
                String description;
                // currentPage is stored before this loop, and every indicator is restyled rather
                // than only the old and new ones, so exactly the indicator at the selected index
                // ends up active.
                if (i == currentPage) {
                    resource = R.drawable.highlights_banner_indicator_active;
                    margin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.highlights_banner_indicator_active_margin);
                    description = "active";
                } else {
                    resource = R.drawable.highlights_banner_indicator_inactive;
                    margin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.highlights_banner_indicator_inactive_margin);
                    description = "inactive";
                }
                // Create the layout params
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Set margin to the layout params
                params.setMargins(margin, 0, margin, 0);
                // Set the image to the indicator
                indicators[i].setImageDrawable(ContextCompat.getDrawable(activity, resource));
                // Apply the layout params to the indicator
                indicators[i].setLayoutParams(params);
                // Apply the content description
                indicators[i].setContentDescription(description);
            }

            // Resize the banner to the selected item's size
            if (bannerAdapter != null && bannerAdapter.get() != null) {
                // After the indicators are updated, the pager height follows the selected banner's
                // stored bitmap size, or the default height when no size is known yet.
                HighlightsBannerAdapter adapter = bannerAdapter.get();
                TeaserItem teaser = adapter.getItem(currentPage);
                BannerSize size = adapter.getBitmapSize(teaser);
                applyBannerSize(size);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private HighlightsBannerAdapter.OnBannerUpdateListener onBitmapLoaded =
        new HighlightsBannerAdapter.OnBannerUpdateListener() {
        @Override
        public void onBannerUpdated(String imageUrl, Bitmap bitmap) {
            // Retrieve the app pager
            ViewPager pager = getPager();
            // Refresh the widgets only if the bitmap is for the current one
            if (pager != null && bannerAdapter != null
                    && bannerAdapter.get() != null
                    && bannerAdapter.get().getItemCount() != 0
                    && bannerAdapter.get().getItem(currentPage).getImageUrl().equals(imageUrl)) {
                int orientedWidth = AppDisplayUtils.getOrientedWidth(activity);
                ViewGroup.LayoutParams params = pager.getLayoutParams();
                params.width = orientedWidth;
                params.height = AppUtils.inverseProportionalValue(
                    bitmap.getWidth(), bitmap.getHeight(), orientedWidth);
                pager.setLayoutParams(params);
            }
        }
    };

    private View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MOVE pauses the timer, and ACTION_UP or ACTION_CANCEL restarts it with a full
            // period.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    stopAutoPaging();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startAutoPaging();
                    break;
            }

            // Returning false leaves the event to the ViewPager, so swiping still works.
            return false;
        }
    };

    /**
     * Advances one page with animation and reposts itself, so paging repeats every pagingPeriod
     * milliseconds until removed; if there is no pager or no pages, the chain stops.
     */
    private Runnable autoPageRunnable = new Runnable() {
        @Override
        public void run() {
            // Retrieve the app pager
            ViewPager pager = getPager();
            // Do the action only if there are pages
            if (pager != null && bannerAdapter != null
                    && bannerAdapter.get() != null
                    && bannerAdapter.get().getItemCount() != 0) {
                // Set next page to the pager
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                // Schedule the automatic paging again
                handler.postDelayed(autoPageRunnable, pagingPeriod);
            }
        }
    };

    private void startAutoPaging() {
        // Removing pending callbacks first keeps a single runnable chain, so repeated binds or
        // touches do not make paging faster.
        handler.removeCallbacks(autoPageRunnable);
        handler.postDelayed(autoPageRunnable, pagingPeriod);
    }

    public void stopAutoPaging() {
        // Also called by clear before the banners are emptied, so no pending page change runs
        // after clearing.
        handler.removeCallbacks(autoPageRunnable);
    }
}
