/*
 * Checks how TeaserIntents turns CMS content into screen launches and decides whether an option
 * costs money. A teaser parsed from JSON is opened from a Robolectric-built SettingsActivity, and
 * the started Intent is read back from the activity's shadow. Deep-link URLs are routed by their
 * path. requiresPayment is fed PaymentOptions that a local helper builds from a pricing model, an
 * amount and a purchase type. The tests share no state.
 */
package com.quaravex.android.app.games.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.quaravex.android.app.games.activities.AbstractActivityTest;
import com.quaravex.android.app.games.activities.CategoryDetailsActivity;
import com.quaravex.android.app.games.activities.GameDetailsActivity;
import com.quaravex.android.app.games.activities.SettingsActivity;
import com.quaravex.android.cms.dto.TeaserItem;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.payment.PurchaseType;
import com.quaravex.android.store.catalog.Price;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Teasers, push and deep links open the screen their content names; purchase cost follows the
 * pricing model.
 */
@RunWith(RobolectricTestRunner.class)
public class TeaserIntentsTest {

    @Test
    public void gameTeaserOpensGameDetailsWithItsCampaign() throws Exception {
        // A live activity is needed because openTeaser starts the screen through it; the shadow
        // records the started Intent instead of launching anything.
        SettingsActivity activity = AbstractActivityTest.openScreen();
        TeaserItem teaser = TeaserItem.fromJson(new JSONObject(
                "{\"contentType\":\"Game\",\"collectionItemType\":\"TEASER\",\"mapiId\":7,"
                        + "\"caption\":\"New\",\"campaignId\":\"spring\"}"));

        // Both trailing arguments are null, so the teaser alone has to carry enough to pick the
        // target screen and fill its extras.
        TeaserIntents.openTeaser(activity, teaser, null, null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The teaser's mapiId 7 becomes the gameId extra; the default 0L would show up if the
        // extra were missing.
        assertEquals(7L, opened.getLongExtra("gameId", 0L));
        assertEquals("spring", opened.getStringExtra("campaignId"));
        // The caption "New" is not passed on as a title extra.
        assertNull(opened.getStringExtra("title"));
    }

    @Test
    public void deepLinksRouteByPathPrefix() {
        Context context = RuntimeEnvironment.getApplication();

        // Only the path picks the target: /game/12 goes to game details and /category/3 to
        // category details, with the same "c" argument in both calls.
        Intent game = TeaserIntents.buildDeepLinkIntent(context, "http://localhost/game/12", "c", null, null);
        Intent category = TeaserIntents.buildDeepLinkIntent(context, "http://localhost/category/3", "c", null, null);

        assertEquals(GameDetailsActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(CategoryDetailsActivity.class.getName(), category.getComponent().getClassName());
        // A path with neither prefix yields null rather than an Intent, so callers have to check
        // the result before starting it.
        assertNull(TeaserIntents.buildDeepLinkIntent(context, "http://localhost/about", "c", null, null));
    }

    @Test
    public void paymentFollowsPricingModelAndPurchaseType() throws Exception {
        // The pricing model can outweigh the amount: per-download asks for payment at 0 and
        // all-you-can-eat skips it at 5, while for the contingent subscription 2 needs payment and
        // 0 does not.
        assertFalse(TeaserIntents.requiresPayment(option("FREE", "0", PurchaseType.PURCHASE)));
        assertTrue(TeaserIntents.requiresPayment(option("PRICE_PER_DOWNLOAD", "0", PurchaseType.USAGE)));
        assertFalse(TeaserIntents.requiresPayment(option("ALL_YOU_CAN_EAT", "5", PurchaseType.USAGE)));
        assertTrue(TeaserIntents.requiresPayment(option("CONTINGENT_SUBSCRIPTION", "2", PurchaseType.USAGE)));
        assertFalse(TeaserIntents.requiresPayment(option("CONTINGENT_SUBSCRIPTION", "0", PurchaseType.USAGE)));
    }

    /**
     * Builds the price from JSON so that the amount string and pricing model are parsed as server
     * data would be; the currency is fixed and both values are pasted into the JSON text as they
     * are.
     */
    private static PaymentOption option(String pricingModel, String amount, PurchaseType purchaseType)
            throws Exception {
        PaymentOption option = new PaymentOption();
        option.setPurchaseType(purchaseType);
        option.setPrice(Price.fromJson(new JSONObject(
                "{\"amount\":\"" + amount + "\",\"currency\":\"DZD\",\"pricingModel\":\"" + pricingModel + "\"}")));
        return option;
    }
}
