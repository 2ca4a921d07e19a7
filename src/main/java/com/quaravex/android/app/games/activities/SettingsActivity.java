/*
 * Shows the settings screen by adding a SettingsFragment to its content container in onCreate,
 * with a title and toolbar but no drawer setup. The other overrides give the screen's tracking
 * page name, key and path, and add one entry to the superclass tracking bundle.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.fragments.SettingsFragment;

import dz.ooredoo.android.app.store.R;

public class SettingsActivity extends AbstractActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settingsActivity_title);
        setupToolbar(false);
        // The other screens here use getSupportFragmentManager, but this one uses the framework
        // manager, so SettingsFragment must be a framework fragment.
        getFragmentManager().beginTransaction().add(R.id.settings_contentFragment, new SettingsFragment()).commit();
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "Settings";
    }

    @Override
    public String getAnalyticsPath() {
        return "";
    }

    @Override
    public Bundle getAdobeTrackingData() {
        // Starts from the superclass bundle and adds one entry to it.
        Bundle extras = super.getAdobeTrackingData();

        extras.putString("", "");

        return extras;
    }
}
