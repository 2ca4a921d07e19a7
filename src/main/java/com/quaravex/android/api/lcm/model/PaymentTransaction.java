/*
 * Only the body's text is stored, built once in the constructor, with every enum written by its
 * constant name.
 */
package com.quaravex.android.api.lcm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.client.lcm.types.ClientPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A third-party app's in-app payment to be logged at LCM. getData() is the JSON body sent to
 * /api/payment/external/article; the parcel carries that body.
 */
public class PaymentTransaction extends ParcelableBase {

    /**
     * Reads back the single string that writeToParcel wrote, through the private constructor,
     * without rebuilding the JSON.
     */
    public static final Parcelable.Creator<PaymentTransaction> CREATOR = new Parcelable.Creator<PaymentTransaction>() {
        @Override
        public PaymentTransaction createFromParcel(Parcel in) {
            return new PaymentTransaction(in.readString());
        }

        @Override
        public PaymentTransaction[] newArray(int size) {
            return new PaymentTransaction[size];
        }
    };

    private final String data;

    /**
     * price and every enum must be non-null, since each is dereferenced; a null sku or description
     * leaves its key out of the body.
     */
    public PaymentTransaction(int id, Price price, PaymentType paymentType, ProductType productType, String sku,
                              String description, ClientPlatform clientPlatform, ChannelType channelType) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("price", price.toJson());
            json.put("paymentType", paymentType.name());
            json.put("productType", productType.name());
            json.put("sku", sku);
            json.put("description", description);
            json.put("clientPlatform", clientPlatform.name());
            json.put("channelType", channelType.name());
            // For example, id 7 and PC_GAME give a body with "id":7 and "productType":"PC_GAME".
            data = json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private PaymentTransaction(String data) {
        this.data = data;
    }

    public JSONObject getData() throws JSONException {
        // A new object on each call, so a caller's changes never reach the stored body.
        return new JSONObject(data);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }
}
