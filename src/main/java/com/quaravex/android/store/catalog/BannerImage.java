/*
 * Image subtype for teaser banners, with a JSON parser that is laxer than Image.fromJson: sizes
 * default to 0 and templateUrl may be absent, but bestMatchUrl is still required. Its parcel
 * overrides only delegate, so its layout matches Image.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerImage extends Image {

    public BannerImage() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
    }

    public static BannerImage fromJson2(JSONObject json) throws JSONException {
        BannerImage bannerImage = new BannerImage();
        // optInt yields 0 for a missing size, which later makes isValid return false.
        bannerImage.setWidth(json.optInt("originalWidth"));
        bannerImage.setHeight(json.optInt("originalHeight"));
        bannerImage.setTemplateUrl(JsonUtils.optNullableString(json, "templateUrl"));

        if (json.isNull("bestMatchUrl")) {
            throw new JSONException("Value at bestMatchUrl is null.");
        }
        bannerImage.setBestMatchUrl(json.getString("bestMatchUrl"));
        return bannerImage;
    }

    /**
     * Has its own CREATOR so that unparcelling recreates a BannerImage rather than a plain Image.
     */
    public static final Parcelable.Creator<BannerImage> CREATOR = new Parcelable.Creator<BannerImage>() {
        @Override
        public BannerImage createFromParcel(Parcel source) {
            return new BannerImage(source);
        }

        @Override
        public BannerImage[] newArray(int size) {
            return new BannerImage[size];
        }
    };

    private BannerImage(Parcel in) {
        this.readFromParcel(in);
    }
}
