/*
 * Collects one purchase record field by field through its setters and renders it as a flat JSON
 * object whose keys match the field names.
 */
package com.quaravex.android.app.games.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {
    private String orderId;
    private String packageName;
    private String productId;
    /**
     * Stays 0 until setPurchaseTime is called; the value is written to JSON unchanged as a number.
     */
    private long purchaseTime;
    /**
     * Defaults to 0 when unset, so an unset state still appears in the JSON as 0.
     */
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public JSONObject toJson() throws JSONException {
        // Setters may be called in any order or not at all: unset strings stay null and
        // JSONObject.put drops their keys, while purchaseTime and purchaseState always appear.
        JSONObject json = new JSONObject();
        json.put("orderId", orderId);
        json.put("packageName", packageName);
        json.put("productId", productId);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseState", purchaseState);
        json.put("developerPayload", developerPayload);
        json.put("purchaseToken", purchaseToken);
        return json;
    }
}
