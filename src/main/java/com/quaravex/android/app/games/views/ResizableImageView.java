package com.quaravex.android.app.games.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that can size one side from the other by the drawable's aspect ratio. Base dimension
 * 1 keeps the measured width and computes the height, 2 keeps the height and computes the width,
 * anything else measures as a plain ImageView.
 */
public class ResizableImageView extends AppCompatImageView {

    private int baseDimension;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBaseDimension(int baseDimension) {
        this.baseDimension = baseDimension;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || (baseDimension != 1 && baseDimension != 2)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (baseDimension == 1) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(), height);
        }
    }
}
