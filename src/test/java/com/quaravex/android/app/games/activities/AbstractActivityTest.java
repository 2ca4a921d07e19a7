/*
 * Exercises base-screen behaviour through SettingsActivity: a purchase by an anonymous user shows
 * a login dialog first, mailto links become a send-to intent, and a downloaded APK path goes to
 * the installer as a content URI. Each test gets its screen from openScreen, and started intents
 * are read from Robolectric's shadow of the activity rather than actually launched.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaravex.android.app.games.model.Game;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Rules of the base screen: an anonymous user is logged in before a purchase starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractActivityTest {

    @Test
    public void anonymousPurchaseStartsWithLogin() {
        SettingsActivity activity = openScreen();
        Game game = new Game();
        game.setId(5L);

        activity.startGamePurchase(game);
        // Runs work posted to the main thread, such as the dialog's fragment transaction, so the
        // tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("autoLoginDialog"));
    }

    @Test
    public void mailtoLinksGoToAnEmailApp() {
        SettingsActivity activity = openScreen();

        // The address before the query becomes EXTRA_EMAIL, while cc and subject come from the
        // query, each address as a one-element array.
        activity.openUrl("mailto:help@127.0.0.1?cc=team@127.0.0.1&subject=Hi");

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"help@127.0.0.1"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"team@127.0.0.1"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void downloadedApkGoesToTheInstallerThroughTheFileProvider() {
        SettingsActivity activity = openScreen();
        // The file is never written; only the intent built from its path is checked.
        File apk = new File(activity.getExternalFilesDir(null), "42.apk");

        activity.installApk(apk.getPath());

        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        // The install request goes out for a result with request code 1.
        assertEquals(1, install.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        // The file under the external files dir maps to the provider authority plus the downloads
        // segment and the file name.
        assertEquals("content://dz.ooredoo.android.app.store.provider/downloads/42.apk",
                install.intent.getData().toString());
    }

    /** A started screen as it is once the shop configuration has been loaded at app start. */
    public static SettingsActivity openScreen() {
        // Stored before the activity is built, so the configuration is present when setup() runs
        // create, start and resume.
        StoredShopConfig.store();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }
}
