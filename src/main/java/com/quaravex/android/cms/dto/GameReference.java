/*
 * Describes a game entry inside a CMS collection: the base item fields from CmsItemDTO plus
 * format, publisher, release date, price, score and delivery data. parseGameReference builds it
 * from JSON and returns null for a content type GameFormat.parse does not know, so
 * CmsCollection.fromJson can drop the entry. For parcels, writeToParcel and readFromParcel each
 * handle the base class first. readFromParcel expects CmsItemDTO.CREATOR to have already consumed
 * the first copy of the item type.
 */
package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.logging.Logger;
import com.quaravex.android.store.catalog.GameFormat;
import com.quaravex.android.store.api.model.billing.BinaryDetails;
import com.quaravex.android.store.catalog.Price;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReference extends CmsItemDTO {
    @Override
    public String toString() {
        // Lists only this class's fields; the base-class type, id, caption and thumbnail are not
        // included.
        StringBuilder sb = new StringBuilder();
        sb.append("GameReferenceDTO(");
        sb.append("mContentType=").append(getContentType());
        sb.append(", mPublisherName=").append(getPublisherName());
        sb.append(", mReleaseDate=").append(getReleaseDate());
        sb.append(", mPrice=").append(getPrice());
        sb.append(", mAverageScore=").append(getAverageScore());
        sb.append(", mNumberOfScores=").append(getNumberOfScores());
        sb.append(", mBinaryDetails=").append(getBinaryDetails());
        sb.append(", mIsOnlineDelivery=").append(getOnlineDelivery());
        sb.append(")");
        return sb.toString();
    }

    private GameFormat contentType;
    private String publisherName;
    private long releaseDate;
    protected Price price;
    private float averageScore;
    private int numberOfScores;
    private BinaryDetails binaryDetails;
    private boolean onlineDelivery;

    public GameFormat getContentType() {
        return contentType;
    }
    public void setContentType(GameFormat contentType) {
        this.contentType = contentType;
    }

    public String getPublisherName() {
        return publisherName;
    }
    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public long getReleaseDate() {
        return releaseDate;
    }
    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Price getPrice() {
        return price;
    }
    public void setPrice(Price price) {
        this.price = price;
    }

    public float getAverageScore() {
        return averageScore;
    }
    public void setAverageScore(float averageScore) {
        this.averageScore = averageScore;
    }

    public int getNumberOfScores() {
        return numberOfScores;
    }
    public void setNumberOfScores(int numberOfScores) {
        this.numberOfScores = numberOfScores;
    }

    public BinaryDetails getBinaryDetails() {
        return binaryDetails;
    }
    public void setBinaryDetails(BinaryDetails binaryDetails) {
        this.binaryDetails = binaryDetails;
    }

    public boolean getOnlineDelivery() {
        return onlineDelivery;
    }
    public void setOnlineDelivery(boolean includesOnlineDelivery) {
        this.onlineDelivery = includesOnlineDelivery;
    }

    public GameReference() {
    }

    public static GameReference parseGameReference(JSONObject json) throws JSONException {
        // A missing "contentType" key throws JSONException and aborts the surrounding parse, while
        // a present but unknown value only skips this entry.
        String contentTypeName = json.getString("contentType");
        // read content type first to skip unsupported content types
        GameFormat contentType = GameFormat.parse(contentTypeName);
        if (contentType == null) {
            Logger.debug("Skipped GameReferenceDTO because of unknown ContentType %1$s", contentTypeName);
            return null;
        }
        else {
            GameReference gameReference = new GameReference();
            // fillFromJson requires "collectionItemType" and reads the base id, caption and
            // thumbnail.
            CmsItemDTO.fillFromJson(json, gameReference);
            gameReference.setContentType(contentType);
            // optString and optLong give an empty publisher and a release date of 0 when the keys
            // are missing.
            gameReference.setPublisherName(json.optString("publisherName"));
            gameReference.setReleaseDate(json.optLong("releaseDate"));
            JSONObject value = json.optJSONObject("price");
            if (value != null) {
                gameReference.setPrice(Price.fromJson(value));
            }
            // optDouble yields NaN for a missing "averageScore", and the float cast keeps NaN, so
            // callers see NaN rather than 0.
            gameReference.setAverageScore((float) json.optDouble("averageScore"));
            gameReference.setNumberOfScores(json.optInt("numberOfScores"));
            JSONObject section = json.optJSONObject("binaryDetails");
            if (section != null) {
                gameReference.setBinaryDetails(BinaryDetails.fromJson(section));
            }
            // Unlike the other optional keys, "isOnlineDelivery" is required; a missing one throws
            // JSONException.
            gameReference.setOnlineDelivery(json.getBoolean("isOnlineDelivery"));
            return gameReference;
        }
    }

    /**
     * Expects the parcel to be positioned after the first item-type copy, as CmsItemDTO.CREATOR
     * leaves it after choosing the subclass.
     */
    public final static Parcelable.Creator<GameReference> CREATOR = new Parcelable.Creator<GameReference>() {
        @Override
        public GameReference[] newArray(int _size) {
            return new GameReference[_size];
        }

        @Override
        public GameReference createFromParcel(Parcel _source) {
            return new GameReference(_source);
        }
    };

    private GameReference(Parcel _source) {
        readFromParcel(_source);
    }

    @Override
    public void readFromParcel(Parcel _source) {
        // The base class reads the second type copy and the base fields before this class's own
        // fields.
        super.readFromParcel(_source);
        // contentType travels as its enum name and is restored with valueOf, which throws
        // IllegalArgumentException for a name GameFormat lacks.
        contentType = GameFormat.valueOf(_source.readString());
        publisherName = _source.readString();
        releaseDate = _source.readLong();
        price = _source.readParcelable(Price.class.getClassLoader());
        averageScore = _source.readFloat();
        numberOfScores = _source.readInt();
        binaryDetails = _source.readParcelable(BinaryDetails.class.getClassLoader());
        // onlineDelivery is written as 1 or 0; any nonzero int reads back as true.
        onlineDelivery = (_source.readInt() != 0);
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        // Writing the base part first puts the two type copies at the front, which
        // CmsItemDTO.CREATOR needs in order to pick GameReference when reading.
        super.writeToParcel(_dest, _flags);
        _dest.writeString(contentType.name());
        _dest.writeString(publisherName);
        _dest.writeLong(releaseDate);
        _dest.writeParcelable(price, _flags);
        _dest.writeFloat(averageScore);
        _dest.writeInt(numberOfScores);
        _dest.writeParcelable(binaryDetails, _flags);
        _dest.writeInt(onlineDelivery ? 1 : 0);
    }

}
