/*
 * Reuses the settings layout and puts a DebugPreferenceFragment into its content container, with
 * the drawer entry's title.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.fragments.DebugPreferenceFragment;

import dz.ooredoo.android.app.store.R;

/**
 * Hosts the debug preferences, opened from the drawer when R.bool.debugScreen_isEnabled is set.
 */
public class DebugScreenActivity extends AbstractActivity {

    /**
     * A plain intent with no extras; the screen reads none.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DebugScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.drawer_debugScreen);
        setupToolbar(false);
        // The fragment is added through the framework fragment manager, not the support one.
        getFragmentManager().beginTransaction().add(R.id.settings_contentFragment, new DebugPreferenceFragment()).commit();
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "Debug";
    }

    @Override
    public String getAnalyticsPath() {
        // Analytics get the key "Debug" with an empty path, while Adobe tracking files the screen
        // under "Service".
        return "";
    }
}
