package com.quaravex.android.app.games;

import dz.ooredoo.android.app.store.R;

/**
 * The app's styleable attribute sets, for the views that read them.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {

        public static final int[] SlidingTabStrip = R.styleable.SlidingTabStrip;

        private Styleable() {
        }
    }
}
