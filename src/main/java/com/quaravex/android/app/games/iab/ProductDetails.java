/*
 * Holds one product's ID, type, title, price and description and turns them into the JSON object
 * that getSkuDetails stores, as a string, in DETAILS_LIST.
 */
package com.quaravex.android.app.games.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;

    /**
     * Title comes before price here, unlike the field order; swapping the arguments would put the
     * title in the price slot.
     */
    public ProductDetails(String productId, String type, String title, String price, String description) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields are left out.
        JSONObject json = new JSONObject();
        json.put("productId", productId);
        json.put("type", type);
        json.put("price", price);
        json.put("title", title);
        json.put("description", description);
        return json;
    }
}
