/*
 * Checks SubscriptionStatus.fromJson on the subscription-info shape and its toJson round trip,
 * which is how the status is stored as text and parsed back. fromJson takes three flags: the tests
 * show the second makes isTutorialEnabled required and the third makes the subscription's
 * purchaseFlowType required. The first flag is true when parsing STATUS.
 */
package com.quaravex.android.wallet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaravex.android.payment.DialogType;
import com.quaravex.android.store.client.api.common.DurationUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Subscription status (/api/wallet/subscriptionInfo) as the server sends it, and as it is kept in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionStatusTest {

    /**
     * expiryDate is a millisecond timestamp beyond the int range, and the price carries only
     * amount and currency.
     */
    static final String STATUS = "{\"isShareEnabled\":true,\"remainingCredits\":3,\"hasGamesClubSubscription\":true,"
            + "\"hasSingleCategoryModeSubscription\":false,\"subscriptions\":[{\"id\":\"s1\",\"purchaseId\":\"p1\",\"active\":true,"
            + "\"cancellable\":true,\"cancelled\":false,\"expiryDate\":1800000000000,\"durationUnit\":\"WEEK\",\"typeCategory\":\"FLAT\","
            + "\"purchaseFlowType\":\"PIGEON\",\"isTrialSubscription\":false,\"price\":{\"amount\":\"100\",\"currency\":\"DZD\"},"
            + "\"attributes\":[{\"key\":\"ADOBE_OMNITURE_USER_STATUS\",\"value\":\"club\"}]}]}";

    @Test
    public void parsesTheStatusAndReadsBackWhatItStores() throws Exception {
        // The second flag is false, so the isTutorialEnabled key, which STATUS lacks, is not
        // required.
        SubscriptionStatus status = SubscriptionStatus.fromJson(new JSONObject(STATUS), true, false, true);
        assertEquals(3, status.getRemainingCredits());
        // hasGamesClubSubscription is read back through hasGamesClubSubscriptionEnabled.
        assertTrue(status.hasGamesClubSubscriptionEnabled());
        assertTrue(status.isShareEnabled());
        Subscription subscription = status.getSubscriptions()[0];
        assertTrue(subscription.isCancellable());
        assertEquals(DurationUnit.WEEK, subscription.getDurationUnit());
        // Attributes keep their key and value strings as sent.
        assertEquals("club", subscription.getAttributes()[0].getValue());
        // Unknown category and flow type are kept as null rather than failing the status.
        assertNull(subscription.getTypeCategory());
        assertNull(subscription.getPurchaseFlowType());

        // AppPreferences keeps the status as toJson text and parses it back with the same flags.
        SubscriptionStatus stored = SubscriptionStatus.fromJson(new JSONObject(status.toJson().toString()), true, false, true);
        Subscription storedSubscription = stored.getSubscriptions()[0];
        // The expiry timestamp survives toJson as a long, and the null type category is written in
        // a form that parses back as null without throwing.
        assertEquals(1800000000000L, storedSubscription.getExpiryDate());
        assertNull(storedSubscription.getTypeCategory());
        assertEquals("ADOBE_OMNITURE_USER_STATUS", storedSubscription.getAttributes()[0].getKey());
        // toPlainString gives "100", so the check does not depend on BigDecimal scale or exponent
        // form.
        assertEquals("100", storedSubscription.getPrice().getAmount().toPlainString());
        // The false single-category flag also survives the text round trip.
        assertFalse(stored.hasSingleCategoryModeSubscriptionEnabled());
    }

    @Test
    public void flagsDecideWhichKeysAreRequired() throws Exception {
        // minimal leaves out isShareEnabled and isTutorialEnabled, and the subscription's
        // cancellable, expiryDate, durationUnit, purchaseFlowType, price and attributes.
        String minimal = "{\"remainingCredits\":0,\"hasGamesClubSubscription\":false,\"hasSingleCategoryModeSubscription\":false,"
                + "\"subscriptions\":[{\"id\":\"s1\",\"purchaseId\":\"p1\",\"active\":true,\"cancelled\":false,"
                + "\"typeCategory\":\"UNLIMITED\",\"isTrialSubscription\":true}]}";
        // With all flags false the missing keys are tolerated, the flow type defaults to OE_NATIVE
        // and the known typeCategory UNLIMITED is still read.
        SubscriptionStatus status = SubscriptionStatus.fromJson(new JSONObject(minimal), false, false, false);
        assertEquals(DialogType.OE_NATIVE, status.getSubscriptions()[0].getPurchaseFlowType());
        assertEquals(SubscriptionType.UNLIMITED, status.getSubscriptions()[0].getTypeCategory());
        // A missing isTutorialEnabled reads as false.
        assertFalse(status.isTutorialEnabled());
        try {
            // Turning on only the second flag makes the absent isTutorialEnabled throw.
            SubscriptionStatus.fromJson(new JSONObject(minimal), false, true, false);
            fail("isTutorialEnabled is required with its flag");
        } catch (JSONException expected) {
        }
        try {
            // Turning on only the third flag makes the subscription's absent purchaseFlowType
            // throw.
            SubscriptionStatus.fromJson(new JSONObject(minimal), false, false, true);
            fail("purchaseFlowType is required with its flag");
        } catch (JSONException expected) {
        }
    }
}
