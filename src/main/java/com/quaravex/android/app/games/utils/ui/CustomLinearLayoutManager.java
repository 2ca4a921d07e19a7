/*
 * A horizontal LinearLayoutManager that sizes the RecyclerView to its content during onMeasure
 * instead of to the bounds it is given. onMeasure walks every adapter position, has measureItem
 * measure that item into the shared measureCache, and adds the results up along the orientation
 * axis. measureItem takes a view from the recycler, measures it with its layout params, adds its
 * margins and recycles it again.
 */
package com.quaravex.android.app.games.utils.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quaravex.android.logging.Logger;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    private static final int CHILD_WIDTH = 0;
    private static final int CHILD_HEIGHT = 1;

    /**
     * Two-slot scratch buffer reused across items and passes, holding the last measured item's
     * width and height with margins; if an item is not measured the previous values stay.
     */
    private int[] measureCache = new int[2];


    public CustomLinearLayoutManager(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        for (int i = 0; i < getItemCount(); i++) {

            // The adapter position rides in the size part of both specs; measureItem reads it back
            // with MeasureSpec.getSize.
            measureItem(recycler,
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    measureCache);

            // Along the orientation axis sizes add up, across it only item 0 counts: horizontal
            // items 100, 120 and 80 wide with item 0 50 tall give 300 by 50.
            if (getOrientation() == HORIZONTAL) {
                width = width + measureCache[CHILD_WIDTH];
                if (i == 0) {
                    height = measureCache[CHILD_HEIGHT];
                }
            } else {
                height = height + measureCache[CHILD_HEIGHT];
                if (i == 0) {
                    width = measureCache[CHILD_WIDTH];
                }
            }
        }

        // EXACTLY falls through into the empty cases, so only that mode overrides the content
        // size; AT_MOST and UNSPECIFIED keep the summed value even when it exceeds the AT_MOST
        // bound.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;

            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;

            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);
    }

    private void measureItem(RecyclerView.Recycler recycler, int widthSpec, int heightSpec, int[] size) {
        // With an empty scrap list nothing is measured and size keeps what it held before.
        if (!recycler.getScrapList().isEmpty()) {
            try {
                View view = recycler.getViewForPosition(View.MeasureSpec.getSize(widthSpec));
                if (view != null) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

                    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                            getPaddingLeft() + getPaddingRight(), params.width);

                    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), params.height);

                    view.measure(childWidthSpec, childHeightSpec);

                    // Margins are included so the sums in onMeasure cover the full space each item
                    // takes.
                    size[CHILD_WIDTH] = view.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                    size[CHILD_HEIGHT] = view.getMeasuredHeight() + params.bottomMargin + params.topMargin;

                    // The view is handed back so the recycler can reuse it for the real layout.
                    recycler.recycleView(view);
                }

            } catch (Exception e) {
                Logger.warn(e, "Ignoring exception because for some reason IndexOutOfBoundsException can be thrown from getViewForPosition(int).");
            }
        }
    }
}
