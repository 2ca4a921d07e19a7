/*
 * Supplies one ViewPager page per screenshot, inflating a new view for each position and removing
 * it in destroyItem. The image view on each page stores its holder under a tag key, so the shared
 * callbacks can reach the progress bar of the page that reported. A resource flag, read once in
 * the constructor, picks how each image is set up. With the flag on, a layout-change listener is
 * attached with the artwork's template URL, width, height and a chosen scale mode. With it off, a
 * retry loader is started at once with a URL built from zero size values.
 */
package com.quaravex.android.app.games.adapters.list;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.ui.ImageRetryLoader;
import com.quaravex.android.app.games.utils.ui.ImageRetryLoader.ImageRetryCallback;
import com.quaravex.android.app.games.utils.ui.ImageSetterLayoutChangeListener;
import com.quaravex.android.app.games.utils.ui.ImageSetterLayoutChangeListener.ImageSetterCallback;
import com.quaravex.android.app.games.utils.ui.ImageSetterLayoutChangeListener.ScaleMode;
import com.quaravex.android.store.catalog.Image;

import dz.ooredoo.android.app.store.R;

/**
 * Custom adapter for Views from a fixed set of screenshots for the paged view.
 */
public class ScreenshotsPagerAdapter extends PagerAdapter {

    private Context context;
    private Image[] screenshots;
    private boolean scaleWithArtwork;

    /**
     * Both callbacks in each callback object only hide the progress bar, so the spinner goes away
     * whether the load succeeds or fails.
     */
    private ImageRetryCallback imageRetryCallback = new ImageRetryCallback() {

        @Override
        public void onReady(ImageView targetView) {
            // Reads the holder stored in instantiateItem. It is tagged before any listener or
            // loader is created, so the lookup finds it.
            ScreenshotViewHolder holder = (ScreenshotViewHolder) targetView.getTag(R.id.TAG_VIEW_HOLDER);
            holder.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailed(ImageView targetView) {
            ScreenshotViewHolder holder = (ScreenshotViewHolder) targetView.getTag(R.id.TAG_VIEW_HOLDER);
            holder.progressBar.setVisibility(View.GONE);
        }
    };

    private ImageSetterCallback imageSetterCallback = new ImageSetterCallback() {

        @Override
        public void onReady(ImageView targetView) {
            ScreenshotViewHolder holder = (ScreenshotViewHolder) targetView.getTag(R.id.TAG_VIEW_HOLDER);
            holder.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailed(ImageView targetView) {
            ScreenshotViewHolder holder = (ScreenshotViewHolder) targetView.getTag(R.id.TAG_VIEW_HOLDER);
            holder.progressBar.setVisibility(View.GONE);
        }
    };


    /**
     * Creates an instance for the specified set of screenshots.
     */
    public ScreenshotsPagerAdapter(Context context, Image[] screenshots) {
        this.context = context;

        // Determine the configuration based on available resources.
        Resources res = this.context.getResources();
        scaleWithArtwork = res.getBoolean(R.bool.screenshots_scaleWithArtworkSizeMetadata);

        this.screenshots = screenshots;
    }


    /**
     * The count is fixed at construction, because the array field is assigned only in the
     * constructor.
     */
    @Override
    public int getCount() {
        return screenshots.length;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the inflated view itself, so an identity check matches what
        // instantiateItem returns.
        return (view == object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflate a new view object for the current position.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View item = inflater.inflate(R.layout.activity_game_screenshots_item, container, false);

        // Cache view objects and assign the object as view tag.
        ScreenshotViewHolder holder = new ScreenshotViewHolder(item);
        holder.screenshot.setTag(R.id.TAG_VIEW_HOLDER, holder);

        // Get the screenshot for the given position.
        Image image = screenshots[position];

        // Assign the best suited image based on the display configuration and the added listener
        // to ensure that the image is scaled correctly.
        if (scaleWithArtwork) {

            boolean isPortraitScreen = (AppDisplayUtils.getScreenOrientation(this.context)
                    == Configuration.ORIENTATION_PORTRAIT);

            // Equal width and height count as landscape. For example, 720x1280 is portrait, while
            // 1280x720 and 800x800 are not.
            boolean isPortrait = (image.getWidth() >= image.getHeight() ? false : true);

            // Only a portrait image on a non-portrait screen scales by width. For example, a
            // 720x1280 screenshot on a landscape screen gets SCALE_WIDTH, and any image on a
            // portrait screen gets SCALE_HEIGHT.
            ScaleMode scaleMode = (!isPortraitScreen && isPortrait
                    ? ScaleMode.SCALE_WIDTH
                    : ScaleMode.SCALE_HEIGHT);

            ImageSetterLayoutChangeListener listener = new ImageSetterLayoutChangeListener(
                    this.context, holder.screenshot, image.getTemplateUrl(), image.getWidth(),
                    image.getHeight(), scaleMode, imageSetterCallback);
            holder.screenshot.addOnLayoutChangeListener(listener);

        } else {
            // This path passes zero width and height to the URL builder instead of the artwork's
            // own size.
            String imageUrl = AppUtils.buildImageUrl(image.getTemplateUrl(), 0, 0);

            ImageRetryLoader loader = new ImageRetryLoader(this.context, holder.screenshot,
                    imageUrl, imageRetryCallback);
            loader.load();
        }

        // The page is attached before it is returned, as PagerAdapter expects instantiateItem to
        // add the view it hands back.
        container.addView(item);
        return item;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


// --------------------------------------------------------------------------------
//    Helper class
// --------------------------------------------------------------------------------
    private class ScreenshotViewHolder {
        ImageView screenshot;
        ProgressBar progressBar;

        ScreenshotViewHolder(View root) {
            this.screenshot = (ImageView) root.findViewById(R.id.gameScreenshotsActivity_screenshotsPager_item);
            this.progressBar = (ProgressBar) root.findViewById(R.id.gameScreenshotsActivity_screenshotsPager_item_progressBar);
        }
    }
}
