/*
 * Carries one login dialog URL string, read from JSON under loginDialogUrl and passed through a
 * Parcel as a single string.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LoginDialogDetails extends ParcelableBase {

    public static final Parcelable.Creator<LoginDialogDetails> CREATOR = new Parcelable.Creator<LoginDialogDetails>() {
        @Override
        public LoginDialogDetails createFromParcel(Parcel source) {
            return new LoginDialogDetails(source);
        }

        @Override
        public LoginDialogDetails[] newArray(int size) {
            return new LoginDialogDetails[size];
        }
    };

    private String loginDialogUrl;

    @Override
    public String toString() {
        // Builds the text from the getter, so a null URL shows as the word null, giving
        // LoginDialogDetailsDTO(mLoginDialogUrl=null).
        return "LoginDialogDetailsDTO(" + "mLoginDialogUrl=" + this.getLoginDialogUrl() + ")";
    }

    public String getLoginDialogUrl() {
        return loginDialogUrl;
    }

    public void setLoginDialogUrl(String loginDialogUrl) {
        this.loginDialogUrl = loginDialogUrl;
    }

    public LoginDialogDetails() {
    }

    private LoginDialogDetails(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null URL is written as a null string, and readFromParcel restores it as null.
        dest.writeString(loginDialogUrl);
    }

    public void readFromParcel(Parcel source) {
        this.loginDialogUrl = source.readString();
    }

    public static LoginDialogDetails fromJson(JSONObject o) throws JSONException {
        LoginDialogDetails dto = new LoginDialogDetails();
        // The key is required, and getString throws JSONException if loginDialogUrl is missing.
        dto.setLoginDialogUrl(o.getString("loginDialogUrl"));
        return dto;
    }

}
