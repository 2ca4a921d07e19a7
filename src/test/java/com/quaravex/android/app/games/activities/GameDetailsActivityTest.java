/*
 * Builds `GameDetailsActivity` without the app's start. It sets a session and content-ready flag
 * on the application and binds a real `PurchaseService` binder. It then feeds the activity the
 * answers of the details and rating services by calling `handleServiceResult` directly, and checks
 * the action bar title and the buy button.
 */
package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.oe.GetGameDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetUserRatingIntentService;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.config.dto.PaywallConfig;
import com.quaravex.android.config.dto.RecommendationSettings;
import com.quaravex.android.store.catalog.Game;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dz.ooredoo.android.app.store.R;

/**
 * A game not in the wallet shows its title and a buy button with its price once details and
 * rating have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsActivityTest {

    /**
     * Game id 7 matches the id in the activity's intent; the price is 150.00 in DZD, bought to own
     * per download.
     */
    private static final String GAME = "{\"contentType\":\"GAME\",\"id\":7,\"title\":\"Kart\",\"grading\":\"PEGI_7\","
            + "\"isOnlineDelivery\":false,\"isAvailableForDevice\":true,\"description\":\"Fast\","
            + "\"price\":{\"amount\":\"150.00\",\"currency\":\"DZD\",\"paymentMethod\":\"CASH\",\"pricingModel\":\"PRICE_PER_DOWNLOAD\","
            + "\"purchaseType\":\"DOWNLOAD_TO_OWN\"},"
            + "\"binaryDetails\":{\"url\":\"/bin/kart.apk\",\"packageName\":\"com.example.kart\"}}";

    @Test
    public void gameOutsideTheWalletShowsTitleAndPrice() throws Exception {
        // Session state must sit on the application before the activity is created, with an empty
        // `RecommendationSettings` as its details config.
        PaywallConfig session = StoredShopConfig.create();
        session.setGameDetailsConfig(new RecommendationSettings());
        MyApplication.getInstance().setSession(session);
        MyApplication.getInstance().setContentReady(true);
        // Robolectric answers `bindService` for `PurchaseService` with this binder, taken from a
        // service built and created for real.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PurchaseService.class),
                Robolectric.buildService(PurchaseService.class).create().get().onBind(new Intent()));
        // Starts from the push-notification intent for game id 7.
        ActivityController<GameDetailsActivity> controller = Robolectric.buildActivity(GameDetailsActivity.class,
                GameDetailsActivity.createPushNotificationIntent(RuntimeEnvironment.getApplication(), 7L, null));
        // The task-root flag is set on the shadow before `setup`, so the lifecycle run by `setup`
        // already sees it.
        shadowOf(controller.get()).setIsTaskRoot(false);
        GameDetailsActivity activity = controller.setup().get();

        Bundle details = new Bundle();
        details.putParcelable("gameInformation", Game.fromJson(new JSONObject(GAME), true));
        // Both answer bundles carry the activity's own request timestamp under "startTimestamp".
        details.putLong("startTimestamp", activity.getRequestTimestamp());
        // -1 is the value of `Activity.RESULT_OK`; the rating answer below uses 0
        // (`RESULT_CANCELED`) with no rating in its bundle.
        activity.handleServiceResult(-1, details, GetGameDetailsIntentService.TAG);
        Bundle rating = new Bundle();
        rating.putLong("startTimestamp", activity.getRequestTimestamp());
        activity.handleServiceResult(0, rating, GetUserRatingIntentService.TAG);
        // Runs any main-thread work the two results posted before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Kart", activity.getSupportActionBar().getTitle().toString());
        Button buy = (Button) activity.findViewById(R.id.gameDetails_header_buy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // Checked with `contains` so the amount "150.00" may be shown in any format that keeps
        // "150".
        assertTrue(buy.getText().toString().contains("150"));
    }
}
