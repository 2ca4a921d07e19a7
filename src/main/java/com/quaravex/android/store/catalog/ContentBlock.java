/*
 * Holds one block of catalog content (label, locale, MIME type, headline and body) and converts it
 * both ways between JSON and Parcel form. fromJsonArrayString and toJsonArray handle whole arrays.
 * The label's JSON key is "contentLabel" in both directions.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentBlock extends ParcelableBase {

	public static final Parcelable.Creator<ContentBlock> CREATOR = new Parcelable.Creator<ContentBlock>() {
		@Override
		public ContentBlock createFromParcel(Parcel in) {
			return new ContentBlock(in);
		}

		@Override
		public ContentBlock[] newArray(int size) {
			return new ContentBlock[size];
		}
	};

	private String label;

	private String locale;

	private String mimeType;

	private String headline;

	private String content;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ContentBlock() {
	}

	/**
	 * Public, unlike the other Parcel constructors here; the field order must match writeToParcel.
	 */
	public ContentBlock(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(locale);
		dest.writeString(mimeType);
		dest.writeString(headline);
		dest.writeString(content);
	}

	@Override
	public void readFromParcel(Parcel in) {
		label = in.readString();
		locale = in.readString();
		mimeType = in.readString();
		headline = in.readString();
		content = in.readString();
	}

	/**
	 * "contentLabel", "mimeType" and "content" are required and throw JSONException when absent;
	 * "locale" and "headline" fall back to optString's default instead of failing.
	 */
	public static ContentBlock fromJson(final JSONObject json) throws JSONException {
		final ContentBlock card = new ContentBlock();
		card.setLabel(json.getString("contentLabel"));
		card.setLocale(json.optString("locale"));
		card.setMimeType(json.getString("mimeType"));
		card.setHeadline(json.optString("headline"));
		card.setContent(json.getString("content"));
		return card;
	}

	/**
	 * Parses the text as one JSON array and converts each element in order; a non-object element
	 * or a failing block aborts the whole call.
	 */
	public static ContentBlock[] fromJsonArrayString(final String jsonString) throws JSONException {
		final JSONArray json = new JSONArray(jsonString);
		final ContentBlock[] blocks = new ContentBlock[json.length()];
		for (int i = 0; i < json.length(); i++) {
			blocks[i] = fromJson(json.getJSONObject(i));
		}
		return blocks;
	}

	/**
	 * JSONObject.put with a null value removes the key, so fields that were never set are left out
	 * of the output rather than written as null.
	 */
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
        json.put("contentLabel", label);
        json.put("locale", locale);
        json.put("mimeType", mimeType);
        json.put("headline", headline);
        json.put("content", content);
		return json;
	}

	/**
	 * Mirrors fromJsonArrayString: each output position matches its input index, so the array
	 * parses back in the same order.
	 */
	public static JSONArray toJsonArray(final ContentBlock[] blocks) throws JSONException {
		final JSONArray array = new JSONArray();
		for (int i = 0; i < blocks.length; i++) {
			array.put(i, blocks[i].toJson());
		}
		return array;
	}
}
