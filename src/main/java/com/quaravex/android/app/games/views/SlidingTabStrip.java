/*
 * Draws a colored indicator under the selected tab among its child views, plus a border line along
 * the bottom, and slides and color-blends the indicator toward the next tab as the scroll offset
 * grows. Callers supply position and offset through setScrollPosition, and colors through either a
 * custom TabColorizer or the built-in SimpleTabColorizer. Each of those setters invalidates, so
 * onDraw repaints with the new state.
 */
package com.quaravex.android.app.games.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import dz.ooredoo.android.app.store.R;

class SlidingTabStrip extends LinearLayout {

    /**
     * Given in dips and multiplied by display density to get pixels, so 3 dips at density 2.0
     * gives 6 px.
     */
    private static final int DEFAULT_SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private int selectedPosition;
    /**
     * Treated as a fraction: onDraw weights the next tab by this value and the current tab by one
     * minus it.
     */
    private float selectedPositionOffset;

    /**
     * When non-null, onDraw uses it instead of defaultTabColorizer, and setIndicatorColors clears
     * it.
     */
    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout, as a ViewGroup, skips onDraw by default, so the indicator would never be
        // painted without this call.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        final int defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setColors(0xFF33b5e5);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        selectedIndicatorThickness = (int) (DEFAULT_SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    public void applyIndicatorStyle(int styleRes) {
        // Index 0 of the SlidingTabStrip styleable is read as the indicator thickness, falling
        // back to the same density-scaled default the constructor uses.
        TypedArray array = getContext().obtainStyledAttributes(styleRes, R.styleable.SlidingTabStrip);

        selectedIndicatorThickness = array.getDimensionPixelSize(0,
                (int) (DEFAULT_SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density));

        array.recycle();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        // Dropping the custom colorizer makes onDraw fall back to the default one, which now holds
        // these colors.
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    void setScrollPosition(int selectedPosition, float selectedPositionOffset) {
        this.selectedPosition = selectedPosition;
        this.selectedPositionOffset = selectedPositionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ?
                                                           customTabColorizer :
                                                           defaultTabColorizer;

        if(childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation applies only while scrolling toward an existing next tab. On the last
            // tab, or at offset 0, the indicator stays on the selected tab.
            if(selectedPositionOffset > 0f && selectedPosition < (childCount - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if(color != nextColor) {
                    color = blendColors(nextColor, color, selectedPositionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges: with the current tab at 100..200, the next
                // tab at 200..320 and offset 0.25, left = 0.25*200 + 0.75*100 = 125 and right =
                // 0.25*320 + 0.75*200 = 230.
                left = (int) (selectedPositionOffset * nextTitle.getLeft() +
                              (1.0f - selectedPositionOffset) * left);
                right = (int) (selectedPositionOffset * nextTitle.getRight() +
                               (1.0f - selectedPositionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                            height, selectedIndicatorPaint);
        }

        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int blendColors(int color1, int color2, float ratio) {
        // A weighted average per channel, with ratio weighting color1. For example, red values of
        // 200 and 100 at ratio 0.25 give 0.25*200 + 0.75*100 = 125. The result is opaque because
        // Color.rgb sets full alpha.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the colors by position, so with two colors position 3 maps to
            // colors[1]. The array must hold at least one color, or the modulo throws
            // ArithmeticException.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }
}
