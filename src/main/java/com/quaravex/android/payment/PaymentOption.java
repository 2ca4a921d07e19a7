/*
 * Models one purchasable payment option that is built from a server JSON object and carried
 * between Android components as a Parcelable. fromJson checks the purchase flow type and the
 * purchase type first and returns null to skip entries it cannot classify. fromJsonArray keeps
 * only the non-null results. The isPurchase and isUpgrade predicates then classify a kept option
 * by its purchase type and payment mode. writeToParcel and readFromParcel must keep the same field
 * order, because the parcel holds bare values without keys.
 */
package com.quaravex.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.logging.Logger;
import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.store.client.api.common.DurationUnit;
import com.quaravex.android.store.catalog.Price;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOption extends ParcelableBase {

	public static final Parcelable.Creator<PaymentOption> CREATOR = new Parcelable.Creator<PaymentOption>() {
		@Override
		public PaymentOption createFromParcel(Parcel in) {
			return new PaymentOption(in);
		}

		@Override
		public PaymentOption[] newArray(int size) {
			return new PaymentOption[size];
		}
	};

	/**
	 * PaymentOption ID
	 */
	private String id;

	/**
	 * Identifier of the purchase
	 */
	private String purchaseId;

	/**
	 * The id of the package
	 */
	private String packageId;

	/**
	 * Expiry date
	 */
	private String expiryDate;

	/**
	 * The name of the package
	 */
	private String name;

	/**
	 * The description of the package
	 */
	private String description;

	/**
	 * Number of initially provided credit points.
	 */
	private int initialCredit;

	/**
	 * Number of remaining credit points.
	 */
	private int remainingCredit;

	/**
	 * Purchase flow type
	 */
	private DialogType purchaseFlowType;

	/**
	 * Purchase type of this payment option
	 */
	private PurchaseType purchaseType;

	/**
	 * The amount of the package
	 */
	private int amount;

	/**
	 * The price of the package
	 */
	protected Price price;

	/**
	 * Specifies the time unit for the duration of this package
	 */
	private DurationUnit durationUnit;

	/**
	 * The value of the package duration
	 */
	private Integer durationValue;

    /**
     * Image of the payment option
     */
	private String packetImg;

	/**
	 * Payment mode, read from the "typeCategory" field
	 */
	private PaymentMode paymentMode;

    /**
     * Read from the required "isTrialSubscription" key and parcelled as 1 or 0.
     */
    private boolean trialSubscription;

    /**
	 * Upsell payment option id
	 */
	private String upsellPaymentOptionId;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInitialCredit(int initialCredit) {
		this.initialCredit = initialCredit;
	}

	public int getRemainingCredit() {
		return remainingCredit;
	}

	public void setRemainingCredit(int remainingCredit) {
		this.remainingCredit = remainingCredit;
	}

	public DialogType getPurchaseFlowType() {
		return purchaseFlowType;
	}

	public void setPurchaseFlowType(DialogType purchaseFlowType) {
		this.purchaseFlowType = purchaseFlowType;
	}

	public PurchaseType getPurchaseType() {
		return purchaseType;
	}

	public void setPurchaseType(PurchaseType purchaseType) {
		this.purchaseType = purchaseType;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public DurationUnit getDurationUnit() {
		return durationUnit;
	}

	public void setDurationUnit(DurationUnit durationUnit) {
		this.durationUnit = durationUnit;
	}

	public Integer getDurationValue() {
		return durationValue;
	}

	public void setDurationValue(Integer durationValue) {
		this.durationValue = durationValue;
	}

	public String getPacketImg() {
		return packetImg;
	}

	public void setPacketImg(String packetImg) {
		this.packetImg = packetImg;
	}

	public void setPaymentMode(PaymentMode paymentMode) {
		this.paymentMode = paymentMode;
	}

	public boolean isTrialSubscription() {
		return trialSubscription;
	}

	public void setTrialSubscription(boolean trialSubscription) {
		this.trialSubscription = trialSubscription;
	}

	public String getUpsellPaymentOptionId() {
		return upsellPaymentOptionId;
	}

	public void setUpsellPaymentOptionId(String upsellPaymentOptionId) {
		this.upsellPaymentOptionId = upsellPaymentOptionId;
	}

	public PaymentOption() {
	}
	
	/**
	 * Only CREATOR calls this; readFromParcel restores every field in the order writeToParcel
	 * wrote them.
	 */
	private PaymentOption(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(purchaseId);
		dest.writeString(packageId);
		dest.writeString(expiryDate);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(initialCredit);
		dest.writeInt(remainingCredit);
		// Enums travel as their name strings; nullable ones are written as null, and
		// PaymentMode.parse above maps a null name back to null.
		dest.writeString(purchaseFlowType.name());
		dest.writeString(purchaseType.name());
		dest.writeInt(amount);
		// Price is nested as its own Parcelable; readFromParcel passes Price's class loader so its
		// CREATOR can be found when unparcelling.
		dest.writeParcelable(price, flags);
		dest.writeString(durationUnit == null ? null : durationUnit.name());
		dest.writeInt(durationValue);
		dest.writeString(packetImg);
		dest.writeString(paymentMode == null ? null : paymentMode.name());
		// readFromParcel treats only 1 as true, so this must stay 1 or 0.
		dest.writeInt(trialSubscription ? 1 : 0);
		dest.writeString(upsellPaymentOptionId);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		id = in.readString();
		purchaseId = in.readString();
		packageId = in.readString();
		expiryDate = in.readString();
		name = in.readString();
		description = in.readString();
		initialCredit = in.readInt();
		remainingCredit = in.readInt();
		purchaseFlowType = DialogType.valueOf(in.readString());
		purchaseType = PurchaseType.valueOf(in.readString());
		amount = in.readInt();
		price = in.readParcelable(Price.class.getClassLoader());
		durationUnit = DurationUnit.parse(in.readString());
		durationValue = in.readInt();
		packetImg = in.readString();
		paymentMode = PaymentMode.parse(in.readString());
		trialSubscription = in.readInt() == 1;
		upsellPaymentOptionId = in.readString();
	}

	/**
	 * Returns null instead of throwing when the flow type or purchase type name is not recognised,
	 * so callers must handle a skipped entry. Missing required keys still throw JSONException: id,
	 * purchaseId, name, description, amount, isTrialSubscription, purchaseType, and
	 * purchaseFlowType when it is requested.
	 */
	public static PaymentOption fromJson(final JSONObject json, boolean withPurchaseFlowType) throws JSONException {
	    DialogType purchaseFlowType;
	    
        // When withPurchaseFlowType is false the JSON key is not read at all, and every option
        // gets DialogType.OE_NATIVE.
        if (withPurchaseFlowType) {
            final String strPurchaseFlowType = json.getString("purchaseFlowType");
    		purchaseFlowType = DialogType.findByName(strPurchaseFlowType);
    
            if (purchaseFlowType == null) {
                Logger.debug("Skipped PaymentOptionDTO because of unknown PurchaseFlowType %1$s", strPurchaseFlowType);
                return null;
            }
            
        } else {
            purchaseFlowType = DialogType.OE_NATIVE; 
        }
        
		// The purchase type is checked before any other key is read. An unknown type therefore
		// skips the entry even if required keys such as "id" are also missing.
		final String purchaseTypeString = json.getString("purchaseType");
		final PurchaseType purchaseType = PurchaseType.fromName(purchaseTypeString);

		if (purchaseType == null) {
			Logger.debug("Skipped PaymentOptionDTO because of unknown PurchaseType %1$s", purchaseTypeString);
			return null;
		}
		
		final PaymentOption paymentOptionDTO = new PaymentOption();
		paymentOptionDTO.setId(json.getString("id"));
		paymentOptionDTO.setPurchaseId(json.getString("purchaseId"));
		// Keys read with opt* lookups are optional and never throw when absent; only the get*
		// calls make a key mandatory.
		paymentOptionDTO.setPackageId(json.optString("packageId"));
		paymentOptionDTO.setExpiryDate(JsonUtils.optNullableString(json, "expiryDate"));
		paymentOptionDTO.setName(json.getString("name"));
		paymentOptionDTO.setDescription(json.getString("description"));
		// optInt gives 0 for a missing or non-numeric key, so absent credit counts read as 0
		// rather than failing.
		paymentOptionDTO.setInitialCredit(json.optInt("initialCredit"));
		paymentOptionDTO.setRemainingCredit(json.optInt("remainingCredit"));
		paymentOptionDTO.setPurchaseFlowType(purchaseFlowType);
		paymentOptionDTO.setPurchaseType(purchaseType);
		paymentOptionDTO.setAmount(json.getInt("amount"));
		
		// Price is set only when a "price" object is present; otherwise it stays null and hasPrice
		// reports false.
		final JSONObject priceJson = json.optJSONObject("price");
		if (priceJson != null) {
			paymentOptionDTO.setPrice(Price.fromJson(priceJson));
		}
		
		paymentOptionDTO.setDurationUnit(DurationUnit.parse(JsonUtils.optNullableString(json, "durationUnit")));
		// optInt yields 0 when the key is absent, so a durationValue parsed from JSON is never
		// null even though the field is an Integer.
		paymentOptionDTO.setDurationValue(json.optInt("durationValue"));
		paymentOptionDTO.setPacketImg(json.optString("packetImg"));
		
		// findByName returns null for a missing or unknown "typeCategory", which makes isPurchase
		// and isUpgrade false for this option.
		paymentOptionDTO.setPaymentMode(PaymentMode.findByName(JsonUtils.optNullableString(json, "typeCategory")));
        paymentOptionDTO.setTrialSubscription(json.getBoolean("isTrialSubscription"));
		
        paymentOptionDTO.setUpsellPaymentOptionId(JsonUtils.optNullableString(json, "upsellPaymentOptionId"));
        
        return paymentOptionDTO;
	}
	
	/**
	 * Entries for which fromJson returns null are dropped, so the result can be shorter than the
	 * input. For example, three entries with one unknown purchase type give an array of two. A
	 * JSONException from any entry aborts the whole call.
	 */
	public static PaymentOption[] fromJsonArray(final JSONArray json, boolean withPurchaseFlowType) throws JSONException {
		// The capacity is the input length, the largest number of entries that can survive
		// filtering.
		List<PaymentOption> list = new ArrayList<PaymentOption>(json.length());

		for (int i = 0; i < json.length(); i++) {
			PaymentOption product = fromJson(json.getJSONObject(i), withPurchaseFlowType);
			if (product != null)
				list.add(product);
		}
		
		return list.toArray(new PaymentOption[list.size()]);
	}

    /**
     * Checks if this payment option is either an UPGRADE or a PURCHASE.
     *
     * @return true if purchaseType equals UPGRADE or PURCHASE and a
     * payment mode is set, false otherwise.
     */
    public boolean isPurchaseOrUpgrade() {
        return isPurchase() || isUpgrade();
    }

    /**
     * An option whose "typeCategory" was missing or unrecognised has no payment mode, so it never
     * counts as a purchase even when its purchase type matches.
     */
    public boolean isPurchase() {
        return purchaseType == PurchaseType.PURCHASE && paymentMode != null;
    }

    public boolean isUpgrade() {
        return purchaseType == PurchaseType.UPGRADE
                && paymentMode != null;
    }

	public boolean hasPrice() {
		return price != null;
	}
}
