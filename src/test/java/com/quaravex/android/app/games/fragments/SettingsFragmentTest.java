/*
 * Goes through the settings screen twice in a running app. The first choice is checked four ways:
 * the stored preference, the application's settings and locale, the result of the screen that
 * closed, and the French texts of the restarted screens. The second choice is checked through the
 * right-to-left layout of the restarted settings screen. choose waits for a settings screen, picks
 * a language in its dialog, and waits until a new settings instance replaces the old one, which
 * must be finishing. Going back must then bring up a MainActivity other than the first one.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.preference.PreferenceManager;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.model.MenuAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;

import dz.ooredoo.android.app.store.R;

/**
 * Settings screen: picking a language applies it to the app and restarts the screens in it:
 * Français gives the home screen and drawer in French, العربية lays the screen out right to left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class SettingsFragmentTest {

    @Test
    public void choosingALanguageAppliesItAndRestartsTheScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 60000));
        Activity home = host.current();
        assertTrue(host.chooseInDrawer(MenuAction.SETTINGS));
        // The index doubles as the radio button's view id, so 0 selects the button with id 0; the
        // "fr" checks below tie it to French.
        Activity settings = choose(host, 0);

        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.settings_key_selectLanguage), null));
        assertTrue(MyApplication.getInstance().getSettings().isLanguageSelected());
        assertEquals("fr", Constants.Settings2.locale.getLanguage());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(host.runUntil(() -> host.shownTexts().contains("Langue"), 10000));
        host.current().onBackPressed();
        // home was captured before the change; a current MainActivity that is a different instance
        // shows home was recreated after the language change.
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && host.current() != home, 60000));

        // The drawer now shows French labels, so the entry is chosen by its French text rather
        // than by MenuAction.
        assertTrue(host.chooseInDrawer("Paramètres"));
        choose(host, 1);
        // choose has already waited for the restarted settings screen, so this reads the layout
        // direction of the new window.
        assertEquals(View.LAYOUT_DIRECTION_RTL, host.current().getWindow().getDecorView().getLayoutDirection());
    }

    /** Picks the language at this place of the list on the settings screen; answers the screen that closed for the restart. */
    private static Activity choose(AppHost host, int index) throws InterruptedException {
        // Waits up to 60 seconds for settings to be in front, whether it was opened from the
        // drawer or is already showing.
        assertTrue(host.runUntil(() -> host.current() instanceof SettingsActivity, 60000));
        Activity settings = host.current();
        settings.findViewById(R.id.selectLanguage_button).performClick();
        Dialog languages = ShadowDialog.getLatestDialog();
        ((RadioButton) languages.findViewById(index)).setChecked(true);
        languages.findViewById(R.id.positive_button).performClick();
        // The finishing screen is also a SettingsActivity, so the instance is compared to tell the
        // restarted screen from the old one.
        assertTrue(host.runUntil(() -> host.current() instanceof SettingsActivity && host.current() != settings, 60000));
        assertTrue(settings.isFinishing());
        return settings;
    }
}
