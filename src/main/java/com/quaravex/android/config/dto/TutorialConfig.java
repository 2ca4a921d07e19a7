package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the configuration of tutorials.
 */
public class TutorialConfig extends ParcelableBase {

    /**
     * Whether tutorials are enabled.
     */
    private boolean tutorialEnabled;

    /**
     * Whether tutorial is dependent on the purchasable subscription types.
     */
    private boolean tutorialPurchasableSubscriptionTypesDependent;

    /**
     * Whether tutorial is dependent on the SubscriptionInfo.
     */
    private boolean tutorialSubscriptionInfoDependent;

    /**
     * Returns whether tutorials are enabled.
     *
     * @return <tt>true</tt> if tutorials are enabled
     */
    public boolean getTutorialEnabled() {
        return tutorialEnabled;
    }

    /**
     * Sets whether tutorials are enabled. Default: <tt>false</tt>.
     *
     * @param tutorialEnabled <tt>true</tt> if tutorials are enabled
     */
    public void setTutorialEnabled(boolean tutorialEnabled) {
        this.tutorialEnabled = tutorialEnabled;
    }

    /**
     * Returns whether tutorial is dependent on the purchasable subscription types.
     *
     * @return <tt>true</tt> if tutorial is dependent on the purchasable subscription types,
     * otherwise <tt>false</tt>
     */
    public boolean getTutorialPurchasableSubscriptionTypesDependent() {
        return tutorialPurchasableSubscriptionTypesDependent;
    }

    /**
     * Sets whether tutorial is dependent on the purchasable subscription types. Default:
     * <tt>false</tt>.
     *
     * @param tutorialPurchasableSubscriptionTypesDependent the tutorial is dependent on the
     *                                                      purchasable subscription types,
     *                                                      otherwise <tt>false</tt>
     */
    public void setTutorialPurchasableSubscriptionTypesDependent(
            boolean tutorialPurchasableSubscriptionTypesDependent) {
        this.tutorialPurchasableSubscriptionTypesDependent =
                tutorialPurchasableSubscriptionTypesDependent;
    }

    /**
     * Returns whether tutorial is dependent on the SubscriptionInfo or not.
     *
     * @return <tt>true</tt> if tutorial is dependent on the SubscriptionInfo, otherwise
     * <tt>false</tt>
     */
    public boolean getTutorialSubscriptionInfoDependent() {
        return tutorialSubscriptionInfoDependent;
    }

    /**
     * Sets whether tutorial is dependent on the SubscriptionInfo or not. Default: <tt>false</tt>.
     *
     * @param tutorialSubscriptionInfoDependent <tt>true</tt> if tutorial is dependent on the
     *                                          SubscriptionInfo, otherwise <tt>false</tt>
     */
    public void setTutorialSubscriptionInfoDependent(boolean tutorialSubscriptionInfoDependent) {
        this.tutorialSubscriptionInfoDependent = tutorialSubscriptionInfoDependent;
    }

    /**
     * All three flags start false.
     */
    public TutorialConfig() {
    }

    private TutorialConfig(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<TutorialConfig> CREATOR =
            new Parcelable.Creator<TutorialConfig>() {
                @Override
                public TutorialConfig createFromParcel(Parcel in) {
                    return new TutorialConfig(in);
                }

                @Override
                public TutorialConfig[] newArray(int size) {
                    return new TutorialConfig[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // Three ints go out in the order readFromParcel reads them.
        dst.writeInt(tutorialEnabled ? 1 : 0);
        dst.writeInt(tutorialPurchasableSubscriptionTypesDependent ? 1 : 0);
        dst.writeInt(tutorialSubscriptionInfoDependent ? 1 : 0);
    }

    public void readFromParcel(Parcel src) {
        // Only exactly 1 reads back as true.
        tutorialEnabled = src.readInt() == 1;
        tutorialPurchasableSubscriptionTypesDependent = src.readInt() == 1;
        tutorialSubscriptionInfoDependent = src.readInt() == 1;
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
        // so the output parses back unchanged.
        jsonObject.put("isTutorialEnabled", tutorialEnabled);
        jsonObject.put("isTutorialPurchasableSubscriptionTypesDependent",
                tutorialPurchasableSubscriptionTypesDependent);
        jsonObject.put("isTutorialSubscriptionInfoDependent", tutorialSubscriptionInfoDependent);

        return jsonObject;

    }

    /**
     * Returns the object defined in the given JSON.
     *
     * @param jsonObject JSONObject containing the TutorialConfig configuration
     * @return the object defined in the given JSON
     */
    public static TutorialConfig fromJson(JSONObject jsonObject) {
        // Unlike the sibling configs, every key here is optional. optBoolean yields false for a
        // missing or non-boolean value, so this method never throws, and an empty object gives all
        // three flags false. PaywallConfig still requires the "tutorialConfig" object itself when
        // it is asked for.
        TutorialConfig tutorialCfg = new TutorialConfig();

        tutorialCfg.setTutorialEnabled(jsonObject.optBoolean("isTutorialEnabled"));
        tutorialCfg.setTutorialPurchasableSubscriptionTypesDependent(jsonObject
                .optBoolean("isTutorialPurchasableSubscriptionTypesDependent"));
        tutorialCfg.setTutorialSubscriptionInfoDependent(jsonObject
                .optBoolean("isTutorialSubscriptionInfoDependent"));

        return tutorialCfg;
    }

}
