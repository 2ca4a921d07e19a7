/*
 * Hosts the FAQ list. onCreate sets the layout and toolbar and adds FaqFragment with the offline
 * flag only on a first start. The fragment's load outcome comes back through
 * onLoadingStateChanged, which either shows a known error or tracks both the screen and the Adobe
 * state.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.fragments.FaqFragment;

import dz.ooredoo.android.app.store.R;

/**
 * Hosts FaqFragment, which receives the offline flag and reports back through onLoadingStateChanged.
 */
public class FaqActivity extends AbstractActivity implements FaqFragment.Listener {
    public static Intent createIntent(Context context, boolean offlineMode) {
        Intent intent = new Intent(context, FaqActivity.class);

        // The offline choice travels only as this extra; onCreate passes the inherited offlineMode
        // value on to the fragment.
        intent.putExtra("isOfflineMode", offlineMode);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setTitle(R.string.faqActivity_title);
        setupToolbar(false);

        // After recreation, for example on rotation, the fragment manager restores the existing
        // fragment, so adding it again here would create a duplicate.
        if (savedInstanceState == null) {
            FaqFragment result = FaqFragment.newInstance(offlineMode);

            getSupportFragmentManager()//
                    .beginTransaction()//
                    .add(R.id.container, result)//
                    .commit();
        }
    }

    @Override
    public void onLoadingStateChanged(boolean loaded) {
        // On failure only the error is shown; the screen is not tracked.
        if (!loaded) {
            showKnownError("Query_Data_FAQ", new Object[0]);
        } else {
            trackScreen();
            trackAdobeState();
        }
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "FAQ";
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    public String getAnalyticsPath() {
        return "";
    }

    @Override
    public Bundle getAdobeTrackingData() {
        Bundle response = super.getAdobeTrackingData();
        response.putString("", "");
        return response;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
