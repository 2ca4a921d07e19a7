package com.quaravex.android.app.games.adapters.list;

import android.support.v4.view.ViewPager;

import java.lang.ref.WeakReference;

/**
 * OnPageChangeListener implementation that listens to page selections on the given pager
 * object and notifies a delegate provided.
 */
public class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;

    // Reference to the adapter used to render the banner images.
    private WeakReference<HighlightsBannerAdapter> adapterRef;


    /**
     * Constructs an instance.
     *
     * @param pager The pager to listen to.
     * @param adapterRef Reference to the adapter of the pager.
     */
    public BannerPageChangeListener(ViewPager pager,
                                    WeakReference<HighlightsBannerAdapter> adapterRef) {
        // The pager starts on page 1, the first real item, because page 0 holds a copy of the last
        // item.
        this.pager = pager;
        // Only a weak reference to the adapter is kept, so every use checks that it still exists.
        this.adapterRef = adapterRef;

        // Set the current or initial item view to show.
        this.pager.setCurrentItem(1, false);
    }

    @Override
    public void onPageSelected(int position) {
        // The wrap is deferred, while the delegate is notified straight away.
        schedulePageSelect(position);
        notifyDelegatePageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        notifyDelegatePageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        notifyDelegatePageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Assign the delegate to be notified when the pager gets updated.
     */
    public void setDelegate(ViewPager.OnPageChangeListener delegate) {
        this.delegate = delegate;
    }


    /**
     * Schedules the wrap around for the selected position.
     *
     * @param position The currently selected position.
     */
    private void schedulePageSelect(final int position) {

        // Schedule the wrap around to happen later.
        pager.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 300 ms after the selection, so the scroll onto an edge copy finishes before
                // the silent jump.
                if (pager.getCurrentItem() == position) {
                    wrapAround(position);
                }
            }
        }, 300);
    }


    /**
     * Jumps from one of the outer dummy pages to the matching real page, to simulate a wrapping
     * pager.
     *
     * @param position The currently selected position of the wrapping ViewPager.
     */
    private void wrapAround(int position) {

        // Get the value of the last item position. Use the default value (0) by default.
        int lastItemPosition = 0;
        if (adapterRef != null && adapterRef.get() != null) {
            // With n real items, getCount is n + 2, so with three items the last position is 4.
            lastItemPosition = adapterRef.get().getCount() - 1;
        }

        // With three items, page 0 jumps to page 3, the real last item, and page 4 jumps to page
        // 1, the real first item. Neither jump is animated.
        if (position == 0) {
            pager.setCurrentItem(lastItemPosition - 1, false);
        } else if (position == lastItemPosition) {
            pager.setCurrentItem(1, false);
        }
    }


    /**
     * Forwards a page selection notification to the delegate.
     *
     * @param position The selected position.
     */
    private void notifyDelegatePageSelected(int position) {

        if (delegate != null && adapterRef != null && adapterRef.get() != null) {

            // Ignore the fake edge pages.
            if (position > 0 && position <= adapterRef.get().getItemCount()) {
                delegate.onPageSelected(position - 1);
            }
        }
    }


    /**
     * Forwards a page scrolling state notification to the delegate.
     *
     * @param state The current state.
     */
    private void notifyDelegatePageScrollStateChanged(int state) {

        if (delegate != null) {
            // Scroll state changes are forwarded even when the adapter is gone.
            delegate.onPageScrollStateChanged(state);
        }
    }


    /**
     * Forwards a page scrolling offset position notification to the delegate.
     *
     * @param position The current position.
     * @param positionOffset The current position offset.
     * @param positionOffsetPixels The selected position offset in pixels.
     */
    private void notifyDelegatePageScrolled(int position, float positionOffset,
                                            int positionOffsetPixels) {

        if (delegate != null && adapterRef != null && adapterRef.get() != null) {

            // Ignore the fake edge pages.
            if (position > 0 && position <= adapterRef.get().getItemCount()) {
                // Offsets are shifted by one to match real item indexes; scrolling over an edge
                // copy is not reported.
                delegate.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
            }
        }
    }
}
