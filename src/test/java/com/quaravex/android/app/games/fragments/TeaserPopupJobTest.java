/*
 * Runs the full app through AppHost and follows the subscription teaser popup that home adds under
 * the tag subscriptionTeaserPopupDialog. tapOnPopup waits for that popup's dialog to be showing,
 * then hands the link with the given text straight to the web view's client, which must claim the
 * URL. The tests then follow the effect: a trial subscription after which no popup returns, or a
 * scheduled alarm that posts notification 1. The last test checks a popup that stays attached to
 * home while another screen is in front.
 */
package com.quaravex.android.app.games.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.activities.MainActivity;
import com.quaravex.android.app.games.model.MenuAction;

import dz.ooredoo.android.app.store.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The home screen shows the server's subscription teaser popup. Its page's "Try it free"
 * subscribes to the trial it offers; "Later" closes it and leaves a reminder that posts the teaser
 * notification when it is due.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class TeaserPopupJobTest {

    /**
     * Answers null while the current screen is not a MainActivity or home holds no popup, so wait
     * conditions can call it at any moment.
     */
    private static DialogFragment popup(AppHost host) {
        return host.current() instanceof MainActivity ? (DialogFragment) ((MainActivity) host.current())
                .getSupportFragmentManager().findFragmentByTag("subscriptionTeaserPopupDialog") : null;
    }

    /** Launches the app and taps the link with this text on the popup's page. */
    private static AppHost tapOnPopup(String link) throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> popup(host) != null && popup(host).getDialog() != null
                && popup(host).getDialog().isShowing(), 60000));
        WebView page = popup(host).getDialog().findViewById(R.id.teaserSubscribeDialog_webView);
        // shouldOverrideUrlLoading returning true means the popup's client handles the link itself
        // instead of letting the web view load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppHost.linkOf(page, link)));
        return host;
    }

    @Test
    public void tryItFreeSubscribesToTheTrial() throws Exception {
        AppHost host = tapOnPopup("Try it free");
        assertTrue(host.runUntil(() -> popup(host) == null && host.dialogTexts().contains("Welcome to Games Club trial"), 30000));
        // A subscriber is offered no teaser: it does not come back when home does.
        int asked = host.backend().received("GET /api/cms/teaserPopup").size();
        assertTrue(host.chooseInDrawer(MenuAction.SETTINGS));
        assertTrue(host.runUntil(() -> !(host.current() instanceof MainActivity), 20000));
        // Finishing settings brings home back to the front, and the next wait expects that to ask
        // the server for a teaser again.
        host.current().finish();
        assertTrue(host.runUntil(() -> host.backend().received("GET /api/cms/teaserPopup").size() > asked, 20000));
        // runUntil is expected to time out here: the popup must stay absent for the whole 10
        // seconds.
        assertFalse(host.runUntil(() -> popup(host) != null, 10000));
    }

    @Test
    public void laterClosesThePopupAndTheReminderPostsTheNotification() throws Exception {
        AppHost host = tapOnPopup("Later");
        assertTrue(host.runUntil(() -> popup(host) == null, 10000));

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is taken as the reminder, and its PendingIntent is sent at once
        // instead of waiting for its trigger time.
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        reminder.operation.send();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The teaser notification is looked up under id 1.
        assertTrue(host.runUntil(() -> notifications.getNotification(1) != null, 10000));
        assertEquals(app.getString(R.string.teaser_push_notificationTitle),
                shadowOf(notifications.getNotification(1)).getContentTitle().toString());
    }

    @Test
    public void leavingHomeBeforeThePopupShowsKeepsItForTheReturn() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The popup is scheduled, and the person opens another screen before its delay ends.
        assertTrue(host.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains("teaserLastTimeShowed") && popup(host) == null, 60000));
        MainActivity home = (MainActivity) host.current();
        assertTrue(host.chooseInDrawer(MenuAction.SETTINGS));
        // The popup is looked up on the saved home instance, not on the current screen, since
        // settings is now in front.
        assertTrue(host.runUntil(() -> home.getSupportFragmentManager().findFragmentByTag("subscriptionTeaserPopupDialog") != null, 20000));
    }
}
