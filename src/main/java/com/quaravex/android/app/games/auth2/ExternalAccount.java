/*
 * Pairs an external account type with its id and moves them across processes as a Parcel or into a
 * request body as JSON. The two Parcel methods must keep the same field order, because the strings
 * are read back by position.
 */
package com.quaravex.android.app.games.auth2;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.games.model.BaseParcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAccount extends BaseParcelable {
    public String externalType;
    public String externalId;

    public void setExternalType(String externalType) {
        this.externalType = externalType;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public ExternalAccount() {}

    /**
     * Used only by CREATOR, and it restores the fields in the order writeToParcel wrote them.
     */
    private ExternalAccount(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type first, then id, the order readFromParcel expects.
        dest.writeString(externalType);
        dest.writeString(externalId);
    }

    public void readFromParcel(Parcel in) {
        externalType = in.readString();
        externalId = in.readString();
    }

    /**
     * The JSON keys match the field names. With org.json, putting a null value leaves that key out
     * of the object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("externalType", externalType);
        json.put("externalId", externalId);

        return json;
    }

    public static final Parcelable.Creator<ExternalAccount> CREATOR = new Parcelable.Creator<ExternalAccount>() {
        @Override
        public ExternalAccount createFromParcel(Parcel source) {
            return new ExternalAccount(source);
        }

        @Override
        public ExternalAccount[] newArray(int size) {
            return new ExternalAccount[size];
        }
    };
}
