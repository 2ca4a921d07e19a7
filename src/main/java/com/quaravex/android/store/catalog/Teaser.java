/*
 * Builds a promotional teaser from JSON, made of a caption, an optional description, an optional
 * banner image and an optional page of games, and carries them through a Parcel. fromJson passes
 * maskForSubscription unchanged to ItemPage.fromJson. readFromParcel and writeToParcel handle the
 * four fields in one shared order.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class Teaser extends ParcelableBase {

    public static Teaser fromJson(JSONObject jsonObject, boolean maskForSubscription) throws JSONException {
        Teaser teaser = new Teaser();

        // optString gives an empty string when caption is missing, so the caption is not null
        // after parsing.
        teaser.setCaption(jsonObject.optString("caption"));
        teaser.setDescription(JsonUtils.optNullableString(jsonObject, "description"));

        JSONObject bannerImageJsonObject = jsonObject.optJSONObject("banner");
        if (bannerImageJsonObject != null) {
            // fromJson2 accepts missing sizes and a missing templateUrl but throws on a missing
            // bestMatchUrl, which fails the whole teaser.
            teaser.setBanner(BannerImage.fromJson2(bannerImageJsonObject));
        }

        // The game page is read from the gameDTOList key and stays null when that key holds no
        // object.
        JSONObject gameListJsonObject = jsonObject.optJSONObject("gameDTOList");
        if (gameListJsonObject != null) {
            teaser.setGameList(ItemPage.fromJson(gameListJsonObject, maskForSubscription));
        }

        return teaser;
    }

    private String caption;
    private String description;
    private BannerImage banner;
    private ItemPage gameList;

    /** A caption describing the teaser */
    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BannerImage getBanner() {
        return this.banner;
    }

    public void setBanner(BannerImage banner) {
        this.banner = banner;
    }

    public ItemPage getGameList() {
        return this.gameList;
    }

    public void setGameList(ItemPage gameList) {
        this.gameList = gameList;
    }

    public Teaser() {

    }

    /**
     * Protected so that a subclass can also rebuild itself from a Parcel; CREATOR calls it here.
     */
    protected Teaser(Parcel in) {
        this.readFromParcel(in);
    }

    public void readFromParcel(Parcel source) {
        this.caption = source.readString();
        this.description = source.readString();
        // writeParcelable stored the concrete class, so BannerImage's own CREATOR rebuilds the
        // banner, and a null banner comes back as null.
        this.banner = source.readParcelable(BannerImage.class.getClassLoader());
        this.gameList = source.readParcelable(ItemPage.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.caption);
        dest.writeString(this.description);
        dest.writeParcelable(this.banner, flags);
        dest.writeParcelable(this.gameList, flags);
    }

    public static final Parcelable.Creator<Teaser> CREATOR = new Parcelable.Creator<Teaser>() {
        @Override
        public Teaser createFromParcel(Parcel source) {
            return new Teaser(source);
        }

        @Override
        public Teaser[] newArray(int size) {
            return new Teaser[size];
        }
    };
}
