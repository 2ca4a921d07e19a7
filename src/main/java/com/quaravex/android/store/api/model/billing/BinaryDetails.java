/*
 * Holds a game binary's download URL and package name. It is built either from server JSON by
 * fromJson or from a Parcel via CREATOR. Both paths fill the same two nullable strings, and the
 * parcel keeps them in the order url, then packageName.
 */
package com.quaravex.android.store.api.model.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installable binary of a game: where to fetch it and the package name it installs as.
 */
public class BinaryDetails extends ParcelableBase {

	public static final Parcelable.Creator<BinaryDetails> CREATOR = new Parcelable.Creator<BinaryDetails>() {
		@Override
		public BinaryDetails createFromParcel(Parcel in) {
			return new BinaryDetails(in);
		}

		@Override
		public BinaryDetails[] newArray(int size) {
			return new BinaryDetails[size];
		}
	};

	private String url;

	private String packageName;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Public no-argument constructor used by fromJson, which then fills both fields through the
	 * setters.
	 */
	public BinaryDetails() {
	}

	/**
	 * Used only by CREATOR; readFromParcel must read url before packageName to match
	 * writeToParcel.
	 */
	private BinaryDetails(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(packageName);
	}

	@Override
	public void readFromParcel(Parcel in) {
		url = in.readString();
		packageName = in.readString();
	}

	/**
	 * Both keys are optional; a missing or JSON null value stays null.
	 */
	public static BinaryDetails fromJson(final JSONObject json) throws JSONException {
		BinaryDetails details = new BinaryDetails();
		details.setUrl(JsonUtils.optNullableString(json, "url"));
		details.setPackageName(JsonUtils.optNullableString(json, "packageName"));
		return details;
	}
}
