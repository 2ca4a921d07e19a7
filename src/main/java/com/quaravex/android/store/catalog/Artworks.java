/*
 * Groups the screenshots, banner and icon of a catalog entry as Image objects, built from a server
 * JSON object or rebuilt from a Parcel. fromJson fills each part only when its key holds the
 * expected JSON type, so absent parts stay null. writeToParcel and readFromParcel must handle the
 * three fields in the same order, and CREATOR rebuilds an instance through the private constructor
 * that calls readFromParcel.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Artworks extends ParcelableBase {

    public Artworks() {
        // NO-OP
    }

    public static Artworks fromJson(JSONObject in) throws JSONException {
        Artworks out = new Artworks();
        // optJSONArray returns null for a missing or non-array value, which leaves screenShots
        // null rather than an empty array.
        JSONArray screenShotArray = in.optJSONArray("screenShots");
        if (screenShotArray != null) {
            Image[] screenShots = new Image[screenShotArray.length()];
            for (int i = 0; i < screenShots.length; i++) {
                // A non-object entry, or an Image that lacks a required field, throws, so one bad
                // screenshot fails the whole Artworks parse.
                screenShots[i] = Image.fromJson(screenShotArray.getJSONObject(i));
            }
            out.setScreenShots(screenShots);
        }
        JSONObject bannerObject = in.optJSONObject("banner");
        if (bannerObject != null) {
            out.setBanner(Image.fromJson(bannerObject));
        }
        JSONObject iconObject = in.optJSONObject("icon");
        if (iconObject != null) {
            out.setIcon(Image.fromJson(iconObject));
        }
        return out;
    }

    private Image[] screenShots;
    private Image banner;
    private Image icon;

    public Image[] getScreenShots() {
        return this.screenShots;
    }

    public void setScreenShots(Image[] screenShots) {
        this.screenShots = screenShots;
    }

    public Image getBanner() {
        return this.banner;
    }

    public void setBanner(Image banner) {
        this.banner = banner;
    }

    public Image getIcon() {
        return this.icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array is written as a marker that createTypedArray turns back into null.
        dest.writeTypedArray(this.screenShots, flags);
        dest.writeParcelable(this.banner, flags);
        dest.writeParcelable(this.icon, flags);
    }

    public void readFromParcel(Parcel source) {
        this.screenShots = source.createTypedArray(Image.CREATOR);
        this.banner = source.readParcelable(Image.class.getClassLoader());
        this.icon = source.readParcelable(Image.class.getClassLoader());
    }

    public static final Parcelable.Creator<Artworks> CREATOR = new Parcelable.Creator<Artworks>() {
        public Artworks createFromParcel(Parcel source) {
            return new Artworks(source);
        }

        public Artworks[] newArray(int size) {
            return new Artworks[size];
        }
    };

    private Artworks(Parcel in) {
        this.readFromParcel(in);
    }
}
