/*
 * Caches the banner ViewPager and its page indicator row from one list cell. They are looked up
 * once per holder, not on every bind.
 */
package com.quaravex.android.app.games.adapters.list;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import dz.ooredoo.android.app.store.R;

/**
 * View holder class that keeps references to views in the adapter.
 */
public class HighlightsViewHolder extends RecyclerView.ViewHolder {

    private ViewPager pager;
    private LinearLayout indicator;

    public ViewPager getPager() {
        return this.pager;
    }

    public LinearLayout getIndicator() {
        return this.indicator;
    }

    public HighlightsViewHolder(View itemView) {
        super(itemView);

        // Look-up views in the layout.
        this.pager = (ViewPager) itemView.findViewById(R.id.highlights_bannerViewPager);
        // A lookup yields null when its id is missing from the layout, and the matching getter
        // then returns null.
        this.indicator = (LinearLayout) itemView.findViewById(R.id.highlights_bannerPagerIndicator);
    }
}
