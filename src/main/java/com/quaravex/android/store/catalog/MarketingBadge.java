/*
 * Parses one marketing badge from JSON into a ProductFeature type plus an optional Price detail,
 * and carries both through a Parcel. Unknown types are logged and give null, which Game.fromJson
 * drops. Only SAVE_MONEY badges read a detail, which comes from the savedMoney object.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.logging.Logger;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingBadge extends ParcelableBase {

    public static MarketingBadge fromJson(JSONObject jsonObject) throws JSONException {
        MarketingBadge marketingBadge = null;
        JSONObject savedMoneyJsonObject = null;
        // getString throws when type is missing, which fails the whole game parse rather than
        // skipping just this badge.
        String typeString = jsonObject.getString("type");
        ProductFeature type = ProductFeature.findByName(typeString);
        if (type == null) {
            Logger.debug("Skipped MarketingBadgeDTO because of unknown MarketingBadgeType %1$s", new Object[]{typeString});
        } else {
            marketingBadge = new MarketingBadge();
            marketingBadge.setType(type);
            if (type == ProductFeature.SAVE_MONEY) {
                // getJSONObject throws if a SAVE_MONEY badge lacks savedMoney, so that object is
                // required for this type.
                savedMoneyJsonObject = jsonObject.getJSONObject("savedMoney");
            }
            // Stays null for every other type, so their detail remains null.
            if (savedMoneyJsonObject != null) {
                marketingBadge.setDetail(Price.fromJson(savedMoneyJsonObject));
            }
        }
        return marketingBadge;
    }

    private ProductFeature type;
    private Price detail;

    public ProductFeature getType() {
        return this.type;
    }

    public void setType(ProductFeature type) {
        this.type = type;
    }

    public Price getDetail() {
        return this.detail;
    }

    public void setDetail(Price detail) {
        this.detail = detail;
    }

    public MarketingBadge() {
        // NO-OP
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must be non-null here; fromJson never creates a badge without one.
        dest.writeString(this.type.name());
        dest.writeParcelable(this.detail, flags);
    }

    public void readFromParcel(Parcel source) {
        // valueOf throws unless the string is a ProductFeature constant name.
        this.type = ProductFeature.valueOf(source.readString());
        this.detail = source.readParcelable(Price.class.getClassLoader());
    }

    public static final Parcelable.Creator<MarketingBadge> CREATOR = new Parcelable.Creator<MarketingBadge>() {
        public MarketingBadge createFromParcel(Parcel source) {
            return new MarketingBadge(source);
        }

        public MarketingBadge[] newArray(int size) {
            return new MarketingBadge[size];
        }
    };

    private MarketingBadge(Parcel in) {
        this.readFromParcel(in);
    }
}
