package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item inside a collection. Is not directly instantiated because the itemType
 * gets parsed from JSON and the instances are created based on this value.
 */
public abstract class CmsItemDTO extends ParcelableBase {

//region Fields

    private CollectionItemType itemType;
    private long mapiId;
    private String caption;
    private String thumbnailUrl;

//endregion Fields

//region Properties

    public CollectionItemType getItemType() {
        return itemType;
    }
    public void setItemType(CollectionItemType _itemType) {
        itemType = _itemType;
    }

    public long getMapiId() {
        return mapiId;
    }
    public void setMapiId(long _mapiId) {
        mapiId = _mapiId;
    }

    public String getCaption() {
        return caption;
    }
    public void setCaption(String _caption) {
        caption = _caption;
    }

    /**
     * URL of the thumbnail image to display.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String _thumbnailUrl) {
        thumbnailUrl = _thumbnailUrl;
    }

//endregion Properties

//region Other methods

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CmsItemDTO(");
        sb.append("mCollectionItemType=").append(getItemType());
        sb.append(", mMApiId=").append(getMapiId());
        sb.append(", mCaption=").append(getCaption());
        sb.append(", mThumbnailUrl=").append(getThumbnailUrl());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Requires "collectionItemType" to match an enum constant name exactly; an unknown name makes
     * valueOf throw IllegalArgumentException, not JSONException. The other keys are optional: a
     * missing mapiId becomes 0, and a missing caption or thumbnail gives an empty string. The
     * thumbnail key is spelled "thumbnailURL".
     */
    protected static void fillFromJson(JSONObject json, CmsItemDTO dto) throws JSONException {
        dto.setItemType(CollectionItemType.valueOf(json.getString("collectionItemType")));
        dto.setMapiId(json.optLong("mapiId"));
        dto.setCaption(json.optString("caption"));
        dto.setThumbnailUrl(json.optString("thumbnailURL"));
    }

    /**
     * Is implemented manually due to polymorphics.
     * Assures to call the readFromParcel method of the respective subclass.
     */
    public final static Parcelable.Creator<CmsItemDTO> CREATOR = new Parcelable.Creator<CmsItemDTO>() {
        @Override
        public CmsItemDTO[] newArray(int _size) {
            return new CmsItemDTO[_size];
        }

        @Override
        public CmsItemDTO createFromParcel(Parcel _source) {
            // Consumes the first of the two type copies written by writeToParcel. The subclass
            // CREATOR then calls readFromParcel, which reads the second copy.
            int start = _source.dataPosition();
            CollectionItemType type = CollectionItemType.valueOf(_source.readString());
            CmsItemDTO item = null;
            switch (type) {
                case GAME:
                    item = GameReference.CREATOR.createFromParcel(_source);
                    break;
                case GENRE:
                    item = GenreDTO.CREATOR.createFromParcel(_source);
                    break;
                // CATEGORY is a known type but cannot be unparcelled, so writing a CATEGORY item
                // makes the whole parcel unreadable.
                case CATEGORY:
                    throw new UnsupportedOperationException(String.format("CollectionItemType %1$s is not supported.", type.name()));
                case TEASER:
                    // TeaserItem.CREATOR reads both copies itself.
                    _source.setDataPosition(start);
                    item = TeaserItem.CREATOR.createFromParcel(_source);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format("CollectionItemType %1$s is not supported.", type.name()));
            }
            return item;
        }
    };

    /**
     * The item type is written twice: the first copy is consumed by CREATOR to pick the
     * subclass, the second one is read by readFromParcel.
     * @param _dest The Parcel in which the instance's data gets written.
     * @param _flags Unused
     */
    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        // Both writes are needed. Dropping one shifts every later field by one read. The field
        // order must match readFromParcel.
        _dest.writeString(itemType.name());
        _dest.writeString(itemType.name());
        _dest.writeLong(mapiId);
        _dest.writeString(caption);
        _dest.writeString(thumbnailUrl);
    }

    /**
     * Reads the base fields, starting with the second copy of the item type.
     * @param _source The Parcel from which the instance gets built
     */
    public void readFromParcel(Parcel _source) {
        // The field order must mirror writeToParcel.
        itemType = CollectionItemType.valueOf(_source.readString());
        mapiId = _source.readLong();
        caption = _source.readString();
        thumbnailUrl = _source.readString();
    }

//endregion Other methods

}
