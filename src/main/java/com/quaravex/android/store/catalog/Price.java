/*
 * Models a price: an exact BigDecimal amount and a currency, plus an optional payment method,
 * pricing model, purchase type, pre-discount price and promotion flag. It is read from JSON and
 * written back by toJson using the same keys. It is parcelled with enums as name strings and
 * decimals as strings, and null is written for any field that is absent.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.payment.PaymentMethod;
import com.quaravex.android.store.client.api.common.CurrencyCode;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class Price extends ParcelableBase {

	public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
		@Override
		public Price createFromParcel(Parcel in) {
			return new Price(in);
		}

		@Override
		public Price[] newArray(int size) {
			return new Price[size];
		}
	};
	
	/**
	 * BigDecimal keeps exact decimal digits and scale, so 4.99 stays 4.99 rather than becoming a
	 * binary double approximation.
	 */
	private BigDecimal amount;

	private CurrencyCode currency;

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public CurrencyCode getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyCode currency) {
		this.currency = currency;
	}

	/** How the price is paid: in cash, with subscription credit, or chosen by the user. */
	private PaymentMethod paymentMethod;

	private PricingModel pricingModel;

	private PurchaseType purchaseType;

	/** The price before a discount; null when there is none. */
	private BigDecimal originalPrice;

	private Promotion promotion;

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public PricingModel getPricingModel() {
		return pricingModel;
	}

	public PurchaseType getPurchaseType() {
		return purchaseType;
	}

	public BigDecimal getOriginalPrice() {
		return originalPrice;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	/**
	 * All-you-can-eat and contingent prices are paid through a subscription.
	 */
	public boolean isSubscription() {
		return pricingModel == PricingModel.ALL_YOU_CAN_EAT || pricingModel == PricingModel.CONTINGENT_SUBSCRIPTION;
	}

	/**
	 * Immutable holder for the promotion's active flag only; a price without a promotion keeps
	 * this null.
	 */
	public static class Promotion {

		private final boolean active;

		public Promotion(boolean active) {
			this.active = active;
		}

		public boolean isActive() {
			return active;
		}
	}

	public Price() {
	}
	
	private Price(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Decimals go through strings because Parcel has no BigDecimal type. toString may use
		// exponent notation, which new BigDecimal(String) reads back to the same value and scale.
		dest.writeString(amount == null ? null : amount.toString());
		dest.writeString(currency == null ? null : currency.name());
		dest.writeString(paymentMethod == null ? null : paymentMethod.name());
		dest.writeString(pricingModel == null ? null : pricingModel.name());
		dest.writeString(purchaseType == null ? null : purchaseType.name());
		dest.writeString(originalPrice == null ? null : originalPrice.toString());
		// -1 for no promotion, else 0 or 1 for its active flag.
		dest.writeInt(promotion == null ? -1 : promotion.isActive() ? 1 : 0);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		// Reads in writeToParcel's order; a null string restores a null decimal instead of
		// reaching the BigDecimal constructor.
		String amountStr = in.readString();
		amount = amountStr == null ? null : new BigDecimal(amountStr);
		currency = CurrencyCode.parse(in.readString());
		paymentMethod = PaymentMethod.fromName(in.readString());
		pricingModel = PricingModel.parse(in.readString());
		purchaseType = PurchaseType.parse(in.readString());
		String originalStr = in.readString();
		originalPrice = originalStr == null ? null : new BigDecimal(originalStr);
		int promotionFlag = in.readInt();
		promotion = promotionFlag < 0 ? null : new Promotion(promotionFlag == 1);
	}

	public static Price fromJson(final JSONObject json) throws JSONException {
		Price price = new Price();
		// "amount" and "currency" are the only required keys. A missing key throws JSONException,
		// and a non-numeric amount throws NumberFormatException from the BigDecimal constructor.
		price.setAmount(new BigDecimal(json.getString("amount")));
		price.setCurrency(CurrencyCode.findByName(json.getString("currency")));
		// The other keys are optional. Unknown enum names give null.
		price.paymentMethod = PaymentMethod.fromName(JsonUtils.optNullableString(json, "paymentMethod"));
		price.pricingModel = PricingModel.findByName(JsonUtils.optNullableString(json, "pricingModel"));
		price.purchaseType = PurchaseType.findByName(JsonUtils.optNullableString(json, "purchaseType"));
		String originalStr = JsonUtils.optNullableString(json, "originalPrice");
		price.originalPrice = originalStr == null ? null : new BigDecimal(originalStr);
		JSONObject promotionJson = json.optJSONObject("promotion");
		// A "promotion" object without "active" gives an inactive promotion, since optBoolean
		// defaults to false.
		price.promotion = promotionJson == null ? null : new Promotion(promotionJson.optBoolean("active"));
		return price;
	}

	/**
	 * Writes the keys fromJson reads; null values are left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// toPlainString avoids exponent notation in JSON, so an amount stored as 1.2E+3 with scale
		// -2 is written as "1200".
		json.put("amount", amount == null ? null : amount.toPlainString());
		json.put("currency", currency == null ? null : currency.name());
		json.put("paymentMethod", paymentMethod == null ? null : paymentMethod.name());
		json.put("pricingModel", pricingModel == null ? null : pricingModel.name());
		json.put("purchaseType", purchaseType == null ? null : purchaseType.name());
		json.put("originalPrice", originalPrice == null ? null : originalPrice.toPlainString());
		if (promotion != null) {
			json.put("promotion", new JSONObject().put("active", promotion.isActive()));
		}
		return json;
	}
}
