package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the configuration of sharing.
 */
public class ShareConfig extends ParcelableBase {

    /**
     * Whether sharing is enabled.
     */
    private boolean shareEnabled;

    /**
     * Whether sharing is dependent on the subscription information or not.
     */
    private boolean shareSubscriptionInfoDependent;

    /**
     * Returns whether sharing is enabled.
     *
     * @return <tt>true</tt> if sharing is enabled
     */
    public boolean getShareEnabled() {
        return shareEnabled;
    }

    /**
     * Sets whether sharing is enabled. Default: <tt>false</tt>.
     *
     * @param shareEnabled <tt>true</tt> if sharing is enabled
     */
    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    /**
     * Returns whether sharing is dependent on the SubscriptionInfo or not.
     *
     * @return <tt>true</tt> if sharing is dependent on the SubscriptionInfo, otherwise
     * <tt>false</tt>
     */
    public boolean getShareSubscriptionInfoDependent() {
        return shareSubscriptionInfoDependent;
    }

    /**
     * Sets whether sharing is dependent on the SubscriptionInfo or not. Default: <tt>false</tt>.
     *
     * @param shareSubscriptionInfoDependent <tt>true</tt> if sharing is dependent on the
     *                                       SubscriptionInfo, otherwise <tt>false</tt>
     */
    public void setShareSubscriptionInfoDependent(
            boolean shareSubscriptionInfoDependent) {
        this.shareSubscriptionInfoDependent = shareSubscriptionInfoDependent;
    }

    /**
     * Both flags start false.
     */
    public ShareConfig() {
    }

    private ShareConfig(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ShareConfig> CREATOR =
            new Parcelable.Creator<ShareConfig>() {
                @Override
                public ShareConfig createFromParcel(Parcel in) {
                    return new ShareConfig(in);
                }

                @Override
                public ShareConfig[] newArray(int size) {
                    return new ShareConfig[size];
                }
            };

    /**
     * Two ints go out in this order, and readFromParcel reads them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeInt(shareEnabled ? 1 : 0);
        dst.writeInt(shareSubscriptionInfoDependent ? 1 : 0);
    }

    public void readFromParcel(Parcel src) {
        // Only exactly 1 reads back as true.
        shareEnabled = src.readInt() == 1;
        shareSubscriptionInfoDependent = src.readInt() == 1;
    }

    /**
     * Returns this object as JSON.
     *
     * @return this object as JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // These keys carry an "is" prefix that the field names lack. fromJson reads the same keys,
        // so both sides must change together.
        jsonObject.put("isShareEnabled", shareEnabled);
        jsonObject.put("isShareSubscriptionInfoDependent", shareSubscriptionInfoDependent);

        return jsonObject;
    }

    /**
     * Returns the object defined in the given JSON.
     *
     * @param jsonObject JSONObject containing the ShareConfig configuration
     * @return the object defined in the given JSON
     * @throws JSONException
     */
    public static ShareConfig fromJson(JSONObject jsonObject) throws JSONException {
        ShareConfig obj = new ShareConfig();

        // Both keys are required. getBoolean throws JSONException when either key is missing or
        // its value is not a boolean.
        obj.setShareEnabled(jsonObject.getBoolean("isShareEnabled"));
        obj.setShareSubscriptionInfoDependent(jsonObject.getBoolean("isShareSubscriptionInfoDependent"));

        return obj;
    }
}
