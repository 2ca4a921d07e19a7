package com.quaravex.android.app.games.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.quaravex.android.app.games.AppHost;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start reports its analytics event and takes crash reports; the campaign of
 * the install referrer becomes an analytics event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PostingResultReceiver.class)
public class AnalyticsJobTest {

    @Test
    public void startAndInstallReferrerCampaignAreTracked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        assertTrue(analyticsLogged("PT=Start_App"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        // The store the app came from hands over the referrer of the install; one it can't decode
        // is left out.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_campaign%3D100%_off"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_campaign%3Dspring_promo%26utm_source%3Dsms"));
        assertTrue(host.runUntil(() -> analyticsLogged("PT=Install_Clicked") && analyticsLogged("CN=spring_promo"), 5000));
    }

    /** Whether an event the analytics service was given carries this parameter. */
    private static boolean analyticsLogged(String parameter) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(parameter));
    }
}
