/*
 * Holds the download address of a binary plus the data-charges warning flag and text, built from
 * JSON and passed between Android components as a Parcelable.
 */
package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo extends ParcelableBase {

//region Properties

    /**
     * URL for downloading the binary
     */
    private String downloadUrl;
    /**
     * indicator whether a warning about data charges should be shown for the download
     */
    private boolean showDataChargesWarning;
    /**
     * text message that informs the user about charges applying to the data download
     */
    private String dataChargesWarningMessage;

    public String getDownloadUrl() {
        return downloadUrl;
    }
    public void setDownloadUrl(String _downloadUrl) {
        downloadUrl = _downloadUrl;
    }

    public boolean getShowDataChargesWarning() {
        return showDataChargesWarning;
    }
    public void setShowDataChargesWarning(boolean _showDataChargesWarning) {
        showDataChargesWarning = _showDataChargesWarning;
    }

    public String getDataChargesWarningMessage() {
        return dataChargesWarningMessage;
    }
    public void setDataChargesWarningMessage(String _dataChargesWarningMessage) {
        dataChargesWarningMessage = _dataChargesWarningMessage;
    }

//endregion Properties

//region Other methods

    public static DownloadInfo fromJson(JSONObject json, boolean _restrictToMapiSpecifications) throws JSONException {
        // The "downloadUrl" and "showDataChargesWarning" keys are required; a missing one throws
        // JSONException.
        DownloadInfo instance = new DownloadInfo();
        instance.setDownloadUrl(json.getString("downloadUrl"));
        instance.setShowDataChargesWarning(json.getBoolean("showDataChargesWarning"));
        // the message is required only if the warning is shown (mapi specification)
        if (_restrictToMapiSpecifications && instance.getShowDataChargesWarning()) {
            instance.setDataChargesWarningMessage(json.getString("dataChargesWarningMessage"));
        }
        else {
            // With the restriction flag off, or with showDataChargesWarning false, the message is
            // optional. For example, an object with only "downloadUrl" and
            // "showDataChargesWarning": true parses when the flag is false but throws when it is
            // true.
            instance.setDataChargesWarningMessage(JsonUtils.optNullableString(json, "dataChargesWarningMessage"));
        }
        return instance;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public final static Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo[] newArray(int _size) {
            return new DownloadInfo[_size];
        }

        @Override
        public DownloadInfo createFromParcel(Parcel _source) {
            return new DownloadInfo(_source);
        }
    };

    public DownloadInfo() {
    }

    /**
     * Used only by CREATOR; it delegates to readFromParcel so both read paths share one field
     * order.
     */
    private DownloadInfo(Parcel _source) {
        readFromParcel(_source);
    }

    public void readFromParcel(Parcel _source) {
        downloadUrl = _source.readString();
        // The flag travels as an int; any nonzero value reads back as true, matching the 1 written
        // for true.
        showDataChargesWarning = (_source.readInt() != 0);
        dataChargesWarningMessage = _source.readString();
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        // Order here must match readFromParcel, because Parcel keeps no field names.
        _dest.writeString(downloadUrl);
        _dest.writeInt(showDataChargesWarning ? 1 : 0);
        _dest.writeString(dataChargesWarningMessage);
    }

//endregion Other methods

}
