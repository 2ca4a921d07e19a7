/*
 * Describes a catalog content entry as a plain, non-Parcelable object that is read from JSON text
 * and written back to it. toJson produces the same keys that fromJson and fromJsonString read.
 */
package com.quaravex.android.store.catalog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content {

	/**
	 * ID of the content
	 */
	private long id;

	/**
	 * Title of the content
	 */
	private String title;

	/**
	 * Type of the content
	 */
	private GameFormat contentType;

	/**
	 * Publisher of the content
	 */
	private String publisher;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public GameFormat getContentType() {
		return contentType;
	}

	public void setContentType(GameFormat contentType) {
		this.contentType = contentType;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public static Content fromJsonString(String jsonString) throws JSONException {
		return fromJson(new JSONObject(jsonString));
	}

	/**
	 * "id" and "title" are required and throw JSONException when missing. contentType goes through
	 * GameFormat.valueOf, which throws IllegalArgumentException for any name GameFormat does not
	 * declare.
	 */
	public static Content fromJson(final JSONObject json) throws JSONException {
		final Content content = new Content();
		content.setId(json.getLong("id"));
		content.setTitle(json.getString("title"));
		content.setContentType(GameFormat.valueOf(json.optString("contentType")));
		content.setPublisher(json.optString("publisher"));
		return content;
	}

	/**
	 * The array is sized up front and filled in order, so one malformed entry aborts the whole
	 * call and no partial result is returned.
	 */
	public static Content[] fromJsonArray(final JSONArray json) throws JSONException {
		final Content contents[] = new Content[json.length()];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = fromJson(json.getJSONObject(i));
		}
		return contents;
	}

	/**
	 * Returns text rather than a JSONObject; contentType.name() needs the content type to be set.
	 */
	public String toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("contentType", contentType.name());
		json.put("publisher", publisher);
		return json.toString();
	}
}
