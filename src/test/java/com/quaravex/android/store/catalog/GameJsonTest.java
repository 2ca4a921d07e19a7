/*
 * Checks Game.fromJson on the game-details shape, the typed price, binary and badge objects it
 * builds, and a Parcel round trip of the result. The boolean argument controls whether
 * isAvailableForDevice is taken from the JSON: with false the game reads as available despite the
 * false in GAME. GameRecommendations and Developer pages parse the same game objects and drop
 * those of unknown content type.
 */
package com.quaravex.android.store.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.quaravex.android.payment.PaymentMethod;
import com.quaravex.android.recommendations.GameRecommendations;
import com.quaravex.android.store.client.api.common.CurrencyCode;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Game details (/api/content/game/{id}) as the server sends them, and the game lists built from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameJsonTest {

    /**
     * The id 3000000001 needs a long. Amounts are decimal strings compared as BigDecimal, whose
     * equals counts scale, so 150.00 has to be compared with new BigDecimal("150.00"), not "150".
     */
    static final String GAME = "{\"contentType\":\"GAME\",\"id\":3000000001,\"title\":\"Kart\",\"grading\":\"PEGI_7\","
            + "\"isOnlineDelivery\":false,\"isAvailableForDevice\":false,"
            + "\"artworks\":{\"screenShots\":[{\"originalWidth\":480,\"originalHeight\":800,\"templateUrl\":\"/s/{w}\",\"bestMatchUrl\":\"/s/1.png\"}]},"
            + "\"price\":{\"amount\":\"150.00\",\"currency\":\"DZD\",\"paymentMethod\":\"CASH\",\"pricingModel\":\"PRICE_PER_DOWNLOAD_AND_INAPP\","
            + "\"purchaseType\":\"DOWNLOAD_TO_OWN\",\"originalPrice\":\"200.00\",\"promotion\":{\"active\":true}},"
            + "\"binaryDetails\":{\"url\":\"/bin/kart.apk\",\"packageName\":\"com.example.kart\"},"
            + "\"marketingBadges\":[{\"type\":\"SAVE_MONEY\",\"savedMoney\":{\"amount\":\"50.00\",\"currency\":\"DZD\"}},{\"type\":\"SHINY\"}],"
            + "\"marketingMessage\":{\"title\":\"New\",\"description\":\"Fast\"}}";

    @Test
    public void parsesGameDetailsWithPriceBinaryAndBadges() throws Exception {
        // The flag is true here, so the false isAvailableForDevice from GAME is kept.
        Game game = Game.fromJson(new JSONObject(GAME), true);
        assertEquals(3000000001L, game.getId());
        assertEquals(AgeRating.PEGI_7, game.getGrading());
        assertEquals("/s/1.png", game.getArtworks().getScreenShots()[0].getBestMatchUrl());
        Price price = game.getPrice();
        assertEquals(new BigDecimal("150.00"), price.getAmount());
        assertEquals(CurrencyCode.DZD, price.getCurrency());
        assertEquals(PaymentMethod.CASH, price.getPaymentMethod());
        // PRICE_PER_DOWNLOAD_AND_INAPP reports both a charge and in-app purchases, yet the price
        // is not a subscription.
        assertTrue(price.getPricingModel().isChargeable());
        assertTrue(price.getPricingModel().hasInApp());
        assertFalse(price.isSubscription());
        assertEquals(PurchaseType.DOWNLOAD_TO_OWN, price.getPurchaseType());
        // promotion.active becomes the isActive flag.
        assertTrue(price.getPromotion().isActive());
        assertEquals("com.example.kart", game.getBinaryDetails().getPackageName());
        // The badge of unknown type is dropped; SAVE_MONEY carries the saved amount.
        assertEquals(1, game.getMarketingBadges().length);
        assertEquals(new BigDecimal("50.00"), game.getMarketingBadges()[0].getDetail().getAmount());

        // The details travel to the screen and the purchase service in a Bundle.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(game, 0);
        parcel.setDataPosition(0);
        Game copy = parcel.readParcelable(Game.class.getClassLoader());
        parcel.recycle();
        // originalPrice 200.00, next to the amount 150.00, survives the parcel, as does the active
        // promotion.
        assertEquals(new BigDecimal("200.00"), copy.getPrice().getOriginalPrice());
        assertEquals(PricingModel.PRICE_PER_DOWNLOAD_AND_INAPP, copy.getPrice().getPricingModel());
        assertTrue(copy.getPrice().getPromotion().isActive());
        assertEquals("/bin/kart.apk", copy.getBinaryDetails().getUrl());
        // The nested badge detail keeps its currency enum after the round trip.
        assertEquals(CurrencyCode.DZD, copy.getMarketingBadges()[0].getDetail().getCurrency());
    }

    @Test
    public void deviceAvailabilityIsReadOnlyWithItsFlagAndRequiredKeysThrow() throws Exception {
        // The same GAME text gives false with the flag and true without it, so without the flag
        // availability defaults to true.
        assertFalse(Game.fromJson(new JSONObject(GAME), true).isAvailableForDevice());
        assertTrue(Game.fromJson(new JSONObject(GAME), false).isAvailableForDevice());
        // An unknown content type yields null rather than an exception; the page test below shows
        // such entries left out of lists.
        assertNull(Game.fromJson(new JSONObject("{\"contentType\":\"VR_GAME\",\"id\":1}"), false));
        try {
            // A known type with isOnlineDelivery missing throws.
            Game.fromJson(new JSONObject("{\"contentType\":\"GAME\",\"id\":1}"), false);
            fail("isOnlineDelivery is required");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void recommendationAndDeveloperPagesLeaveOutGamesOfUnknownType() throws Exception {
        // The page holds GAME and one VR_GAME entry; both page types are expected to keep only the
        // first.
        String page = "{\"numberOfAllItems\":2,\"items\":[" + GAME + ",{\"contentType\":\"VR_GAME\",\"id\":2}]}";
        GameRecommendations recommendations = GameRecommendations.fromJson(new JSONObject(page), false);
        assertEquals(1, recommendations.getGames().length);
        Developer developer = Developer.fromJson(new JSONObject(page), false);
        assertEquals(1, developer.getGames().length);
        // The kept entry is the parsed GAME, titled Kart.
        assertEquals("Kart", developer.getGames()[0].getTitle());
    }
}
