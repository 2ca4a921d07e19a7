/*
 * Builds a titled list of CMS items from a JSON object and carries it between Android components
 * as a Parcelable. fromJson reads the scalar keys, an optional banner, and an optional "items"
 * array. Each array element is dispatched on its "collectionItemType" to the GameReference,
 * GenreDTO or TeaserItem parser, and entries that the type lookup or those parsers reject are
 * dropped. writeToParcel and readFromParcel must keep the same field order, and the items
 * round-trip through CmsItemDTO.CREATOR, which picks each element's subclass from the type name
 * written first.
 */
package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.logging.Logger;
import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.store.catalog.BannerImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmsCollection extends ParcelableBase {

//region Properties

    private long id;
    private String title;
    private long releaseId;
    private String description;
    private BannerImage banner;
    private int numberOfItems;
    /**
     * Null when the JSON had no "items" array; otherwise it holds only the accepted entries, so
     * its length can be below numberOfItems, which is read from JSON separately and never
     * recomputed.
     */
    private CmsItemDTO[] items;

    public long getId() {
        return id;
    }
    public void setId(long _id) {
        id = _id;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String _title) {
        title = _title;
    }

    public long getReleaseId() {
        return releaseId;
    }
    public void setReleaseId(long _releaseId) {
        releaseId = _releaseId;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String _description) {
        description = _description;
    }

    public BannerImage getBanner() {
        return banner;
    }
    public void setBanner(BannerImage _banner) {
        banner = _banner;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }
    public void setNumberOfItems(int _numberOfItems) {
        numberOfItems = _numberOfItems;
    }

    public CmsItemDTO[] getItems() {
        return items;
    }
    public void setItems(CmsItemDTO[] _items) {
        items = _items;
    }

//endregion Properties

//region Other methods

    @Override
    public String toString() {
        // Locale.US keeps the id digits stable across device locales; id 42 with title "Top" gives
        // "42 Top".
        return String.format(Locale.US, "%1$d %2$s", id, title);
    }

    /**
     * The keys "id", "title" and "releaseId" are required and a missing one throws JSONException;
     * a missing "numberOfItems" becomes 0 and a missing banner leaves the field null.
     */
    public static CmsCollection fromJson(JSONObject json, boolean _restrictToMapiSpecifications) throws JSONException {
        CmsCollection collection = new CmsCollection();
        collection.setId(json.getLong("id"));
        collection.setTitle(json.getString("title"));
        collection.setReleaseId(json.getLong("releaseId"));
        collection.setDescription(JsonUtils.optNullableString(json, "description"));
        JSONObject bannerJson = json.optJSONObject("banner");
        if (bannerJson != null) {
            collection.setBanner(BannerImage.fromJson2(bannerJson));
        }
        collection.setNumberOfItems(json.optInt("numberOfItems"));
        JSONArray itemsArray = json.optJSONArray("items");
        if (itemsArray != null) {
            List<CmsItemDTO> items = new ArrayList<>(itemsArray.length());
            // Each element must be a JSON object with a "collectionItemType" string. Example: a
            // GAME element with an unknown content type, a valid GENRE element and an element with
            // an unknown type name give an items array of length 1 holding only the GenreDTO.
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemJson = itemsArray.getJSONObject(i);
                String typeString = itemJson.getString("collectionItemType");
                CollectionItemType type = CollectionItemType.fromName(typeString);
                // An unrecognised type name is logged and skipped rather than failing the whole
                // collection.
                if (type == null) {
                    Logger.debug("Skipped CmsItemDTO in collection %1$d %2$s because of unknown CollectionItemType %3$s", collection.getId(), collection.getTitle(), typeString);
                }
                else {
                    CmsItemDTO item = null;
                    switch (type) {
                        case GAME:
                            item = GameReference.parseGameReference(itemJson);
                            // continue applies to the for loop, so a null from the game parser
                            // skips items.add for this element.
                            if (item == null) { continue; }
                            break;
                        case GENRE:
                            item = GenreDTO.fromJson(itemJson, _restrictToMapiSpecifications);
                            break;
                        case CATEGORY:
                            // A CATEGORY entry aborts the whole parse with an unchecked exception,
                            // which also propagates through callers such as CmsHome.fromJson.
                            throw new UnsupportedOperationException(String.format("CollectionItemType %1$s is not supported.", type.name()));
                        case TEASER:
                            item = TeaserItem.fromJson(itemJson);
                            if (item == null) { continue; }
                            break;
                        default:
                            throw new UnsupportedOperationException(String.format("CollectionItemType %1$s is not supported.", type.name()));
                    }
                    items.add(item);
                }
            }
            collection.setItems(items.toArray(new CmsItemDTO[items.size()]));
        }
        return collection;
    }

    /**
     * Android locates this field by the name CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public final static Parcelable.Creator<CmsCollection> CREATOR = new Parcelable.Creator<CmsCollection>() {
        @Override
        public CmsCollection[] newArray(int _size) {
            return new CmsCollection[_size];
        }

        @Override
        public CmsCollection createFromParcel(Parcel _source) {
            return new CmsCollection(_source);
        }
    };

    public CmsCollection() {}

    private CmsCollection(Parcel _source) {
        readFromParcel(_source);
    }

    public void readFromParcel(Parcel _source) {
        id = _source.readLong();
        title = _source.readString();
        releaseId = _source.readLong();
        description = _source.readString();
        banner = _source.readParcelable(BannerImage.class.getClassLoader());
        numberOfItems = _source.readInt();
        // createTypedArray relies on CmsItemDTO.CREATOR to read each element's type name and hand
        // the rest of its data to the matching subclass.
        items = _source.createTypedArray(CmsItemDTO.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        _dest.writeLong(id);
        _dest.writeString(title);
        _dest.writeLong(releaseId);
        _dest.writeString(description);
        _dest.writeParcelable(banner, _flags);
        _dest.writeInt(numberOfItems);
        _dest.writeTypedArray(items, _flags);

    }

//endregion Other methods

}
