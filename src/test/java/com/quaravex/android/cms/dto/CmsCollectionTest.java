/*
 * Checks CmsCollection.fromJson on one server-shaped collection: which items are kept, their typed
 * fields, and that both the collection and a single teaser survive Parcel round trips. The shared
 * COLLECTION string holds six items, and only a known game, a genre and a known teaser are
 * expected to remain, in source order. Every parse here passes false as the second argument.
 */
package com.quaravex.android.cms.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import com.quaravex.android.store.catalog.GameFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A CMS collection (/api/cms/collection/{id}) as the server sends it: game, genre and teaser items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmsCollectionTest {

    /**
     * mapiId 3000000001 exceeds the int range (max 2147483647), so ids must be read as long;
     * VR_GAME, Hologram and the POSTER item type are the cases expected to be dropped.
     */
    static final String COLLECTION = "{\"id\":5,\"title\":\"Highlights\",\"releaseId\":77,\"numberOfItems\":6,"
            + "\"banner\":{\"bestMatchUrl\":\"/b/5.png\"},\"items\":["
            + "{\"collectionItemType\":\"GAME\",\"mapiId\":3000000001,\"caption\":\"Kart\",\"thumbnailURL\":\"/t/1.png\","
            + "\"contentType\":\"HTML5_GAME\",\"isOnlineDelivery\":true,\"price\":{\"amount\":\"0\",\"currency\":\"DZD\",\"pricingModel\":\"FREE\"}},"
            + "{\"collectionItemType\":\"GAME\",\"mapiId\":2,\"contentType\":\"VR_GAME\",\"isOnlineDelivery\":false},"
            + "{\"collectionItemType\":\"GENRE\",\"mapiId\":3,\"caption\":\"Racing\",\"genreId\":\"racing\"},"
            + "{\"collectionItemType\":\"TEASER\",\"mapiId\":41,\"caption\":\"Top\",\"thumbnailURL\":\"/t/41.png\",\"contentType\":\"category\"},"
            + "{\"collectionItemType\":\"TEASER\",\"mapiId\":42,\"contentType\":\"Hologram\"},"
            + "{\"collectionItemType\":\"POSTER\",\"mapiId\":6}]}";

    @Test
    public void parsesItemsSkippingUnknownOnesAndSurvivesAParcel() throws Exception {
        CmsCollection collection = CmsCollection.fromJson(new JSONObject(COLLECTION), false);
        CmsItemDTO[] items = collection.getItems();
        // The VR game, the hologram teaser and the poster are left out.
        assertEquals(3, items.length);
        GameReference game = (GameReference) items[0];
        assertEquals(3000000001L, game.getMapiId());
        // The contentType text maps onto the GameFormat enum.
        assertEquals(GameFormat.HTML5_GAME, game.getContentType());
        assertTrue(game.getOnlineDelivery());
        assertEquals("racing", ((GenreDTO) items[1]).getGenreId());
        TeaserItem teaser = (TeaserItem) items[2];
        // The lower-case "category" is accepted for TeaserContentType.Category, just as "Game"
        // selects game details in the intents test.
        assertEquals(TeaserContentType.Category, teaser.getContentType());
        // For a category teaser the mapiId 41 also serves as its category id, and thumbnailURL
        // becomes the image URL unchanged.
        assertEquals(41L, teaser.getCategoryId());
        assertEquals("/t/41.png", teaser.getImageUrl());

        // Writing the whole collection checks that each item subtype held in the CmsItemDTO array
        // writes and reads its own fields.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(collection, 0);
        // Reading has to start where writing started.
        parcel.setDataPosition(0);
        CmsCollection copy = parcel.readParcelable(CmsCollection.class.getClassLoader());
        parcel.recycle();
        assertEquals(77L, copy.getReleaseId());
        assertEquals("Kart", copy.getItems()[0].getCaption());
        assertEquals("racing", ((GenreDTO) copy.getItems()[1]).getGenreId());
        // The teaser's content id still equals its mapiId after the round trip.
        assertEquals(41L, ((TeaserItem) copy.getItems()[2]).getContentId());
    }

    @Test
    public void aTeaserAloneInFragmentArgumentsReadsBackWhole() throws Exception {
        // items[2] is the category teaser, as the previous test shows.
        TeaserItem teaser = (TeaserItem) CmsCollection.fromJson(new JSONObject(COLLECTION), false).getItems()[2];
        Bundle arguments = new Bundle();
        arguments.putParcelable("teaser", teaser);
        Parcel parcel = Parcel.obtain();
        // Marshalling the Bundle, not just putting the teaser in it, forces TeaserItem through its
        // Parcelable code the way saved fragment arguments are.
        arguments.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the Bundle find TeaserItem's creator while unmarshalling.
        Bundle read = parcel.readBundle(TeaserItem.class.getClassLoader());
        parcel.recycle();
        TeaserItem copy = read.getParcelable("teaser");
        // getId, getTitle and getType read back the mapiId, caption and content type.
        assertEquals(41L, copy.getId());
        assertEquals("Top", copy.getTitle());
        assertEquals(TeaserContentType.Category, copy.getType());
    }

    @Test
    public void requiredCollectionKeysThrow() throws Exception {
        try {
            // Without releaseId the parse fails with JSONException instead of returning a partial
            // collection.
            CmsCollection.fromJson(new JSONObject("{\"id\":5,\"title\":\"Highlights\"}"), false);
            fail("releaseId is required");
        } catch (JSONException expected) {
        }
    }
}
