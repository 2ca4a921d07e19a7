/*
 * Models one subscription and moves it between three forms: a server JSON object read by fromJson,
 * a JSON object written by toJson, and a Parcel. The JSON reader treats some keys as required and
 * throws JSONException when they are missing, while others fall back to defaults. The
 * properFlowExpected flag decides whether the purchase flow type is taken from the JSON at all.
 * writeToParcel and readFromParcel must list the fields in the same order and with the same types,
 * because a Parcel carries no field names. fromJsonArray applies fromJson to each element of a
 * JSON array.
 */
package com.quaravex.android.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.store.client.api.common.DurationUnit;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.config.dto.KeyValue;
import com.quaravex.android.payment.DialogType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscription extends ParcelableBase {

    /* member */

    private String subscriptionId;
    private String purchaseId;
    private boolean active;
    private boolean cancellable;
    private boolean cancelled;

    /**
     * Read from the expiryDate key as a long; 0 when that key is missing.
     */
    private long expiryDate;

    private String packageName;
    private String description;
    private int remainingCredit;
    private int duration;
    private DurationUnit durationUnit;
    private String durationLabel;
    private SubscriptionType typeCategory;
    /**
     * Null when the JSON has no price object; hasPrice tests exactly this.
     */
    protected Price price;

    /**
     * Both arrays stay null when their JSON key is missing, and toJson then leaves the key out, so
     * a null array and an empty array stay distinct across a round trip.
     */
    private KeyValue[] attributes;
    private KeyValue[] packageAttributes;

    private boolean trialSubscription;
    private DialogType purchaseFlowType;


    /*
     * Constructor
     */

    public Subscription() {
        super();
    }


    /*
     * Getter & Setter
     */

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRemainingCredit() {
        return remainingCredit;
    }

    public void setRemainingCredit(int remainingCredit) {
        this.remainingCredit = remainingCredit;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public DurationUnit getDurationUnit() {
        return durationUnit;
    }

    public void setDurationUnit(DurationUnit durationUnit) {
        this.durationUnit = durationUnit;
    }

    public void setDurationLabel(String durationLabel) {
        this.durationLabel = durationLabel;
    }

    public SubscriptionType getTypeCategory() {
        return typeCategory;
    }

    public void setTypeCategory(SubscriptionType typeCategory) {
        this.typeCategory = typeCategory;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public KeyValue[] getAttributes() {
        return attributes;
    }

    public void setAttributes(KeyValue[] attributes) {
        this.attributes = attributes;
    }

    public KeyValue[] getPackageAttributes() {
        return packageAttributes;
    }

    public void setPackageAttributes(KeyValue[] packageAttributes) {
        this.packageAttributes = packageAttributes;
    }

    public boolean isTrialSubscription() {
        return trialSubscription;
    }

    public void setTrialSubscription(boolean trialSubscription) {
        this.trialSubscription = trialSubscription;
    }

    public DialogType getPurchaseFlowType() {
        return purchaseFlowType;
    }

    public void setPurchaseFlowType(DialogType purchaseFlowType) {
        this.purchaseFlowType = purchaseFlowType;
    }


    /*
     * Parcelable
     */

    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /**
     * Create object from parcel
     */
    private Subscription(Parcel in) {
        // Fills the fields through readFromParcel, which must consume exactly what writeToParcel
        // produced.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(subscriptionId);
        dest.writeString(purchaseId);
        // Booleans go into the Parcel as ints, 1 for true and 0 for false, and readFromParcel maps
        // any non-zero int back to true for these three.
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(cancellable ? 1 : 0);
        dest.writeInt(cancelled ? 1 : 0);
        dest.writeLong(expiryDate);

        dest.writeString(packageName);
        dest.writeString(description);
        dest.writeInt(remainingCredit);
        dest.writeInt(duration);
        // Enums travel as their names, with null written for an unset value so the reader can
        // restore null; the reads at the same positions use DurationUnit.parse,
        // SubscriptionType.parseNullable and DialogType.parse.
        dest.writeString(durationUnit != null ? durationUnit.name() : null);
        dest.writeString(durationLabel);
        dest.writeString(typeCategory != null ? typeCategory.name() : null);
        // A null price writes a null marker, which readParcelable turns back into null.
        dest.writeParcelable(price, flags);
        dest.writeInt(trialSubscription ? 1 : 0);
        dest.writeString(purchaseFlowType != null ? purchaseFlowType.name() : null);

        // The typed arrays are written last; readFromParcel recreates them with KeyValue.CREATOR
        // in the same order, attributes before packageAttributes.
        dest.writeTypedArray(attributes, flags);
        dest.writeTypedArray(packageAttributes, flags);
    }

    public void readFromParcel(Parcel in) {

        subscriptionId = in.readString();
        purchaseId = in.readString();
        active = in.readInt() != 0;
        cancellable = in.readInt() != 0;
        cancelled = in.readInt() != 0;
        expiryDate = in.readLong();

        packageName = in.readString();
        description = in.readString();
        remainingCredit = in.readInt();
        duration = in.readInt();
        durationUnit = DurationUnit.parse(in.readString());
        durationLabel = in.readString();
        // parseNullable returns null for a null name but throws IllegalArgumentException for a
        // name that is not a SubscriptionType constant.
        typeCategory = SubscriptionType.parseNullable(in.readString());
        price = (Price) in.readParcelable(Price.class.getClassLoader());
        trialSubscription = in.readInt() == 1;
        purchaseFlowType = DialogType.parse(in.readString());

        attributes = in.createTypedArray(KeyValue.CREATOR);
        packageAttributes = in.createTypedArray(KeyValue.CREATOR);
    }


    /*
     * JSON
     */

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();

        // The key is "id", not "subscriptionId", to match what fromJson reads. In org.json a null
        // value removes the key, so null optional fields are left out.
        root.put("id", subscriptionId);
        root.put("purchaseId", purchaseId);
        root.put("active", active);
        root.put("cancellable", cancellable);
        root.put("cancelled", cancelled);
        // expiryDate is always written, so a value of 0 appears as 0 rather than being left out.
        root.put("expiryDate", expiryDate);
        root.put("packageName", packageName);
        root.put("description", description);
        root.put("remainingCredit", remainingCredit);
        root.put("duration", duration);
        root.put("durationUnit", durationUnit != null ? durationUnit.name() : null);
        root.put("durationLabel", durationLabel);
        // fromJson requires typeCategory and purchaseFlowType, so an unknown (null) value is kept
        // as JSON null, which reads back as null.
        root.put("typeCategory", typeCategory != null ? typeCategory.name() : JSONObject.NULL);
        root.put("price", price != null ? price.toJson() : null);
        // The key is isTrialSubscription, the name fromJson reads with getBoolean, so JSON written
        // here supplies that required field.
        root.put("isTrialSubscription", trialSubscription);
        root.put("purchaseFlowType", purchaseFlowType != null ? purchaseFlowType.name() : JSONObject.NULL);

        // Each element is converted with KeyValue.toJson in array order; the JSON array itself
        // stays null when attributes is null.
        JSONArray attrsJson = null;
        if (attributes != null) {
            attrsJson = new JSONArray();
            for (KeyValue attr : attributes) {
                attrsJson.put(attr.toJson());
            }
        }
        root.put("attributes", attrsJson);

        JSONArray packageAttrsJson = null;
        if (packageAttributes != null) {
            packageAttrsJson = new JSONArray();
            for (KeyValue attr : packageAttributes) {
                packageAttrsJson.put(attr.toJson());
            }
        }
        root.put("packageAttributes", packageAttrsJson);


        return root;
    }

    public static Subscription fromJson(JSONObject root, boolean properFlowExpected) throws JSONException {

        Subscription result = new Subscription();

        // getString and getBoolean throw JSONException when the key is missing, so id, purchaseId,
        // active and cancelled are required, while cancellable defaults to false.
        result.setSubscriptionId(root.getString("id"));
        result.setPurchaseId(root.getString("purchaseId"));
        result.setActive(root.getBoolean("active"));
        result.setCancellable(root.optBoolean("cancellable", false));
        result.setCancelled(root.getBoolean("cancelled"));
        // A missing expiryDate, remainingCredit or duration becomes 0.
        result.setExpiryDate(root.optLong("expiryDate"));

        // "packageName" is optional
        result.setPackageName(root.optString("packageName"));

        // optString yields an empty string, not null, for a missing key, so description and
        // durationLabel are never null after parsing.
        result.setDescription(root.optString("description"));
        result.setRemainingCredit(root.optInt("remainingCredit"));
        result.setDuration(root.optInt("duration"));

        result.setDurationUnit(DurationUnit.parse(JsonUtils.optNullableString(root, "durationUnit")));

        result.setDurationLabel(root.optString("durationLabel"));
        // typeCategory is required as a key, but find returns null for a name that matches no
        // constant, so an unknown category parses as null instead of failing.
        result.setTypeCategory(SubscriptionType.find(root.getString("typeCategory")));

        JSONObject priceJson = root.optJSONObject("price");
        if (priceJson != null) {
            result.setPrice(Price.fromJson(priceJson));
        }

        // isTrialSubscription is required; a missing key aborts the parse.
        result.setTrialSubscription(root.getBoolean("isTrialSubscription"));

        // OE_NATIVE is used unless a proper purchase flow is expected
        result.setPurchaseFlowType(properFlowExpected ? DialogType.findByName(root.getString("purchaseFlowType"))
                : DialogType.OE_NATIVE);

        // attributes is optional
        JSONArray attributesJson = root.optJSONArray("attributes");
        if (attributesJson != null) {
            // KeyValue.fromJsonArray builds the array; when the key is absent the field keeps its
            // default null.
            result.setAttributes(KeyValue.fromJsonArray(attributesJson));
        }

        // packageAttributes is optional
        JSONArray packageAttributesJson = root.optJSONArray("packageAttributes");
        if (packageAttributesJson != null) {
            result.setPackageAttributes(KeyValue.fromJsonArray(packageAttributesJson));
        }

        return result;
    }

    /**
     * Each element must be a JSON object, since getJSONObject throws otherwise; the flag is passed
     * to every element's fromJson, and the output keeps the input order.
     */
    public static Subscription[] fromJsonArray(JSONArray rootArray, boolean properFlowExpected) throws JSONException {

        List<Subscription> result = new ArrayList<Subscription>(rootArray.length());

        for (int i = 0; i < rootArray.length(); i++) {

            Subscription sub = fromJson(rootArray.getJSONObject(i), properFlowExpected);

            if (sub != null) {
                result.add(sub);
            }
        }

        return result.toArray(new Subscription[result.size()]);
    }


    /**
     * True when a price was set, for example when the JSON carried a price object.
     */
    public boolean hasPrice() {
        return price != null;
    }
}
