package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the configuration of the subscriptions page.
 */
public class SubscriptionsPageConfig extends ParcelableBase {

    /**
     * Whether the trial is offered on the subscriptions page.
     */
    private boolean trialOffered;

    /**
     * The flag for terms and conditions.
     */
    private boolean termsAndConditionsEnabled;

    /**
     * The flag for terms of use.
     */
    private boolean termsOfUseEnabled;

    /**
     * The flag for privacy policy.
     */
    private boolean privacyPolicyEnabled;

    /**
     * Returns whether the trial is offered on the subscriptions page.
     *
     * @return <tt>true</tt> if the trial is offered on the subscriptions page
     */
    public boolean getTrialOffered() {
        return trialOffered;
    }

    /**
     * Sets whether the trial is offered on the subscriptions page. Default: <tt>false</tt>.
     *
     * @param trialOffered <tt>true</tt> if the trial is offered on the subscriptions page
     */
    public void setTrialOffered(boolean trialOffered) {
        this.trialOffered = trialOffered;
    }

    /**
     * Returns whether the flag for terms and conditions is enabled on the subscriptions page.
     *
     * @return <tt>true</tt> if the flag for terms and conditions is enabled on the subscriptions page
     */
    public boolean getTermsAndConditionsEnabled() {
        return termsAndConditionsEnabled;
    }

    /**
     * Sets whether the flag for terms and conditions is enabled on the subscriptions page.
     * Default: <tt>false</tt>.
     *
     * @param termsAndConditionsEnabled <tt>true</tt> if the flag for terms and conditions is
     *                                 enabled on the subscriptions page
     */
    public void setTermsAndConditionsEnabled(boolean termsAndConditionsEnabled) {
        this.termsAndConditionsEnabled = termsAndConditionsEnabled;
    }

    /**
     * Returns whether the flag for terms of use is enabled on the subscriptions page.
     *
     * @return <tt>true</tt> if the flag for terms of use is enabled on the subscriptions page.
     */
    public boolean getTermsOfUseEnabled() {
        return termsOfUseEnabled;
    }

    /**
     * Sets whether the flag for terms of use is enabled on the subscriptions page.
     * Default: <tt>false</tt>.
     *
     * @param termsOfUseEnabled <tt>true</tt> if the flag for terms of use is
     *                          enabled on the subscriptions page
     */
    public void setTermsOfUseEnabled(boolean termsOfUseEnabled) {
        this.termsOfUseEnabled = termsOfUseEnabled;
    }

    /**
     * Returns whether the flag for privacy policy is enabled on the subscriptions page.
     *
     * @return <tt>true</tt> if the flag for privacy policy is enabled on the subscriptions page.
     */
    public boolean getPrivacyPolicyEnabled() {
        return privacyPolicyEnabled;
    }

    /**
     * Sets whether the flag for privacy policy is enabled on the subscriptions page.
     * Default: <tt>false</tt>.
     *
     * @param privacyPolicyEnabled <tt>true</tt> if the flag for privacy policy is
     *                             enabled on the subscriptions page
     */
    public void setPrivacyPolicyEnabled(boolean privacyPolicyEnabled) {
        this.privacyPolicyEnabled = privacyPolicyEnabled;
    }

    /**
     * All four flags start false.
     */
    public SubscriptionsPageConfig() {
    }

    private SubscriptionsPageConfig(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SubscriptionsPageConfig> CREATOR =
            new Parcelable.Creator<SubscriptionsPageConfig>() {
                @Override
                public SubscriptionsPageConfig createFromParcel(Parcel in) {
                    return new SubscriptionsPageConfig(in);
                }

                @Override
                public SubscriptionsPageConfig[] newArray(int size) {
                    return new SubscriptionsPageConfig[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // Four ints go out in the order readFromParcel reads them back.
        dst.writeInt(trialOffered ? 1 : 0);
        dst.writeInt(termsAndConditionsEnabled ? 1 : 0);
        dst.writeInt(termsOfUseEnabled ? 1 : 0);
        dst.writeInt(privacyPolicyEnabled ? 1 : 0);
    }

    public void readFromParcel(Parcel src) {
        // Only exactly 1 reads back as true, so any other int gives false.
        trialOffered = src.readInt() == 1;
        termsAndConditionsEnabled = src.readInt() == 1;
        termsOfUseEnabled = src.readInt() == 1;
        privacyPolicyEnabled = src.readInt() == 1;
    }

    /**
     * Returns this object as JSON.
     *
     * @return this object as JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Only the trial key carries the "is" prefix, while the three legal flags use their field
        // names. fromJson reads the same keys, so the output parses back.
        jsonObject.put("isTrialOffered", trialOffered);
        jsonObject.put("termsAndConditionsEnabled", termsAndConditionsEnabled);
        jsonObject.put("termsOfUseEnabled", termsOfUseEnabled);
        jsonObject.put("privacyPolicyEnabled", privacyPolicyEnabled);

        return jsonObject;
    }

    /**
     * Returns the object defined in the given JSON.
     *
     * @param jsonObject JSONObject containing the SubscriptionsPageConfig configuration
     * @param isTermsAndConditionsEnabled whether {@code termsAndConditionsEnabled} is required or not
     * @param isTermsOfUseEnabled whether {@code termsOfUseEnabled} is required or not
     * @param isPrivacyPolicyEnabled whether {@code privacyPolicyEnabled} is required or not
     * @return the object defined in the given JSON
     * @throws JSONException
     */
    public static SubscriptionsPageConfig fromJson(JSONObject jsonObject,
                                                   boolean isTermsAndConditionsEnabled,
                                                   boolean isTermsOfUseEnabled,
                                                   boolean isPrivacyPolicyEnabled)
            throws JSONException {
        // A JSONException from any required key aborts the parse, so no partly filled object is
        // returned.
        final SubscriptionsPageConfig obj = new SubscriptionsPageConfig();

        // The trial flag has no switch and is always required.
        obj.setTrialOffered(jsonObject.getBoolean("isTrialOffered"));
        // Each flag chooses how its key is read. When false, optBoolean is used, which yields
        // false when the key is missing or unreadable. When true, getBoolean is used, which throws
        // instead. The parameters say whether a key is required, not what its value is.
        obj.setTermsAndConditionsEnabled(!isTermsAndConditionsEnabled
                ? jsonObject.optBoolean("termsAndConditionsEnabled")
                : jsonObject.getBoolean("termsAndConditionsEnabled"));
        // The terms of use key follows the same rule.
        obj.setTermsOfUseEnabled(!isTermsOfUseEnabled
                ? jsonObject.optBoolean("termsOfUseEnabled")
                : jsonObject.getBoolean("termsOfUseEnabled"));
        // The privacy policy key follows the same rule.
        obj.setPrivacyPolicyEnabled(!isPrivacyPolicyEnabled
                ? jsonObject.optBoolean("privacyPolicyEnabled")
                : jsonObject.getBoolean("privacyPolicyEnabled"));

        return obj;
    }

}
