package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teaser item: a banner, category row, drawer entry or popup that opens a game, a category, a
 * genre or a URL. mapiId is the id of the game or category it opens, caption its title and the
 * thumbnail its image.
 */
public class TeaserItem extends CmsItemDTO {

//region Fields

    private TeaserContentType contentType;
    private String genreId;
    private String url;
    private String campaignId;

//endregion Fields

//region Properties

    public TeaserContentType getContentType() {
        return contentType;
    }
    public TeaserContentType getType() {
        return contentType;
    }

    public long getId() {
        return getMapiId();
    }
    public long getContentId() {
        return getMapiId();
    }
    public long getGameId() {
        return getMapiId();
    }
    public long getCategoryId() {
        return getMapiId();
    }

    public String getGenreId() {
        return genreId;
    }

    public String getUrl() {
        return url;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getTitle() {
        return getCaption();
    }

    public String getImageUrl() {
        return getThumbnailUrl();
    }

//endregion Properties

//region Other methods

    public TeaserItem() {
    }

    /**
     * "contentType" is required; an unknown content type is logged and null is returned, which
     * the collection skips. genreId, url and campaignId are optional.
     */
    public static TeaserItem fromJson(JSONObject json) throws JSONException {
        String typeString = json.getString("contentType");
        TeaserContentType type = TeaserContentType.fromType(typeString);
        if (type == null) {
            Logger.debug("Skipped TeaserItem because of unknown TeaserContentType %1$s", new Object[]{typeString});
            return null;
        }
        TeaserItem teaser = new TeaserItem();
        CmsItemDTO.fillFromJson(json, teaser);
        teaser.contentType = type;
        teaser.genreId = JsonUtils.optNullableString(json, "genreId");
        teaser.url = JsonUtils.optNullableString(json, "url");
        teaser.campaignId = JsonUtils.optNullableString(json, "campaignId");
        return teaser;
    }

    /**
     * Unlike the other items, this CREATOR reads both type copies itself, so a teaser parcelled
     * alone (fragment arguments) reads back whole. CmsItemDTO.CREATOR rewinds to the first copy
     * before it hands a teaser over.
     */
    public final static Parcelable.Creator<TeaserItem> CREATOR = new Parcelable.Creator<TeaserItem>() {
        @Override
        public TeaserItem[] newArray(int _size) {
            return new TeaserItem[_size];
        }

        @Override
        public TeaserItem createFromParcel(Parcel _source) {
            return new TeaserItem(_source);
        }
    };

    private TeaserItem(Parcel _source) {
        // Skips the first type copy; readFromParcel reads the second.
        _source.readString();
        readFromParcel(_source);
    }

    @Override
    public void readFromParcel(Parcel _source) {
        // The base fields must come first, mirroring writeToParcel.
        super.readFromParcel(_source);
        contentType = TeaserContentType.valueOf(_source.readString());
        genreId = _source.readString();
        url = _source.readString();
        campaignId = _source.readString();
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        super.writeToParcel(_dest, _flags);
        _dest.writeString(contentType.name());
        _dest.writeString(genreId);
        _dest.writeString(url);
        _dest.writeString(campaignId);
    }

//endregion Other methods

}
