/*
 * Base support fragment that starts intent services and receives their results on the main thread.
 * startServiceWithResult attaches a CallbackResultReceiver bound to a main-looper handler, so
 * onResult runs there. The same handler passes message objects to onMessage while holding the
 * fragment only weakly. onCreate reads the flag written by setOfflineMode and checks connectivity
 * only when online. recordStartTime stamps a request so subclasses can match replies against
 * getStartTime.
 */
package com.quaravex.android.app.games.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.listeners.TrackingListener;
import com.quaravex.android.app.games.utils.PageLoadTimer;
import com.quaravex.android.app.games.utils.network.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

public abstract class ServiceDialogFragment extends android.support.v4.app.Fragment implements CallbackResultReceiver.ResultListener {
    /**
     * Built in the instance initializer, so it exists before any lifecycle callback runs.
     */
    private final Handler handler;
    protected boolean offlineMode;

    private PageLoadTimer logger = new PageLoadTimer();
    private long startTime;

    protected static void setOfflineMode(Bundle arguments, boolean isOfflineMode) {
        // Writes into the given bundle, which onCreate reads back under the same key.
        arguments.putBoolean("isOfflineMode", isOfflineMode);
    }

    protected long getStartTime() {
        return startTime;
    }

    /**
     * Each call overwrites the previous stamp. Only a reply carrying the newest value then equals
     * getStartTime().
     */
    public long recordStartTime() {
        this.startTime = new Date().getTime();
        return startTime;
    }

    { // instance initializer
        handler = new ServiceDialogFragment.MessageHandler(this, Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before offlineMode is read, so the page name reflects the arguments as they are at
        // creation.
        updatePageName();
        // With no bundle from getArguments(), the fragment is treated as online.
        offlineMode = getArguments() != null && getArguments().getBoolean("isOfflineMode", false);

        if (!offlineMode) {
            checkRequirements();
        }
    }

    /**
     * The default returns null. Subclasses that send requests override it.
     */
    protected Intent buildRequestIntent() {
        return null;
    }

    public void startServiceWithResult(Intent intent) {
        // When not added, nothing is sent and no onResult will follow.
        if (isAdded()) {
            intent.putExtra("RESULT_RECEIVER", new CallbackResultReceiver(getHandler(), this));
            getActivity().startService(intent);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String resultTag) {
    }

    public boolean checkRequirements() {
        // Returns true when not added. Otherwise returns the result of
        // NetworkUtils.checkConnectivity, which is also given this fragment.
        return !isAdded() || NetworkUtils.checkConnectivity(getActivity(), this);
    }

    public Handler getHandler() {
        return handler;
    }

    protected void onMessage(Object obj) {
    }

    public AbstractActivity getBaseActivity() {
        // Throws ClassCastException if the host is not an AbstractActivity. getAppServices and
        // getAdobeTracker depend on this cast.
        return (AbstractActivity) getActivity();
    }

    public AnalyticsTracker getAppServices() {
        return getBaseActivity().getTracker();
    }

    public TrackingListener getAdobeTracker() {
        return getBaseActivity().getAdobeTracker();
    }

    protected PageLoadTimer getLogger() {
        return this.logger;
    }

    private void updatePageName() {
        // The page name includes the toString of getArguments(), so differently configured instances log
        // under distinct names.
        logger.setPageName(String.format(Locale.US, "%1$s, info = %2$s", this.getClass().getSimpleName(), this.getArguments()));
    }

    /**
     * Through the weak reference, the fragment can be collected while messages are still queued.
     * Those messages are then dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ServiceDialogFragment> ref;
        MessageHandler(ServiceDialogFragment fragment, Looper looper) {
            super(looper);
            ref = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ref != null && ref.get() != null) {
                ref.get().onMessage(msg.obj);
            }
        }
    }
}
