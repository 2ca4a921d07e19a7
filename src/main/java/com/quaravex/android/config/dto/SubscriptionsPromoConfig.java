package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the configuration of the promo subscription page.
 */
public class SubscriptionsPromoConfig extends ParcelableBase {

    /**
     * Whether subscriptions promo checkbox should be shown or not.
     */
    private boolean subscriptionsPromoCheckBoxEnabled;

    /**
     * Returns whether subscriptions promo checkbox should be shown or not.
     *
     * @return <tt>true</tt> if subscriptions promo checkbox should be shown, otherwise
     * <tt>false</tt>
     */
    public boolean getSubscriptionsPromoCheckBoxEnabled() {
        return subscriptionsPromoCheckBoxEnabled;
    }

    /**
     * Sets whether subscriptions promo check box should be shown or not. Default: <tt>false</tt>.
     *
     * @param subscriptionsPromoCheckBoxEnabled <tt>true</tt> if promo subscription enabled,
     *                                           otherwise <tt>false</tt>
     */
    public void setSubscriptionsPromoCheckBoxEnabled(boolean subscriptionsPromoCheckBoxEnabled) {
        this.subscriptionsPromoCheckBoxEnabled = subscriptionsPromoCheckBoxEnabled;
    }

    /**
     * The checkbox flag starts false.
     */
    public SubscriptionsPromoConfig() {
    }

    private SubscriptionsPromoConfig(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SubscriptionsPromoConfig> CREATOR =
            new Parcelable.Creator<SubscriptionsPromoConfig>() {
                @Override
                public SubscriptionsPromoConfig createFromParcel(Parcel in) {
                    return new SubscriptionsPromoConfig(in);
                }

                @Override
                public SubscriptionsPromoConfig[] newArray(int size) {
                    return new SubscriptionsPromoConfig[size];
                }
            };


    /**
     * One int holds the whole state, and only exactly 1 reads back as true.
     */
    public void readFromParcel(Parcel src) {
        subscriptionsPromoCheckBoxEnabled = src.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // The flag is written as 1 or 0 to match readFromParcel.
        dst.writeInt(subscriptionsPromoCheckBoxEnabled ? 1 : 0);
    }

    /**
     * Returns this object as JSON.
     *
     * @return this object as JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The key carries an "is" prefix that the field lacks. fromJson reads the same key.
        jsonObject.put("isSubscriptionsPromoCheckBoxEnabled", subscriptionsPromoCheckBoxEnabled);

        return jsonObject;
    }

    /**
     * Returns the object defined in the given JSON.
     *
     * @param jsonObject JSONObject containing the SubscriptionsPromoConfigDTO configuration
     * @return the object defined in the given JSON
     * @throws JSONException
     */
    public static SubscriptionsPromoConfig fromJson(JSONObject jsonObject) throws JSONException {
        SubscriptionsPromoConfig obj = new SubscriptionsPromoConfig();

        // This key is required. getBoolean throws JSONException when it is missing or its value is
        // not a boolean.
        obj.setSubscriptionsPromoCheckBoxEnabled(
                jsonObject.getBoolean("isSubscriptionsPromoCheckBoxEnabled"));

        return obj;
    }

}
