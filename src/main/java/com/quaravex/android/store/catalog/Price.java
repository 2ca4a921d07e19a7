package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;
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

	public Price() {
	}
	
	private Price(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The amount is written as its decimal string so the BigDecimal keeps its exact value and
		// scale, and a null amount or currency is written as a null string. readFromParcel must
		// read the two strings in this same order.
		dest.writeString(amount == null ? null : amount.toString());
		dest.writeString(currency == null ? null : currency.name());
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		String amountStr = in.readString();
		// A null string means the amount was null when written.
		amount = amountStr == null ? null : new BigDecimal(amountStr);
		currency = CurrencyCode.parse(in.readString());
	}

	public static Price fromJson(final JSONObject json) throws JSONException {
		Price price = new Price();
		// Both "amount" and "currency" are required, and getString throws JSONException if either
		// is missing. Amount text that is not a valid decimal makes the BigDecimal constructor
		// throw NumberFormatException.
		price.setAmount(new BigDecimal(json.getString("amount")));
		price.setCurrency(CurrencyCode.findByName(json.getString("currency")));
		return price;
	}
}
