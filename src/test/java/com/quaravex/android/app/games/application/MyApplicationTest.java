package com.quaravex.android.app.games.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quaravex.android.api.ApiClient;
import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.app.games.communication.services.oe.GetShopConfigIntentService;
import com.quaravex.android.app.games.communication.services.oe.LoginIntentService;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.wallet.model.SubscriptionStatus;
import com.quaravex.stubs.backend.BackendServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/**
 * The app's start against the backend replacement, its delivery rules and a login that outlives
 * a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the started intent service of the given class on this thread, and hands its result to
     * the main thread.
     */
    private static void runStartedService(Class<? extends Service> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
            assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));

        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "handleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsAndLoadsTheShopConfigurationFromTheBackend() throws Exception {
        MyApplication app = app();

        // onCreate ran to its end: the last init step and the start of the shop configuration.
        assertSame(app, MyApplication.getInstance());
        assertNotNull(app.getWalletCache());
        assertNotNull(app.getSubscriptionInfo());
        assertFalse(app.isLoggedIn());

        runStartedService(GetShopConfigIntentService.class);

        assertNotNull(app.getSession());

        // The launch report of device and app reaches the Merchant API in the background.
        for (int i = 0; i < 50 && !app.getSettings().isAppReportingCompleted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(app.getSettings().isAppReportingCompleted());
        JSONObject packageInfo = BackendServer.get().getData().received("tracking").get(0)
                .getJSONObject("data").getJSONObject("packageInfo");
        assertTrue(packageInfo.get("firstInstallDate") instanceof Number);
    }

    @Test
    public void walletItemIsDeliverableByLicencesAndBusinessModel() {
        MyApplication app = app();

        assertFalse(app.isWalletItemDeliverable(PricingModel.FREE, 0));
        assertTrue(app.isWalletItemDeliverable(null, 1));
        assertTrue(app.isWalletItemDeliverable(PricingModel.PRICE_PER_DOWNLOAD, -1));
        assertTrue(app.isWalletItemDeliverable(PricingModel.CONTINGENT_SUBSCRIPTION, 2));

        // An all-you-can-eat game is delivered only with a games club subscription.
        SubscriptionStatus status = new SubscriptionStatus();
        app.setSubscriptionInfo(status, true);
        assertFalse(app.isWalletItemDeliverable(PricingModel.ALL_YOU_CAN_EAT, 1));

        status = new SubscriptionStatus();
        status.setGamesClubSubscription(true);
        app.setSubscriptionInfo(status, true);
        assertTrue(app.isWalletItemDeliverable(PricingModel.ALL_YOU_CAN_EAT, 1));
    }

    @Test
    public void loginIsKeptAcrossARestartOfTheApp() throws Exception {
        // The partner's web login hands out a refresh token, which the app exchanges for a session.
        String refreshToken = webLogin("213555000111");
        Intent login = LoginIntentService.createIntent(app(), "unknown",
                ApiClient.GrantType.REFRESH_TOKEN, refreshToken);
        login.putExtra("RESULT_RECEIVER", new CallbackResultReceiver(new Handler(Looper.getMainLooper()), app()));
        app().startService(login);
        runStartedService(LoginIntentService.class);

        assertTrue(app().isLoggedIn());

        // A new process: a new application object over the same device state.
        Context base = app().getBaseContext();
        MyApplication restarted = new MyApplication();
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext", ClassParameter.from(Context.class, base));
        restarted.onCreate();

        assertTrue(restarted.isLoggedIn());
        assertEquals(app().getRefreshToken(), restarted.getRefreshToken());
    }

    private static String webLogin(String msisdn) throws Exception {
        String done = BackendServer.get().getBaseUrl() + "/lcm/done";
        String location = AppHost.redirectOf(BackendServer.get().getBaseUrl() + "/lcm/login/submit?msisdn=" + msisdn
                + "&redirect=" + java.net.URLEncoder.encode(done, "UTF-8"));
        return android.net.Uri.parse(location).getQueryParameter("refreshToken");
    }
}
