/*
 * Passes each standard view constructor straight to AppCompatRatingBar and adds no behaviour, so
 * its appearance comes entirely from attributes.
 */
package com.quaravex.android.app.games.views;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;

/**
 * Read-only rating bar whose stars come from the layout's progressDrawable.
 */
public class CustomDrawableRatingBar extends AppCompatRatingBar {

    public CustomDrawableRatingBar(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, which hands the XML attributes to the rating bar.
     */
    public CustomDrawableRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawableRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
