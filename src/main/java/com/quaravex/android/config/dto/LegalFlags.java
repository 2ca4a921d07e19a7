/*
 * Holds three on/off flags for terms and conditions, terms of use and privacy policy. It converts
 * them to and from JSON under their field names, and to and from a Parcel as three ints in that
 * same fixed order. toJson writes exactly the keys fromJson requires, so a toJson result parses
 * back into equal flags.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class LegalFlags extends ParcelableBase {

    public static final Parcelable.Creator<LegalFlags> CREATOR = new Parcelable.Creator<LegalFlags>() {
        @Override
        public LegalFlags createFromParcel(Parcel source) {
            return new LegalFlags(source);
        }

        @Override
        public LegalFlags[] newArray(int size) {
            return new LegalFlags[size];
        }
    };

    // All three default to false in an instance made by the no-argument constructor.
    private boolean termsAndConditionsEnabled;
    private boolean termsOfUseEnabled;
    private boolean privacyPolicyEnabled;

    public boolean getTermsAndConditionsEnabled() {
        return termsAndConditionsEnabled;
    }

    public void setTermsAndConditionsEnabled(boolean termsAndConditionsEnabled) {
        this.termsAndConditionsEnabled = termsAndConditionsEnabled;
    }

    public boolean getTermsOfUseEnabled() {
        return termsOfUseEnabled;
    }

    public void setTermsOfUseEnabled(boolean termsOfUseEnabled) {
        this.termsOfUseEnabled = termsOfUseEnabled;
    }

    public boolean getPrivacyPolicyEnabled() {
        return privacyPolicyEnabled;
    }

    public void setPrivacyPolicyEnabled(boolean privacyPolicyEnabled) {
        this.privacyPolicyEnabled = privacyPolicyEnabled;
    }

    public LegalFlags() {
    }

    private LegalFlags(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is stored as 1 or 0, and readFromParcel must read the three ints in this
        // order.
        dest.writeInt(termsAndConditionsEnabled ? 1 : 0);
        dest.writeInt(termsOfUseEnabled ? 1 : 0);
        dest.writeInt(privacyPolicyEnabled ? 1 : 0);
    }

    public void readFromParcel(Parcel source) {
        // Only exactly 1 reads back as true, and any other int reads as false.
        this.termsAndConditionsEnabled = source.readInt() == 1;
        this.termsOfUseEnabled = source.readInt() == 1;
        this.privacyPolicyEnabled = source.readInt() == 1;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("termsAndConditionsEnabled", termsAndConditionsEnabled);
        o.put("termsOfUseEnabled", termsOfUseEnabled);
        o.put("privacyPolicyEnabled", privacyPolicyEnabled);
        return o;
    }

    // All three keys are required, and getBoolean throws JSONException if one is missing or not a
    // boolean.
    public static LegalFlags fromJson(JSONObject o) throws JSONException {
        LegalFlags dto = new LegalFlags();
        dto.setTermsAndConditionsEnabled(o.getBoolean("termsAndConditionsEnabled"));
        dto.setTermsOfUseEnabled(o.getBoolean("termsOfUseEnabled"));
        dto.setPrivacyPolicyEnabled(o.getBoolean("privacyPolicyEnabled"));
        return dto;
    }

}
