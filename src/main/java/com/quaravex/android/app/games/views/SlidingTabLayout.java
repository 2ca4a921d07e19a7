/*
 * setViewPager builds one inflated tab per pager page, and a page listener then keeps the tabs in
 * step with the pager. While swiping, the strip's indicator and the scroll offset follow the
 * fractional position; when a page is selected, the texts switch and both snap to it. Clicking a
 * tab asks the pager for that page, which in turn fires the listener. setTabViews must come before
 * setViewPager, since the inflation uses its ids.
 */
package com.quaravex.android.app.games.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * Scrollable row of tab titles over a ViewPager, one tab a page, with the selected tab's indicator
 * drawn by SlidingTabStrip. Each tab is inflated from the layout given to setTabViews: its text
 * view shows the title while the tab is not selected, its selected text view while it is.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour of each tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextId;
    private int tabViewSelectedTextId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets the strip stretch to the full width when the tabs are narrower
        // than the view.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTabViews(int layoutId, int textViewId, int selectedTextViewId) {
        tabViewLayoutId = layoutId;
        tabViewTextId = textViewId;
        tabViewSelectedTextId = selectedTextViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first lets a second call rebuild the tabs, for instance after the adapter
        // changed. The pager check keeps that call from adding a second listener to the same
        // pager.
        tabStrip.removeAllViews();
        if (this.viewPager != viewPager) {
            this.viewPager = viewPager;
            viewPager.addOnPageChangeListener(new PageListener());
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so each click listener keeps its own page index.
            final int position = i;
            View tab = inflater.inflate(tabViewLayoutId, tabStrip, false);
            // Each tab layout must contain both text views; if findViewById returns null for
            // either, the next lines throw.
            CharSequence title = adapter.getPageTitle(i);
            ((TextView) tab.findViewById(tabViewTextId)).setText(title);
            ((TextView) tab.findViewById(tabViewSelectedTextId)).setText(title);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        showSelected(viewPager.getCurrentItem());
        tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
    }

    private void showSelected(int selected) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.findViewById(tabViewTextId).setVisibility(i == selected ? GONE : VISIBLE);
            tab.findViewById(tabViewSelectedTextId).setVisibility(i == selected ? VISIBLE : GONE);
        }
    }

    private void scrollToTab(int position, float offset) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        View tab = tabStrip.getChildAt(position);
        // Scrolls so the tab's left edge, moved by the offset fraction of its width, sits at the
        // view's left. A tab at left 300 that is 200 wide, with offset 0.5, gives scrollTo(400).
        scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips positions that have no tab, such as pages the adapter gained after the tabs
            // were built.
            if (position < tabStrip.getChildCount()) {
                tabStrip.setScrollPosition(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            showSelected(position);
            tabStrip.setScrollPosition(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
