package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.RadioButton;
import android.preference.PreferenceManager;

import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;

import dz.ooredoo.android.app.store.R;

/**
 * Settings screen: picking a language applies it to the app and restarts the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void choosingALanguageAppliesItAndRestartsTheScreen() {
        SettingsActivity activity = HostScreen.open();

        activity.findViewById(R.id.selectLanguage_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog languages = ShadowDialog.getLatestDialog();
        ((RadioButton) languages.findViewById(1)).setChecked(true);
        languages.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.settings_key_selectLanguage), null));
        assertTrue(MyApplication.getInstance().getSettings().isLanguageSelected());
        assertEquals("ar", Constants.Settings2.locale.getLanguage());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
