/*
 * Builds the settings screen from an XML preference resource and removes each entry whose enabling
 * boolean resource is false. The version entry takes its title from the installed package's
 * version name. While the fragment is resumed, a shared-preference listener reacts to two keys.
 * The technical-problems switch turns tracking on or off. A language change updates settings,
 * refreshes the locale, marks the result OK and recreates the host SettingsActivity.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.application.MyApplication;

import dz.ooredoo.android.app.store.R;

/**
 * Shows app settings.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Each flag is a boolean resource, so an entry can be hidden per resource configuration
        // without changing the preference XML.
        if (!getResources().getBoolean(R.bool.push_enabled_enabled)) {

            Preference pref = findPreference(getString(R.string.settings_key_push_enabled));
            getPreferenceScreen().removePreference(pref);
        }

        if (!getResources().getBoolean(R.bool.settings_clearSearchHistory_enabled)) {

            Preference pref = findPreference(getString(R.string.settings_key_clearSearchHistory));
            getPreferenceScreen().removePreference(pref);
        }

        if (!getResources().getBoolean(R.bool.settings_selectLanguage_enabled)) {

            Preference pref = findPreference(getString(R.string.settings_key_selectLanguage));
            getPreferenceScreen().removePreference(pref);
        }

        // The version title is set before the visibility check, from the installed package.
        Preference pref = findPreference(getString(R.string.settings_key_version));
        pref.setTitle(getString(R.string.settingsActivity_version_format, getVersionName()));

        if (!getResources().getBoolean(R.bool.settings_version_enabled)) {

            getPreferenceScreen().removePreference(pref);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        registerPreferenceListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterPreferenceListener();
    }


    // IMPLEMENTATION

    private String getVersionName() {

        try {
            // Version name of this app's own package, read from PackageManager.
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback title text when the package lookup throws NameNotFoundException.
            return "1.0.0";
        }
    }

    private void registerPreferenceListener() {

        // Registered in onResume and removed in onPause, so changes made while the fragment is
        // paused are not handled here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    private void unregisterPreferenceListener() {

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }


    private void updateCrashReporting(SharedPreferences sharedPreferences) {

        // Treated as off when the key has never been stored.
        boolean crashReportingEnabled = sharedPreferences.getBoolean(getString(R.string.settings_key_sendAnonymousTechnicalProblems), false);

        if (crashReportingEnabled) {
            // start reporting for crashes

            MyApplication.getInstance().getAutoLoginHelper().trackTechProblemsOn();

        } else {
            // stop reporting for crashes

            MyApplication.getInstance().getAutoLoginHelper().trackTechProblemsOff();

        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // The two checks are independent; a key matches at most one of them as long as the two
            // key strings differ.
            if (key.equals(getString(R.string.settings_key_sendAnonymousTechnicalProblems))) {

                updateCrashReporting(sharedPreferences);
            }

            if (key.equals(getString(R.string.settings_key_selectLanguage))) {

                applyLanguageChange();
            }
        }
    };

    private void applyLanguageChange() {

        // Marks the language as selected, then refreshes the locale before the activity is
        // recreated, so the new screen uses it.
        MyApplication.getInstance().getSettings().setLanguageSelected();

        MyApplication.getInstance().refreshLocale();

        // Set before recreating so the caller of SettingsActivity receives RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK, new Intent());


        // The host must be a SettingsActivity; any other host makes this cast throw
        // ClassCastException.
        SettingsActivity settingsActivity = (SettingsActivity)getActivity();
        settingsActivity.recreateActivity();
    }

}
