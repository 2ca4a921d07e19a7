/*
 * Checks that TeaserNotificationScheduler turns a delay into one pending broadcast alarm for
 * NotificationReceiver carrying a built Notification, and that cancelTeaser removes it. The alarm
 * is read through Robolectric's ShadowAlarmManager, whose saved PendingIntent exposes the
 * broadcast Intent.
 */
package com.quaravex.android.app.games.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.quaravex.android.app.games.receivers.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The subscription teaser reminder: a dismissed popup leaves one alarm that hands the ready
 * notification to NotificationReceiver; cancelling removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TeaserNotificationSchedulerTest {

    @Test
    public void reminderIsScheduledForTheReceiverAndCanBeCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        TeaserNotificationScheduler scheduler = new TeaserNotificationScheduler(context);

        // The trigger time is expected relative to this moment, since the delay is measured from
        // now; 3600000 ms is one hour.
        long before = System.currentTimeMillis();
        scheduler.scheduleTeaser(3600000L);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The receiver gets the Notification ready-made under notificationKey.
        assertNotNull(broadcast.<Notification>getParcelableExtra(NotificationReceiver.notificationKey));
        // A 5000 ms tolerance absorbs the time between reading the clock and scheduling.
        assertEquals(before + 3600000L, alarm.getTriggerAtMs(), 5000L);

        scheduler.cancelTeaser();
        // No alarm is left afterwards, so cancelTeaser reaches the same pending alarm that
        // scheduleTeaser set.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
