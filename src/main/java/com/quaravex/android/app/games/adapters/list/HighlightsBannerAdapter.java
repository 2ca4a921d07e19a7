package com.quaravex.android.app.games.adapters.list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.TeaserIntents;
import com.quaravex.android.app.games.utils.ui.BannerSize;
import com.quaravex.android.cms.dto.TeaserItem;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View pager adapter to display the banner cells at the top of the highlights screen.
 */
public class HighlightsBannerAdapter extends PagerAdapter {

    private OnBannerUpdateListener bannerListener;
    private List<TeaserItem> items = new ArrayList<>();

    // Sizes of the loaded banner bitmaps, keyed by image URL.
    private Map<String, BannerSize> bitmapSizes = new HashMap<>();

    // Reference to the activity, used as context.
    private AbstractActivity activity;


    // Click listener used to react on clicks on a banner.
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TeaserItem teaserItem = (TeaserItem) view.getTag();

            // Create the bundle passed along with the teaser.
            Bundle trackingData = new Bundle();
            trackingData.putString("", "");
            trackingData.putString("", "");

            // Add an extra entry, if the item's category is one of the promotion categories.
            int[] promoCategoryIds = activity.getResources().getIntArray(R.array.promo_categoryIds);
            for (int id : promoCategoryIds) {
                if (id == teaserItem.getCategoryId()) {
                    trackingData.putString("", "");
                }
            }

            // Open the selected teaser item.
            TeaserIntents.openTeaser(activity, teaserItem, trackingData, null);
        }
    };


    /**
     * Creates an instance for the specified parent activity.
     */
    public HighlightsBannerAdapter(AbstractActivity activity, OnBannerUpdateListener listener) {
        this.activity = activity;
        this.bannerListener = listener;
    }


    @Override
    public int getCount() {
        // With more than one item, a copy of the last item is put in front and a copy of the first
        // at the end to allow wrapping. For example, three items A, B, C give five pages: C, A, B,
        // C, A.
        return (items.size() > 1 ? items.size() + 2 : items.size());
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Load the view, representing the screen that shows the banner image.
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without attaching; the view is added to the container further down.
        View itemView = inflater.inflate(R.layout.fragment_highlights_banner_image, container, false);
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.fragment_highlights_banner_image);

        // Get the CMS information item object for the given position.
        final TeaserItem item = getItemAt(position);

        // Load the banner image into the image view and calculate the rendered bitmap size.
        String imageUrl = AppUtils.toAbsoluteUrl(item.getImageUrl());
        Drawable imagePlaceholder = ContextCompat.getDrawable(activity, R.drawable.placeholder);

        Glide.with(activity)
                .load(imageUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(imagePlaceholder)
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> galleryAnimation) {

                        // Sizes are keyed by the item's raw image URL, the same key that
                        // getBitmapSize uses.
                        bitmapSizes.put(item.getImageUrl(), new BannerSize(resource.getWidth(), resource.getHeight()));
                        // The scale type changes only once the bitmap arrives, so the placeholder
                        // keeps the layout's scaling.
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(resource);
                        // An item that also appears as an edge copy is loaded twice, so this can
                        // fire more than once for the same URL.
                        bannerListener.onBannerUpdated(item.getImageUrl(), resource);
                    }
                });

        // Set the title of the current item as content description.
        imageView.setContentDescription(item.getTitle().toString());

        // Store a reference to the full item data objects and add a click listener.
        itemView.setTag(item);
        itemView.setOnClickListener(clickListener);

        // Add the created view to the container and return the created view.
        container.addView(itemView);
        return itemView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    /**
     * Updates the list of rendered and presented items.
     *
     * @param items The list of items to render in the banner.
     */
    public void setItems(List<TeaserItem> items) {
        // Does not notify observers; the caller must call notifyDataSetChanged afterwards.
        this.items = items;
    }


    /**
     * Returns the total number of items represented by this instance.
     */
    public int getItemCount() {
        // The number of real items, without the two edge copies that getCount adds.
        return items.size();
    }


    /**
     * Returns the size of the banner image that was used for rendering in the adapter.
     *
     * @param item Information item to get the size from.
     * @return The size of the banner image, that has already been displayed in the adapter.
     */
    public BannerSize getBitmapSize(TeaserItem item) {
        // Returns null until that item's image has finished loading at least once.
        return bitmapSizes.get(item.getImageUrl());
    }


    /**
     * Returns the CMS information item at the specified index. Be aware, that this might differ from
     * the items shown in the adapter since we're using wrap around for scrolling.
     */
    public TeaserItem getItem(int position) {
        // Indexes the real item list. Pager positions must go through getItemAt instead.
        return items.get(position);
    }


    /**
     * Get the {@code TeaserItem} instance at the given position.
     *
     * @param position The position 0-based index to get.
     * @return The vo object used to display at the given position.
     */
    private TeaserItem getItemAt(int position) {

        TeaserItem item;
        // With three items, positions 0 to 4 map to items 2, 0, 1, 2, 0. With a single item,
        // getCount is 1 and position 0 maps to item 0.
        if (position == 0) {
            item = items.get(items.size() - 1);
        } else if (position == items.size() + 1) {
            item = items.get(0);
        } else {
            item = items.get(position - 1);
        }

        return item;
    }


    /**
     * Callback notified by the adapter when a banner image has been loaded.
     */
    public interface OnBannerUpdateListener {

        /**
         * Called when a banner image has been loaded.
         *
         * @param url The image URL to identify which banner image has changed.
         * @param image The bitmap object used to display the banner image.
         */
        void onBannerUpdated(String url, Bitmap image);
    }

}
