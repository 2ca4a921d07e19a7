package com.quaravex.android.app.games.listeners;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Listener defining methods to handle analytics tracking.
 * <p/>
 * A noop version of this class is available {@link NoOpTrackingListener}.
 */
public interface TrackingListener {
    void trackContext(Context context);
    void trackScreen(String screenName);
    void trackActivity(Activity activity);
    /**
     * Pairs with trackActivity for the same Activity. NoOpTrackingListener ignores both, so
     * callers cannot count on either having an effect.
     */
    void untrackActivity(Activity activity);
    void trackEvent(String category, Bundle eventProperties);
    void trackCustomEvent(String category, Bundle bundle);

}
