/*
 * Holds a session token with its expiration, msisdn, tracking id, user identity info and uuid.
 * fromJson builds it from JSON, and writeToParcel and readFromParcel carry it across a Parcel in
 * one fixed field order. The two flags passed to fromJson decide whether userIdentityInfo and uuid
 * must be present in the JSON or may be missing.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class SessionToken extends ParcelableBase {

    public static final Parcelable.Creator<SessionToken> CREATOR = new Parcelable.Creator<SessionToken>() {

        @Override
        public SessionToken createFromParcel(Parcel source) {
            return new SessionToken(source);
        }

        @Override
        public SessionToken[] newArray(int size) {
            return new SessionToken[size];
        }
    };

    private String token;
    // token and expirationDate have setters but no getters in this class, so their values leave an
    // instance only through the Parcel.
    private long expirationDate;
    public String msisdn;
    public int trackingId;
    @Deprecated
    public String userIdentityInfo;
    public String uuid;

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public int getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(int trackingId) {
        this.trackingId = trackingId;
    }

    @Deprecated
    public String getUserIdentityInfo() {
        return userIdentityInfo;
    }

    @Deprecated
    public void setUserIdentityInfo(String userIdentityInfo) {
        this.userIdentityInfo = userIdentityInfo;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public SessionToken() {
    }

    private SessionToken(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expirationDate);
        dest.writeString(msisdn);
        dest.writeInt(trackingId);
        // The login result is compared by uuid and userIdentityInfo after it crossed a Bundle.
        dest.writeString(userIdentityInfo);
        dest.writeString(uuid);
    }

    public void readFromParcel(Parcel source) {
        this.token = source.readString();
        this.expirationDate = source.readLong();
        this.msisdn = source.readString();
        this.trackingId = source.readInt();
        this.userIdentityInfo = source.readString();
        this.uuid = source.readString();
    }

    public static SessionToken fromJson(JSONObject o, boolean userIdentityInfoMandatory, boolean uuidMandatory) throws JSONException {
        SessionToken dto = new SessionToken();
        // token and trackingId are always required, and getString and getInt throw JSONException
        // when either is missing.
        dto.setToken(o.getString("token"));
        // optLong returns 0 when expirationDate is missing or not a number, so an absent date
        // becomes 0 instead of an error.
        dto.setExpirationDate(o.optLong("expirationDate"));
        dto.setMsisdn(JsonUtils.optNullableString(o, "msisdn"));
        dto.setTrackingId(o.getInt("trackingId"));
        // When the flag is false, optString returns an empty string for a missing key, so the
        // field is not null after fromJson. When the flag is true, a missing key throws
        // JSONException.
        dto.setUserIdentityInfo(userIdentityInfoMandatory ? o.getString("userIdentityInfo") : o.optString("userIdentityInfo"));
        dto.setUuid(uuidMandatory ? o.getString("uuid") : o.optString("uuid"));
        return dto;
    }

}
