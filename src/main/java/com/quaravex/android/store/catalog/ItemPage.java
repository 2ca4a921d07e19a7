/*
 * Represents one page of Game results plus a total item count, building on PagedList. fromJson
 * reads the page from a server response, and the Parcelable code writes the count and then the
 * typed list.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.store.client.api.common.PagedList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPage extends PagedList<Game> {

    public static final Parcelable.Creator<ItemPage> CREATOR = new Parcelable.Creator<ItemPage>() {
        @Override
        public ItemPage createFromParcel(Parcel in) {
            return new ItemPage(in);
        }

        @Override
        public ItemPage[] newArray(int size) {
            return new ItemPage[size];
        }
    };

    public ItemPage(int numberOfAllItems, List<Game> items) {
        super(numberOfAllItems, items);
    }

    /**
     * Parcelling part
     */
    protected ItemPage(Parcel in) {
        // Java evaluates arguments left to right, so the count is read before the list, matching
        // writeToParcel.
        super(in.readInt(), in.createTypedArrayList(Game.CREATOR));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numberOfAllItems);
        dest.writeTypedList(items);
    }

    public static ItemPage fromJson(final JSONObject json, boolean withProducts) throws JSONException {
		// A missing "numberOfAllItems" gives 0 and a missing "items" array gives an empty list.
		// The count is kept as sent rather than derived from the list, so a page can hold 20 games
		// with a total of 120.
		int numberOfAllItems = json.optInt("numberOfAllItems");
		
		final JSONArray items = json.optJSONArray("items");
		final int length = items == null ? 0 : items.length();
		final List<Game> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
        	Game item = Game.fromJson(items.optJSONObject(i), withProducts);
        	if (item != null) {
        	    list.add(item);
        	}
        }

		return new ItemPage(numberOfAllItems, list);
    }
}
