/*
 * Groups a labelled array of ContentBlock objects. It is built from JSON by fromJson and parcelled
 * by writing the label and then the blocks as a typed array, which is rebuilt with
 * ContentBlock.CREATOR.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentGroup extends ParcelableBase {

	public static final Parcelable.Creator<ContentGroup> CREATOR = new Parcelable.Creator<ContentGroup>() {
		@Override
		public ContentGroup createFromParcel(Parcel in) {
			return new ContentGroup(in);
		}

		@Override
		public ContentGroup[] newArray(int size) {
			return new ContentGroup[size];
		}
	};

	private String groupLabel;
	
	private ContentBlock contents[];

	public void setGroupLabel(String groupLabel) {
		this.groupLabel = groupLabel;
	}

	public ContentBlock[] getContents() {
		return contents;
	}

	public void setContents(ContentBlock[] contents) {
		this.contents = contents;
	}

	public ContentGroup() {
	}
	
	public ContentGroup(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupLabel);
		// Each block writes itself through its own writeToParcel, so changing ContentBlock's
		// parcel layout changes this one too.
		dest.writeTypedArray(contents, flags);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		groupLabel = in.readString();
		contents = in.createTypedArray(ContentBlock.CREATOR);
	}

	/**
	 * Reads "groupLabel" and the "content" array of content blocks.
	 */
	public static ContentGroup fromJson(final JSONObject json) throws JSONException {
		final ContentGroup group = new ContentGroup();
		group.setGroupLabel(json.getString("groupLabel"));
		// getJSONArray throws JSONException when "content" is missing or not an array, and one bad
		// block aborts the whole group.
		final JSONArray blocks = json.getJSONArray("content");
		final ContentBlock[] contents = new ContentBlock[blocks.length()];
		for (int i = 0; i < blocks.length(); i++) {
			contents[i] = ContentBlock.fromJson(blocks.getJSONObject(i));
		}
		group.setContents(contents);
		return group;
	}
}
