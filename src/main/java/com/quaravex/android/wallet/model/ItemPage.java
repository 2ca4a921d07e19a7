/*
 * Represents one page of wallet items plus the total count across all pages, stored in the count
 * and list that PagedList holds. The page is built from a server JSON response, where unrecognized
 * items are dropped. It can also be sent through a Parcel, which carries the count first and then
 * the typed item list.
 */
package com.quaravex.android.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.store.client.api.common.PagedList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPage extends PagedList<WalletItem> {

    /*
     * Constructor
     */

    public ItemPage(int numberOfAllItems, List<WalletItem> items) {
        super(numberOfAllItems, items);
    }


    /*
     * Parcelable
     */

    public static final Parcelable.Creator<ItemPage> CREATOR = new Parcelable.Creator<ItemPage>() {
        public ItemPage createFromParcel(Parcel in) {
            return new ItemPage(in);
        }

        public ItemPage[] newArray(int size) {
            return new ItemPage[size];
        }
    };

    /**
     * Create object from parcel
     */
    protected ItemPage(Parcel in) {
        // Reads in the same order writeToParcel writes: the total count first, then the typed list
        // rebuilt with WalletItem's creator.
        super(in.readInt(), in.createTypedArrayList(WalletItem.CREATOR));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numberOfAllItems);
        dest.writeTypedList(items);
    }


    /*
     * JSON
     */

    public static ItemPage fromJson(JSONObject root, boolean properFlowExpected) throws JSONException {

        // A missing total becomes 0 and a missing items array gives an empty list, so fromJson
        // never builds a page with a null list.
        int numberOfAllItems = root.optInt("numberOfAllItems", 0);

        JSONArray itemsJson = root.optJSONArray("items");
        int jsonItemCount = itemsJson == null ? 0 : itemsJson.length();

        List<WalletItem> items = new ArrayList<WalletItem>(jsonItemCount);
        for (int i = 0; i < jsonItemCount; i++) {

            // A null result for an unknown type is dropped, so three JSON items with one unknown
            // type yield a list of two while numberOfAllItems keeps the server's value; a missing
            // required field throws and fails the whole page.
            WalletItem item = WalletItem.fromJson(itemsJson.getJSONObject(i), properFlowExpected);

            if (item != null) {
                items.add(item);
            }
        }

        return new ItemPage(numberOfAllItems, items);
    }

}
