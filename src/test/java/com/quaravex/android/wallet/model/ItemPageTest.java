/*
 * Checks ItemPage and WalletItem parsing of the wallet-articles shape: which items are kept, the
 * availability and purchase checks, and a Parcel round trip. WalletItem.fromJson's boolean decides
 * whether isAvailable has to be present. ITEM is one full game item shared by both tests and
 * edited by string replacement where a test needs a variant.
 */
package com.quaravex.android.wallet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.store.catalog.PurchaseType;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A wallet page (/api/wallet/articles) as the server sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemPageTest {

    static final String ITEM = "{\"walletItemType\":\"GAME\",\"purchaseBusinessModelCategory\":\"PRICE_PER_DOWNLOAD\",\"id\":11,"
            + "\"articleId\":3000000001,\"articleTitle\":\"Kart\",\"purchaseDate\":1700000000000,\"remainingLicenses\":2,"
            + "\"isAvailableForDevice\":true,\"isOnlineDelivery\":false,"
            + "\"price\":{\"amount\":\"150\",\"currency\":\"DZD\",\"purchaseType\":\"DOWNLOAD_TO_OWN\"},"
            + "\"binaryDetails\":{\"url\":\"/bin/kart.apk\",\"packageName\":\"com.example.kart\"}}";

    /**
     * numberOfAllItems 4 is the server's total, while the page holds three entries; the EBOOK item
     * type and the BARTER business model are expected to be dropped.
     */
    static final String PAGE = "{\"numberOfAllItems\":4,\"items\":[" + ITEM + ","
            + "{\"walletItemType\":\"EBOOK\",\"id\":12},"
            + "{\"walletItemType\":\"GAME\",\"purchaseBusinessModelCategory\":\"BARTER\",\"id\":13}]}";

    @Test
    public void parsesAPageDroppingUnknownItemsAndSurvivesAParcel() throws Exception {
        ItemPage page = ItemPage.fromJson(new JSONObject(PAGE), false);
        // The total is taken as sent, even though only one item survives.
        assertEquals(4, page.getTotalCount());
        assertEquals(1, page.getItems().size());
        WalletItem item = page.getItems().get(0);
        assertEquals(PricingModel.PRICE_PER_DOWNLOAD, item.getBusinessModelCategory());
        // With the flag false isAvailable is not read, and the item reads as available.
        assertTrue(item.isAvailable());
        assertTrue(item.hasBinaryDetails());
        assertTrue(item.isPurchasable());
        // The item's price has DOWNLOAD_TO_OWN as its purchase type, so the check succeeds when
        // that type is among those given and fails when only TRIAL is.
        assertTrue(item.matchesAnyCategory(new PurchaseType[]{PurchaseType.TRIAL, PurchaseType.DOWNLOAD_TO_OWN}));
        assertFalse(item.matchesAnyCategory(new PurchaseType[]{PurchaseType.TRIAL}));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(page, 0);
        parcel.setDataPosition(0);
        ItemPage copy = parcel.readParcelable(ItemPage.class.getClassLoader());
        parcel.recycle();
        // getNumberOfAllItems gives the same total 4 after the round trip.
        assertEquals(4, copy.getNumberOfAllItems());
        assertEquals("com.example.kart", copy.getItems().get(0).getBinaryDetails().getPackageName());
        assertEquals(PurchaseType.DOWNLOAD_TO_OWN, copy.getItems().get(0).getPrice().getPurchaseType());
    }

    @Test
    public void availabilityIsRequiredOnlyWithItsFlagAndRequiredKeysThrow() throws Exception {
        // Inserting isAvailable:false before isOnlineDelivery keeps the JSON valid and supplies
        // the key that the flag requires.
        String unavailable = ITEM.replace("\"isOnlineDelivery\"", "\"isAvailable\":false,\"isOnlineDelivery\"");
        assertFalse(WalletItem.fromJson(new JSONObject(unavailable), true).isAvailable());
        try {
            // The unedited ITEM lacks isAvailable, so with the flag true it throws.
            WalletItem.fromJson(new JSONObject(ITEM), true);
            fail("isAvailable is required with its flag");
        } catch (JSONException expected) {
        }
        try {
            // Removing articleId together with its trailing comma keeps the JSON valid; the parse
            // then throws even with the flag false.
            WalletItem.fromJson(new JSONObject(ITEM.replace("\"articleId\":3000000001,", "")), false);
            fail("articleId is required");
        } catch (JSONException expected) {
        }
    }
}
