/*
 * Describes one remote image by its original pixel size, a template URL and a best-match URL.
 * fromJson is strict: both sizes and both URLs must be present, and a null in either URL throws.
 * isValid checks the stored values, and the parcel methods copy the four fields in one fixed
 * order.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class Image extends ParcelableBase {

    public static Image fromJson(JSONObject json) throws JSONException {
        Image image = new Image();
        // getInt throws when a size is missing or not numeric, unlike the optInt defaults in
        // BannerImage.fromJson2.
        image.setWidth(json.getInt("originalWidth"));
        image.setHeight(json.getInt("originalHeight"));

        // isNull is true both for an absent key and for an explicit JSON null, so both are
        // rejected with this message.
        if (json.isNull("templateUrl")) {
            throw new JSONException("Value at templateUrl is null.");
        }
        image.setTemplateUrl(json.getString("templateUrl"));

        if (json.isNull("bestMatchUrl")) {
            throw new JSONException("Value at bestMatchUrl is null.");
        }
        image.setBestMatchUrl(json.getString("bestMatchUrl"));
        return image;
    }

    public boolean isValid() {
        // Example: a 1920 by 0 image, or one with an empty templateUrl, is invalid; bestMatchUrl
        // is not checked.
        return this.originalWidth > 0 && this.originalHeight > 0 && !TextUtils.isEmpty(this.templateUrl);
    }

    /**
     * Public no-argument constructor, which BannerImage's constructors also run implicitly.
     */
    public Image() {

    }

    private int originalWidth;
    private int originalHeight;
    private String templateUrl;
    private String bestMatchUrl;

    public int getWidth() {
        return this.originalWidth;
    }

    public void setWidth(int width) {
        this.originalWidth = width;
    }

    public int getHeight() {
        return this.originalHeight;
    }

    public void setHeight(int height) {
        this.originalHeight = height;
    }

    public String getTemplateUrl() {
        return this.templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public String getBestMatchUrl() {
        return this.bestMatchUrl;
    }

    public void setBestMatchUrl(String bestMatchUrl) {
        this.bestMatchUrl = bestMatchUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.originalWidth);
        dest.writeInt(this.originalHeight);
        dest.writeString(this.templateUrl);
        dest.writeString(this.bestMatchUrl);
    }

    /**
     * Reads width, height, templateUrl and bestMatchUrl in the order writeToParcel writes them;
     * BannerImage reuses this same layout.
     */
    public void readFromParcel(Parcel source) {
        this.originalWidth = source.readInt();
        this.originalHeight = source.readInt();
        this.templateUrl = source.readString();
        this.bestMatchUrl = source.readString();
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    private Image(Parcel in) {
        this.readFromParcel(in);
    }
}
