/*
 * Holds one app update entry. fromJson fills it from a JSON object through the setters.
 * writeToParcel and readFromParcel carry it across a Parcel, and CREATOR with the private Parcel
 * constructor rebuilds an instance from the parcel's fields. The parcel format has no field tags,
 * so both methods must keep the same field order, and a field added to one must be added at the
 * same place in the other.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class AppUpdateInfo extends ParcelableBase {

    // Android calls this to rebuild instances. createFromParcel delegates to the private
    // constructor, which reads fields in the same order writeToParcel wrote them.
    public static final Parcelable.Creator<AppUpdateInfo> CREATOR = new Parcelable.Creator<AppUpdateInfo>() {
        @Override
        public AppUpdateInfo createFromParcel(Parcel source) {
            return new AppUpdateInfo(source);
        }

        @Override
        public AppUpdateInfo[] newArray(int size) {
            return new AppUpdateInfo[size];
        }
    };

    private String identifier;
    private String name;
    private int versionCode;
    private String versionName;
    // The OS bounds and activated are boxed so that a JSON null or a missing key stays null
    // instead of turning into 0 or false.
    private Integer minOSVersion;
    private Integer maxOSVersion;
    private boolean autoUpdate;
    private boolean forceUpdate;
    private Boolean activated;
    private ActionType urlType;
    private String url;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setMinOSVersion(Integer minOSVersion) {
        this.minOSVersion = minOSVersion;
    }

    public void setMaxOSVersion(Integer maxOSVersion) {
        this.maxOSVersion = maxOSVersion;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setActivated(Boolean activated) {
        this.activated = activated;
    }

    public ActionType getUrlType() {
        return urlType;
    }

    public void setUrlType(ActionType urlType) {
        this.urlType = urlType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public AppUpdateInfo() {
    }

    private AppUpdateInfo(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        // writeValue stores a type tag with each value, so a null Integer or Boolean is written
        // and read back as null, which writeInt could not express.
        dest.writeValue(minOSVersion);
        dest.writeValue(maxOSVersion);
        dest.writeValue(activated);
        dest.writeInt(autoUpdate ? 1 : 0);
        dest.writeInt(forceUpdate ? 1 : 0);
        // The enum goes in by name(), and a null urlType stays a null string; readFromParcel reads
        // it back with valueOf.
        dest.writeString(urlType != null ? urlType.name() : null);
        dest.writeString(url);
    }

    public void readFromParcel(Parcel source) {
        this.identifier = source.readString();
        this.name = source.readString();
        this.versionCode = source.readInt();
        this.versionName = source.readString();
        this.minOSVersion = (Integer) source.readValue(Integer.class.getClassLoader());
        this.maxOSVersion = (Integer) source.readValue(Integer.class.getClassLoader());
        this.activated = (Boolean) source.readValue(Boolean.class.getClassLoader());
        // Any nonzero int reads back as true, and writeToParcel only writes 0 or 1.
        this.autoUpdate = source.readInt() != 0;
        this.forceUpdate = source.readInt() != 0;
        String urlTypeName = source.readString();
        // valueOf throws IllegalArgumentException if the stored name matches no ActionType
        // constant.
        this.urlType = urlTypeName != null ? ActionType.valueOf(urlTypeName) : null;
        this.url = source.readString();
    }

    // getString, getInt and getBoolean throw JSONException when a key is missing, so identifier,
    // name, versionCode, versionName, autoUpdate, forceUpdate and urlType must be present. The
    // nullable fields use isNull, which is true both for a missing key and for JSON null.
    public static AppUpdateInfo fromJson(JSONObject o) throws JSONException {
        AppUpdateInfo info = new AppUpdateInfo();
        info.setIdentifier(o.getString("identifier"));
        info.setName(o.getString("name"));
        info.setVersionCode(o.getInt("versionCode"));
        info.setVersionName(o.getString("versionName"));
        info.setMinOSVersion(o.isNull("minOSVersion") ? null : o.getInt("minOSVersion"));
        info.setMaxOSVersion(o.isNull("maxOSVersion") ? null : o.getInt("maxOSVersion"));
        info.setActivated(o.isNull("activated") ? null : o.getBoolean("activated"));
        info.setAutoUpdate(o.getBoolean("autoUpdate"));
        info.setForceUpdate(o.getBoolean("forceUpdate"));
        // The JSON value goes through ActionType.fromLabel, while the parcel stores the enum's
        // name().
        info.setUrlType(ActionType.fromLabel(o.getString("urlType")));
        // A missing url key yields null instead of throwing.
        info.setUrl(o.optString("url", null));
        return info;
    }
}
