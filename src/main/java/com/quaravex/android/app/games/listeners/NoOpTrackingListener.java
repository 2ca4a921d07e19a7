/*
 * Implements TrackingListener with every method doing nothing. The constructor takes a
 * CachedContent argument and ignores it. Callers can hold this object wherever a TrackingListener
 * is expected, and no tracking takes place.
 */
package com.quaravex.android.app.games.listeners;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.AppPreferences;

/**
 * No-op implementation of TrackingListener.
 */
public class NoOpTrackingListener implements TrackingListener {
    /**
     * The argument is never read or stored.
     */
    public NoOpTrackingListener(@SuppressWarnings("unused") AppPreferences.CachedContent cacheContent) {

    }
    @Override
    public void trackContext(Context context) {
        // no-op
    }
    @Override
    public void trackScreen(String screenName) {
        // no-op
    }
    @Override
    public void trackActivity(Activity activity) {
        //no-op
    }

    @Override
    public void untrackActivity(Activity activity) {
        //no-op
    }

    @Override
    public void trackEvent(String category, Bundle eventProperties) {
        //no-op
    }
    @Override
    public void trackCustomEvent(String category, Bundle bundle) {
    }
}
