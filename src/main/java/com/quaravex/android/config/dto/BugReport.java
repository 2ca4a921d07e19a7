/*
 * Holds a bug report's app and OS versions, title, description and technical details, and copies
 * them to and from a Parcel. CREATOR rebuilds an instance through the private Parcel constructor,
 * which calls readFromParcel. The field order there must therefore stay the one writeToParcel
 * uses: two ints, then three strings.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

/**
 * A bug report the user writes on the report-a-bug screen, sent as a form to /api/bugReport.
 */
public class BugReport extends ParcelableBase {

    public static final Parcelable.Creator<BugReport> CREATOR = new Parcelable.Creator<BugReport>() {
        @Override
        public BugReport createFromParcel(Parcel source) {
            return new BugReport(source);
        }

        @Override
        public BugReport[] newArray(int size) {
            return new BugReport[size];
        }
    };

    private int appVersion;
    private int osVersion;
    private String title;
    private String description;
    /**
     * Only readFromParcel assigns it, so a report made with the public constructor carries null
     * here. writeString and readString carry that null through a parcel unchanged.
     */
    private String technicalDetails;

    public BugReport(int appVersion, int osVersion, String title, String description) {
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.title = title;
        this.description = description;
    }

    /**
     * Used only by CREATOR; it reads appVersion, osVersion, title, description and
     * technicalDetails in that order.
     */
    private BugReport(Parcel source) {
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

    public String getTechnicalDetails() {
        return technicalDetails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel.
        dest.writeInt(appVersion);
        dest.writeInt(osVersion);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(technicalDetails);
    }

    @Override
    public void readFromParcel(Parcel source) {
        this.appVersion = source.readInt();
        this.osVersion = source.readInt();
        this.title = source.readString();
        this.description = source.readString();
        this.technicalDetails = source.readString();
    }
}
