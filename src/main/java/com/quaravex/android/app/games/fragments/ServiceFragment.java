/*
 * Base DialogFragment that starts intent services with a main-thread result receiver, reports a
 * screen view once its activity exists, and routes link actions. Link clicks reach resultListener,
 * which first offers the action to interceptAction. If that declines, handleAction sends it to one
 * of the per-action hooks or to onUnknownAction. When shouldRetry allows, onActivityCreated calls
 * sendRequest, which builds a screen bundle from the subclass's request and result action names
 * and passes it to the analytics tracker.
 */
package com.quaravex.android.app.games.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaravex.android.app.games.activities.AbstractActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.app.games.analytics.AnalyticsTracker;
import com.quaravex.android.app.games.utils.AppDisplayUtils.LinkClickListener;
import com.quaravex.android.app.games.utils.network.NetworkUtils;

import java.lang.ref.WeakReference;

public abstract class ServiceFragment extends android.support.v4.app.DialogFragment implements CallbackResultReceiver.ResultListener {

    private final Handler handler;

    /**
     * A wrapper that intercepts first and then dispatches. It is built in the initializer, so it
     * is ready before onCreate.
     */
    protected LinkClickListener resultListener;

    public abstract String getRequestAction();
    public abstract String getResultAction();

    /**
     * The weak reference lets the fragment be collected while messages are still queued. Those
     * messages are then skipped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ServiceFragment> ref;
        MessageHandler(ServiceFragment fragment, Looper looper) {
            super(looper);
            ref = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ref.get() != null) {
                ref.get().onMessage(msg.obj);
            }
        }
    }

    { // instance initializer
        resultListener = new LinkClickListener() {
            @Override
            public void onLinkClick(String action) {
                if (!interceptAction(action)) {
                    handleAction(action);
                }
            }
        };
        // Bound to the main looper, so results and messages reach the fragment on the UI thread,
        // whichever thread the service replies from.
        handler = new MessageHandler(this, Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The boolean result is not used here.
        checkRequirements();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // shouldRetry defaults to true, so the screen is reported whenever the activity is created
        // unless a subclass opts out.
        if (shouldRetry()) {
            sendRequest();
        }
    }

    public void startServiceWithResult(Intent intent) {
        // Skipped when isAdded() is false. The intent is then dropped and no result will arrive.
        if (isAdded()) {
            intent.putExtra("RESULT_RECEIVER", new CallbackResultReceiver(handler, this));
            getActivity().startService(intent);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String resultTag) {
    }

    public boolean checkRequirements() {
        // Returns true without checking connectivity when isAdded() is false.
        return !isAdded() || NetworkUtils.checkConnectivity(getActivity(), this);
    }

    protected void onMessage(Object obj) {
    }

    protected void handleAction(String action) {
        // A string switch on a null action throws NullPointerException. Any unmatched name falls
        // to onUnknownAction.
        switch (action) {
            case "termsAndConditions":
                onTermsAndConditionsClicked();
                break;
            case "termsOfUse":
                onTermsOfUseClicked();
                break;
            case "privacyPolicy":
                onPrivacyPolicyClicked();
                break;
            case "mySubscriptions":
                onMySubscriptionsClicked();
                break;
            default:
                onUnknownAction(action);
                break;
        }
    }

    /**
     * Return true to consume an action so that handleAction never sees it.
     */
    protected boolean interceptAction(String action) {
        return false;
    }

    protected void onTermsAndConditionsClicked() { }

    protected void onTermsOfUseClicked() { }

    protected void onPrivacyPolicyClicked() { }

    protected void onMySubscriptionsClicked() { }

    protected void onUnknownAction(String action) { }

    protected boolean shouldRetry() {
        return true;
    }

    protected Bundle buildRequestBundle() {
        // Needs an attached AbstractActivity, because getAppServices goes through getBaseActivity.
        return getAppServices().screenBundle(getRequestAction(), getResultAction());
    }

    protected void sendRequest() {
        getAppServices().sendScreen(buildRequestBundle());
    }

    public MyApplication getApp() {
        return getBaseActivity().getApp();
    }

    public AbstractActivity getBaseActivity() {
        // Throws ClassCastException if getActivity() does not return an AbstractActivity.
        return (AbstractActivity) getActivity();
    }

    public AnalyticsTracker getAppServices() {
        return getBaseActivity().getTracker();
    }
}
