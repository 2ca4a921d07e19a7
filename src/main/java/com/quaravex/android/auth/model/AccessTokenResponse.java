/*
 * Holds a token reply (access token, token type, expiry and refresh token) that fromJson builds
 * from JSON and that passes between Android components as a Parcelable. writeToParcel and
 * readFromParcel must handle the fields in the same order, and CREATOR rebuilds instances through
 * the private Parcel constructor.
 */
package com.quaravex.android.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenResponse extends ParcelableBase
{
    /**
     * Android uses this to unparcel the type. createFromParcel delegates to the private
     * constructor, and newArray only allocates.
     */
    public static final Parcelable.Creator<AccessTokenResponse> CREATOR = new Parcelable.Creator<AccessTokenResponse>()
    {
        @Override
        public AccessTokenResponse createFromParcel(Parcel in)
        {
            return new AccessTokenResponse(in);
        }

        @Override
        public AccessTokenResponse[] newArray(int size)
        {
            return new AccessTokenResponse[size];
        }
    };

    private String accessToken;
    private String tokenType;
    /**
     * Copied from JSON as a plain int, and 0 when the key is absent.
     */
    private int expiresIn;
    private String refreshToken;

    @Override
    public String toString()
    {
        return "AccessTokenResponse(" +
                "mAccessToken=" + getAccessToken() +
                ", mTokenType=" + getTokenType() +
                ", mExpiresIn=" + getExpiresIn() +
                ", mRefreshToken=" + getRefreshToken() +
                ")";
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getTokenType()
    {
        return tokenType;
    }

    public void setTokenType(String tokenType)
    {
        this.tokenType = tokenType;
    }

    public int getExpiresIn()
    {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn)
    {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken)
    {
        this.refreshToken = refreshToken;
    }

    public AccessTokenResponse()
    {
        super();
    }

    private AccessTokenResponse(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Writes accessToken, tokenType, expiresIn and refreshToken in that order. readFromParcel
     * reads them in the same order, so adding a field means changing both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(accessToken);
        dest.writeString(tokenType);
        dest.writeInt(expiresIn);
        dest.writeString(refreshToken);
    }

    public void readFromParcel(Parcel in)
    {
        this.accessToken = in.readString();
        this.tokenType = in.readString();
        this.expiresIn = in.readInt();
        this.refreshToken = in.readString();
    }

    /**
     * accessToken is mandatory: getString throws JSONException when it is missing. The other keys
     * use opt getters, so absent ones become "" or 0; for example, {"accessToken":"a"} gives
     * tokenType "" and expiresIn 0.
     */
    public static AccessTokenResponse fromJson(JSONObject json) throws JSONException
    {
        AccessTokenResponse accessTokenResponse = new AccessTokenResponse();
        accessTokenResponse.setAccessToken(json.getString("accessToken"));
        accessTokenResponse.setTokenType(json.optString("tokenType"));
        accessTokenResponse.setExpiresIn(json.optInt("expiresIn"));
        accessTokenResponse.setRefreshToken(json.optString("refreshToken"));
        return accessTokenResponse;
    }
}
