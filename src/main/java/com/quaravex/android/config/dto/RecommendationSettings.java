/*
 * Holds two flags, recommendationsEnabled and moreByDeveloperEnabled. A Parcel carries them as two
 * ints, and JSON carries them under the keys isRecommendationsEnabled and
 * isMoreByDeveloperEnabled. toJson writes the same keys fromJson requires, so its output parses
 * back to the same flags.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class RecommendationSettings extends ParcelableBase {

    public static final Parcelable.Creator<RecommendationSettings> CREATOR = new Parcelable.Creator<RecommendationSettings>() {

        @Override
        public RecommendationSettings createFromParcel(Parcel source) {
            return new RecommendationSettings(source);
        }

        @Override
        public RecommendationSettings[] newArray(int size) {
            return new RecommendationSettings[size];
        }
    };

    private boolean recommendationsEnabled;
    private boolean moreByDeveloperEnabled;

    public boolean getRecommendationsEnabled() {
        return recommendationsEnabled;
    }

    public void setRecommendationsEnabled(boolean recommendationsEnabled) {
        this.recommendationsEnabled = recommendationsEnabled;
    }

    public boolean getMoreByDeveloperEnabled() {
        return moreByDeveloperEnabled;
    }

    public void setMoreByDeveloperEnabled(boolean moreByDeveloperEnabled) {
        this.moreByDeveloperEnabled = moreByDeveloperEnabled;
    }

    public RecommendationSettings() {
    }

    private RecommendationSettings(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags go in as 1 or 0 in this order, and readFromParcel reads them back in the same
        // order.
        dest.writeInt(recommendationsEnabled ? 1 : 0);
        dest.writeInt(moreByDeveloperEnabled ? 1 : 0);
    }

    public void readFromParcel(Parcel source) {
        // Only exactly 1 counts as true, which matches the 1 or 0 that writeToParcel stores.
        this.recommendationsEnabled = source.readInt() == 1;
        this.moreByDeveloperEnabled = source.readInt() == 1;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // The JSON keys carry an is prefix that the field names lack, so a change to one key must
        // be made in both toJson and fromJson.
        o.put("isRecommendationsEnabled", recommendationsEnabled);
        o.put("isMoreByDeveloperEnabled", moreByDeveloperEnabled);
        return o;
    }

    public static RecommendationSettings fromJson(JSONObject o) throws JSONException {
        RecommendationSettings dto = new RecommendationSettings();
        // Both keys are required, and getBoolean throws JSONException when one is missing.
        dto.setRecommendationsEnabled(o.getBoolean("isRecommendationsEnabled"));
        dto.setMoreByDeveloperEnabled(o.getBoolean("isMoreByDeveloperEnabled"));
        return dto;
    }

}
