/*
 * Holds a single key and value string pair. JSON uses the same two keys, and a Parcel carries them
 * as two strings in key-then-value order.
 */
package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class KeyValue extends ParcelableBase {

    public static final Parcelable.Creator<KeyValue> CREATOR = new Parcelable.Creator<KeyValue>() {
        @Override
        public KeyValue createFromParcel(Parcel source) {
            return new KeyValue(source);
        }

        @Override
        public KeyValue[] newArray(int size) {
            return new KeyValue[size];
        }
    };

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public KeyValue() {
    }

    private KeyValue(Parcel source) {
        readFromParcel(source);
    }

    public void readFromParcel(Parcel source) {
        this.key = source.readString();
        this.value = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    // Passing a null key or value to put leaves that entry out of the object, and fromJson then
    // throws on the missing key.
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("key", key);
        o.put("value", value);
        return o;
    }

    // Both keys are required, and getString throws JSONException if either is missing.
    public static KeyValue fromJson(JSONObject o) throws JSONException {
        KeyValue dto = new KeyValue();
        dto.setKey(o.getString("key"));
        dto.setValue(o.getString("value"));
        return dto;
    }

    // Converts each element in order into a KeyValue, so the result has the array's length and an
    // empty array gives an empty array. An element that is not an object makes getJSONObject throw
    // JSONException.
    public static KeyValue[] fromJsonArray(JSONArray array) throws JSONException {
        KeyValue[] results = new KeyValue[array.length()];
        for (int i = 0; i < array.length(); i++) {
            results[i] = fromJson(array.getJSONObject(i));
        }
        return results;
    }

}
