/*
 * Holds an access token and a refresh token, built from a JSON object by fromJson or rebuilt from
 * a Parcel through CREATOR. writeToParcel and readFromParcel must keep the same field order, since
 * the Parcel carries the two strings by position only.
 */
package com.quaravex.android.app.games.auth2;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.games.model.BaseParcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken extends BaseParcelable {
    public String accessToken;
    public String refreshToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    public String getRefreshToken() {
        return refreshToken;
    }
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public AuthToken() {}

    /**
     * Used only by CREATOR, and it restores the fields in the order writeToParcel wrote them.
     */
    private AuthToken(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Access token first, then refresh token; readFromParcel reads them back in this same
        // order.
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
    }

    public void readFromParcel(Parcel in) {
        accessToken = in.readString();
        refreshToken = in.readString();
    }

    /**
     * "accessToken" is required, because getString throws JSONException when the key is missing.
     * "refreshToken" is optional, because optString does not throw.
     */
    public static AuthToken fromJson(JSONObject json) throws JSONException {
        AuthToken token = new AuthToken();
        token.setAccessToken(json.getString("accessToken"));
        token.setRefreshToken(json.optString("refreshToken"));

        return token;
    }

    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel source) {
            return new AuthToken(source);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };
}
