package com.quaravex.android.app.games.adapters.list;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.ui.ImageResourceSetter;

import dz.ooredoo.android.app.store.R;

/**
 * Adapter for the tutorial's view pager.
 * Populates view pager with intermediate pages and with the last page.
 *
 */
public class TutorialPagerAdapter extends PagerAdapter {

    /** Page type of the intermediate tutorial pages. */
    private static final int TYPE_INTERMEDIATE = 0;
    /** Page type of the last tutorial page. */
    private static final int TYPE_LAST = 1;

    /** Activity where this adapter is used. */
    private Activity activity;
    /** Flag indicating is trial mode or paid game. */
    private boolean trialMode;

    /** Ids of resources of the intermediate tutorial pages. */
    private int[] pageImageIds;

    /** Adobe tracking states of the intermediate tutorial pages. */
    private String[] pageTrackingStates;
    /** Adobe tracking state of the last tutorial page. */
    private String lastPageTrackingState;

    /** Listener for tutorial adapter. */
    private TutorialPageListener listener;

    /**
     * Resources are read once here, so the page count and tracking states stay fixed for the
     * adapter's lifetime.
     */
    public TutorialPagerAdapter(Activity activity, boolean trialMode, TutorialPageListener listener) {
        this.activity = activity;
        this.trialMode = trialMode;
        this.listener = listener;

        // Needs the activity field, which must already be assigned above.
        pageImageIds = loadImageResourceIds(R.array.tutorial_page_intermediate_image_resources);
        pageTrackingStates = activity.getResources().getStringArray(R.array.tutorial_page_intermediate_adobeTrackingStates);
        lastPageTrackingState = activity.getString(R.string.tutorial_page_last_adobeTrackingState);
    }

    @Override
    public int getCount() {
        // One page per intermediate image plus the last page. For example, 3 images give 4 pages:
        // positions 0 to 2 are intermediate and 3 is last. No images gives only the last page.
        return pageImageIds.length + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = null;
        // The last page sits at the position just past the intermediate images.
        boolean lastPage = (position == pageImageIds.length);
        switch (lastPage ? TYPE_LAST : TYPE_INTERMEDIATE) {
            case TYPE_INTERMEDIATE: {
                page = LayoutInflater.from(activity).inflate(R.layout.tutorial_page_intermediate, container, false);
                PageHolder holder = new PageHolder(page);
                // The image load callback receives only the ImageView, so the holder is stored on
                // it to reach the loading indicator.
                holder.image.setTag(R.id.TAG_VIEW_HOLDER, holder);

                // load page image
                new ImageResourceSetter(activity, holder.image, pageImageIds[position], imageLoadListener).load();
                break;
            }
            case TYPE_LAST: {
                // check if promo page should be used
                if (activity.getResources().getBoolean(R.bool.tutorial_promoPageLast_enabled)) {
                    page = LayoutInflater.from(activity).inflate(R.layout.tutorial_promo_page_last, container, false);
                    AppDisplayUtils.setHtmlTextWithLinks((TextView)(page.findViewById(R.id.tutorial_page_last_description)), activity.getString(R.string.tutorial_page_last_description), linkClickListener, true);
                }
                else {
                    page = LayoutInflater.from(activity).inflate(R.layout.tutorial_page_last, container, false);
                    ImageView image = ((ImageView)(page.findViewById(R.id.tutorial_page_last_image)));
                    // show different common pic if in 'paid' and 'trial' modes
                    if (trialMode) {
                        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.tutorial_page_last_trial));
                    }
                    else {
                        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.tutorial_page_last));
                    }
                    AppDisplayUtils.setHtmlText((TextView)(page.findViewById(R.id.tutorial_page_last_description)), activity.getString(R.string.tutorial_page_last_description), linkClickListener);
                }
                break;
            }
        }

        // The returned page itself is the page key, which is what isViewFromObject compares and
        // destroyItem removes.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem.
        container.removeView((View)object);
    }

    /**
     * Loads ids of the image resources from the specified array resource.
     * @param imageResourcesArrayId resource id of array of image resources id to load
     * @return array of image resources ids
     */
    private int[] loadImageResourceIds(int imageResourcesArrayId) {
        TypedArray bgImagesArray = activity.getResources().obtainTypedArray(imageResourcesArrayId);
        final int length = bgImagesArray.length();
        int[] ids = new int[length];
        for(int i = 0; i < length; i++){
            // Entries that are not resource references yield 0.
            ids[i] = bgImagesArray.getResourceId(i, 0);
        }
        // The ids are copied out before recycling, so the TypedArray is not used after release.
        bgImagesArray.recycle();
        return ids;
    }

    /**
     * Returns the last page's state for position equal to the image count. An intermediate
     * position with no configured state returns null, so the two arrays may differ in length.
     */
    public String getAdobeTrackingState(int pagePosition) {
        if (pagePosition == pageImageIds.length) {
            return lastPageTrackingState;
        }
        else {
            // intermediate pages without a configured state get none
            return ((pageTrackingStates.length == 0) ? null : ((pagePosition < pageTrackingStates.length)? (pageTrackingStates[pagePosition]) : null));
        }
    }

    /**
     * Callback that is called when page image is loaded or failed to load. Updates UI.
     */
    private ImageResourceSetter.ImageResourceCallback imageLoadListener = new ImageResourceSetter.ImageResourceCallback() {

        // Success and failure end the same way, so the spinner never stays visible after a load
        // attempt.
        @Override
        public void onReady(ImageView view) {
            // get holder from tag
            PageHolder holder = (PageHolder)view.getTag(R.id.TAG_VIEW_HOLDER);
            // hide indicator and show image view
            holder.loadingIndicator.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailed(ImageView view) {
            // get holder from tag
            PageHolder holder = (PageHolder)view.getTag(R.id.TAG_VIEW_HOLDER);
            // hide indicator and show image view
            holder.loadingIndicator.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Listener for link click in page description.
     */
    private AppDisplayUtils.LinkClickListener linkClickListener = new AppDisplayUtils.LinkClickListener() {

        @Override
        public void onLinkClick(String id) {
            // The three known link ids go to their own callbacks. Any other id is passed through
            // unchanged.
            switch (id) {
                case "termsAndConditions": {
                    listener.onTermsAndConditionsClicked();
                    break;
                }
                case "termsOfUse": {
                    listener.onTermsOfUseClicked();
                    break;
                }
                case "privacyPolicy": {
                    listener.onPrivacyPolicyClicked();
                    break;
                }
                default: {
                    listener.onLinkClicked(id);
                }
            }
        }
    };

    /**
     * Holder that contains all views related to each tutorial page.
     * Page consists of: image and loading indicator.
     *
     */
    private class PageHolder {

        /** Image view to show tutorial image. */
        ImageView image;
        /** Progress indicator that is shown while page loads. */
        ProgressBar loadingIndicator;

        /**
         * These ids exist only in the intermediate page layout, so this holder is not used for the
         * last page.
         */
        PageHolder(View page) {
            image = ((ImageView)(page.findViewById(R.id.tutorial_page_intermediate_image)));
            loadingIndicator = ((ProgressBar)(page.findViewById(R.id.tutorial_page_intermediate_loading)));
        }
    }

    /**
     * Listener for tutorial adapter.
     */
    public interface TutorialPageListener {

        void onLinkClicked(String id);

        void onTermsAndConditionsClicked();

        void onTermsOfUseClicked();

        void onPrivacyPolicyClicked();
    }
}
