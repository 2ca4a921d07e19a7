/*
 * Holds a feedback's app and OS versions, title, description and an optional point, and copies
 * them to and from a Parcel. CREATOR builds an instance through the private Parcel constructor,
 * which delegates to readFromParcel. Reads must follow the writeToParcel order: two ints, two
 * strings, then a tagged value.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

/**
 * Feedback the user writes on the feedback screen, sent as a form to /api/feedback.
 */
public class Feedback extends ParcelableBase {

    public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>() {
        @Override
        public Feedback createFromParcel(Parcel source) {
            return new Feedback(source);
        }

        @Override
        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };

    private int appVersion;
    private int osVersion;
    private String title;
    private String description;
    /**
     * A boxed Integer, so it can be null. The public constructor never sets it; only
     * readFromParcel assigns it.
     */
    private Integer point;

    public Feedback(int appVersion, int osVersion, String title, String description) {
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.title = title;
        this.description = description;
    }

    private Feedback(Parcel source) {
        readFromParcel(source);
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Integer getPoint() {
        return point;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel.
        dest.writeInt(appVersion);
        dest.writeInt(osVersion);
        dest.writeString(title);
        dest.writeString(description);
        // writeValue tags the value with its type, so a null point round-trips as null, which
        // writeInt could not carry.
        dest.writeValue(point);
    }

    @Override
    public void readFromParcel(Parcel source) {
        this.appVersion = source.readInt();
        this.osVersion = source.readInt();
        this.title = source.readString();
        this.description = source.readString();
        // This must pair with writeValue above. The cast holds because only an Integer or null was
        // written.
        this.point = (Integer) source.readValue(Integer.class.getClassLoader());
    }
}
