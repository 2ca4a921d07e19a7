/*
 * Builds the debug settings screen from the debug preference XML. It fills in the IMSI summary
 * when phone-state permission is granted and shows the stored MSISDN summary. Clicks on three
 * preferences go through one listener. That listener matches preference keys against string
 * literals and either opens the database inspector through the launcher or clears a stored
 * settings value.
 */
package com.quaravex.android.app.games.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaravex.android.app.games.application.MyApplication;

import dz.ooredoo.android.app.store.R;

/**
 * The debug settings screen.
 */
public class DebugPreferenceFragment extends PreferenceFragment {

    /**
     * Set to DefaultDatabaseInspectorLauncher in the constructor; a click on the database
     * preference goes through it.
     */
    private DatabaseInspectorLauncher inspectorLauncher;

    public DebugPreferenceFragment() {
        inspectorLauncher = new DefaultDatabaseInspectorLauncher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.debug);

        // Each lookup returns null if the XML lacks the key, and the listener calls below would
        // then throw.
        Preference databasePref = findPreference(getString(R.string.debug_key_databaseInspector));
        Preference tutorialResetPref = findPreference(getString(R.string.debug_key_tutorial_reset));
        Preference teaserReleaseIdPref = findPreference(getString(R.string.debug_key_teaser_popup_release_id_reset));
        Preference imsiPref = findPreference(getString(R.string.debug_key_imsiNumber));
        Preference msisdnPref = findPreference(getString(R.string.debug_key_msisdnNumber));

        // setting the listener for the clickable preferences
        databasePref.setOnPreferenceClickListener(preferenceClickListener);
        tutorialResetPref.setOnPreferenceClickListener(preferenceClickListener);
        teaserReleaseIdPref.setOnPreferenceClickListener(preferenceClickListener);

        // get the IMSI number if we have Permission

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // The IMSI can come back null or empty, and either case shows the not-available text.
            String imsi = tm.getSubscriberId();
            imsiPref.setSummary(TextUtils.isEmpty(imsi)
                    ? getString(R.string.debugScreen_imsiNumber_notAvailable)
                    : imsi);
        } else {
            imsiPref.setSummary(getString(R.string.debugScreen_imsiNumber_noPermission));
        }

        // show the stored MSISDN
        String msisdn = MyApplication.getInstance().getSettings().getMsisdn();
        msisdnPref.setSummary(TextUtils.isEmpty(msisdn)
                ? getString(R.string.debugScreen_msisdnNumber_unknown)
                : msisdn);
    }

    /**
     * Adds nothing to the base behavior, nor does onPause below.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The case labels must equal the key strings defined in the resources, because the
            // resource ids looked up in onCreate are not consulted here; a preference without a
            // key would make this string switch throw a NullPointerException.
            switch (preference.getKey()) {
                case "debug_key_databaseInspector":
                    inspectorLauncher.launch(getActivity());
                    // Returning true marks the click as handled; unknown keys fall through to
                    // false.
                    return true;
                case "debug_key_tutorial_reset":
                    MyApplication.getInstance().getSettings().clearTutorialAlreadyDisplayed();
                    return true;
                case "debug_key_teaser_popup_release_id_reset":
                    MyApplication.getInstance().getSettings().clearLastTeaserPopupReleaseId();
                    return true;
            }
            return false;
        }
    };

}
