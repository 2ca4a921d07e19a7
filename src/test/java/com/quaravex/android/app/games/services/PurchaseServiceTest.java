/*
 * Tests PurchaseService's decision directly, without AppHost: a service built by Robolectric is
 * fed messages and results by hand. autoApplied binds a client Messenger with message 1 and starts
 * a game purchase with message 6. It then answers the game-details request with a failure and the
 * payment-options request with the given options, and drains the started-service queue. Price and
 * PaymentOption are built from JSON, so each case varies only purchase type, payment method,
 * pricing model and trial flag.
 */
package com.quaravex.android.app.games.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quaravex.android.app.games.communication.services.oe.GetGameDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetPaymentOptionsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetPaymentOptionsV2IntentService;
import com.quaravex.android.app.games.communication.services.oe.PaymentIntentService;
import com.quaravex.android.app.games.communication.services.oe.PaymentV2IntentService;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.payment.PaymentInfo;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.store.catalog.Price;

import dz.ooredoo.android.app.store.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * PurchaseService's choice between applying a single payment option at once (the payment request
 * starts) and asking the user (message 4 to the client).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest {

    /**
     * A 1.00 DZD price parsed through Price.fromJson, so the service sees the parsed form; only
     * method and pricing model change between cases.
     */
    private static Price price(String paymentMethod, String pricingModel) throws Exception {
        return Price.fromJson(new JSONObject().put("amount", "1.00").put("currency", "DZD")
                .put("paymentMethod", paymentMethod).put("pricingModel", pricingModel));
    }

    /**
     * Every option shares id 7, purchase id 70 and amount 1, and embeds its own price as JSON.
     */
    private static PaymentOption option(String purchaseType, String paymentMethod, String pricingModel,
                                        boolean trial) throws Exception {
        return PaymentOption.fromJson(new JSONObject().put("id", "7").put("purchaseId", "70")
                .put("name", "Option").put("description", "An option").put("amount", 1)
                .put("purchaseType", purchaseType).put("isTrialSubscription", trial)
                .put("price", price(paymentMethod, pricingModel).toJson()), false);
    }

    /**
     * Runs a game purchase to the point where the payment options arrive and says whether the
     * payment started on its own (true) or the client was asked to choose (false).
     */
    private static boolean autoApplied(Price gamePrice, PaymentOption... options) {
        // A fresh service for each call: create() runs onCreate, so no state carries over between
        // cases.
        PurchaseService service = Robolectric.buildService(PurchaseService.class).create().get();
        final List<Integer> replies = new ArrayList<>();
        // Records the what of each reply; replies are only delivered once the main looper is idled
        // further down.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });

        // Message 1 hands over the client through replyTo, so the question to the client (message
        // 4) has somewhere to go.
        Message bind = Message.obtain(null, 1);
        bind.replyTo = client;
        service.dispatchMessage(bind);

        Game game = new Game();
        game.setId(1002);
        game.setPrice(gamePrice);
        // Message 6 carries the purchase bundle; the boolean flags are all false and the number 0,
        // so only the price and the options decide.
        Message start = Message.obtain(null, 6);
        start.setData(PurchaseService.createPurchaseBundle(
                Purchase.createGamePurchase(game, false, false, false, false, false, false, 0, false)));
        service.dispatchMessage(start);

        // The game details request fails (the game of the start bundle is kept); the options come.
        service.onResult(Activity.RESULT_CANCELED, new Bundle(), GetGameDetailsIntentService.TAG);
        // info=1 goes into every result; the options go under a key that depends on which options
        // call the app uses.
        Bundle result = new Bundle();
        result.putInt("info", 1);
        // The resource selects the options API: V2 wraps the options in a PaymentInfo under
        // paymentOptionsResponse, V1 sends a bare parcelable array. The result is tagged with the
        // TAG of the matching service.
        boolean v2 = RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.getPaymentOptionsV2_available);
        if (v2) {
            PaymentInfo info = new PaymentInfo();
            info.setPaymentOptions(options);
            result.putParcelable("paymentOptionsResponse", info);
        } else {
            result.putParcelableArray("paymentOptions", options);
        }
        service.onResult(Activity.RESULT_OK, result,
                v2 ? GetPaymentOptionsV2IntentService.TAG : GetPaymentOptionsIntentService.TAG);
        // Runs the posted work, including the delivery of replies to the client handler, before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        boolean paymentStarted = false;
        // getNextStartedService pops one intent per call, so the loop drains the queue and notes
        // whether either payment service, V1 or V2, was started.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            paymentStarted |= name.equals(PaymentIntentService.class.getName())
                    || name.equals(PaymentV2IntentService.class.getName());
        }
        // Cross-check: the payment must have started exactly when the client was not asked, so
        // both or neither fails the test.
        assertEquals(!paymentStarted, replies.contains(4));
        return paymentStarted;
    }

    /**
     * Cases where the single option's payment method matches the game price's.
     */
    @Test
    public void singleOptionWithTheGamesPaymentMethod() throws Exception {
        // Credits: applied unless it is an upgrade.
        assertEquals(true, autoApplied(price("CREDIT", "PRICE_PER_DOWNLOAD"),
                option("PURCHASE", "CREDIT", "PRICE_PER_DOWNLOAD", false)));
        // The same credit option, but with purchase type UPGRADE, so the client is asked.
        assertEquals(false, autoApplied(price("CREDIT", "PRICE_PER_DOWNLOAD"),
                option("UPGRADE", "CREDIT", "PRICE_PER_DOWNLOAD", false)));

        // Cash: applied when both prices are subscriptions, asked for a one-off price.
        assertEquals(true, autoApplied(price("CASH", "ALL_YOU_CAN_EAT"),
                option("PURCHASE", "CASH", "CONTINGENT_SUBSCRIPTION", false)));
        // Cash with a per-download price on both sides: the client is asked.
        assertEquals(false, autoApplied(price("CASH", "PRICE_PER_DOWNLOAD"),
                option("PURCHASE", "CASH", "PRICE_PER_DOWNLOAD", false)));

        // A cash trial is applied only when the resource turns auto-trial on.
        boolean autoTrial = RuntimeEnvironment.getApplication().getResources()
                .getBoolean(R.bool.gamePurchase_autoUseTrialSubscription_enabled);
        // The expected result follows the flag, so the case holds for either resource value.
        assertEquals(autoTrial, autoApplied(price("CASH", "PRICE_PER_DOWNLOAD"),
                option("PURCHASE", "CASH", "PRICE_PER_DOWNLOAD", true)));
    }

    /**
     * Cases with a method other than the game price's, or with more than one option.
     */
    @Test
    public void singleOptionWithAnotherPaymentMethodOrSeveralOptions() throws Exception {
        // Only an all-you-can-eat credit usage package is taken without asking.
        assertEquals(true, autoApplied(price("CASH", "PRICE_PER_DOWNLOAD"),
                option("USAGE", "CREDIT", "ALL_YOU_CAN_EAT", false)));
        // The same all-you-can-eat credit package as a PURCHASE rather than USAGE is asked.
        assertEquals(false, autoApplied(price("CASH", "PRICE_PER_DOWNLOAD"),
                option("PURCHASE", "CREDIT", "ALL_YOU_CAN_EAT", false)));

        // With two options for one purchase, the client always chooses.
        assertEquals(false, autoApplied(price("CREDIT", "PRICE_PER_DOWNLOAD"),
                option("PURCHASE", "CREDIT", "PRICE_PER_DOWNLOAD", false),
                option("PURCHASE", "CASH", "PRICE_PER_DOWNLOAD", false)));
    }
}
