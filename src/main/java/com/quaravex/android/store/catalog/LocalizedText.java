/*
 * Carries a title and description pair. It is read from JSON, where both keys are required, and
 * passed between components as a Parcelable whose two strings are written and read in the same
 * order.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedText extends ParcelableBase {

	public static final Parcelable.Creator<LocalizedText> CREATOR = new Parcelable.Creator<LocalizedText>() {
		@Override
		public LocalizedText createFromParcel(Parcel in) {
			return new LocalizedText(in);
		}

		@Override
		public LocalizedText[] newArray(int size) {
			return new LocalizedText[size];
		}
	};

	private String title;

	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public LocalizedText() {
	}
	
	/**
	 * Only CREATOR calls this.
	 */
	private LocalizedText(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		title = in.readString();
		description = in.readString();
	}

	/**
	 * getString throws JSONException if either "title" or "description" is missing, so no
	 * partially filled object is returned.
	 */
	public static LocalizedText fromJson(final JSONObject json) throws JSONException {
		final LocalizedText card = new LocalizedText();
		card.setTitle(json.getString("title"));
		card.setDescription(json.getString("description"));
		return card;
	}
}
