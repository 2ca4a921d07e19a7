/*
 * Bundles the result of a subscription request: wallet items, a subscription id, the subscription
 * itself and an optional consumer error text. fromJson fills these from JSON and passes its flags
 * down to WalletItem and Subscription parsing. The Parcelable methods move the object between
 * components in one fixed field order.
 */
package com.quaravex.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.wallet.model.Subscription;
import com.quaravex.android.wallet.model.WalletItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo extends ParcelableBase {

	public static final Parcelable.Creator<SubscriptionInfo> CREATOR = new Parcelable.Creator<SubscriptionInfo>() {
		@Override
		public SubscriptionInfo createFromParcel(Parcel in) {
			return new SubscriptionInfo(in);
		}

		@Override
		public SubscriptionInfo[] newArray(int size) {
			return new SubscriptionInfo[size];
		}
	};

	/**
	 * List of wallet items
	 */
	private WalletItem[] walletItems;
	
    /**
     * Subscription id
     */
    private int subscriptionId;

	/**
	 * Subscription object
	 */
	private Subscription subscription;

	/**
	 * Error description for the consumer.
	 */
	private String consumerDescription;
	
	public WalletItem[] getWalletItems() {
		return walletItems;
	}

	public void setWalletItems(WalletItem[] walletItems) {
		this.walletItems = walletItems;
	}

	public void setSubscriptionId(int subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public String getConsumerDescription() {
		return consumerDescription;
	}

	public void setConsumerDescription(String consumerDescription) {
		this.consumerDescription = consumerDescription;
	}

	public SubscriptionInfo() {
	}

	private SubscriptionInfo(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeTypedArray and createTypedArray round-trip a null array as null, so an object
		// parsed without "walletItems" survives parcelling unchanged.
		dest.writeTypedArray(walletItems, flags);
		dest.writeInt(subscriptionId);
		dest.writeParcelable(subscription, flags);
		dest.writeString(consumerDescription);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		walletItems = in.createTypedArray(WalletItem.CREATOR);
		subscriptionId = in.readInt();
		// Uses Subscription's class loader so the nested Parcelable can be rebuilt.
		subscription = in.readParcelable(Subscription.class.getClassLoader());
		consumerDescription = in.readString();
	}

	/**
	 * Every key is optional: an absent "walletItems" or "subscription" leaves that field null, and
	 * a missing "subscriptionId" gives 0. withProduct goes only to WalletItem parsing and
	 * withSubscriptionOptionDetails only to Subscription parsing. withErrorConsumerDescription
	 * decides whether "errorConsumerDescription" is read at all; when it is false the description
	 * stays null even if the key is present.
	 */
	public static SubscriptionInfo fromJson(final JSONObject json, boolean withProduct, boolean withSubscriptionOptionDetails, boolean withErrorConsumerDescription) throws JSONException {
		final SubscriptionInfo subscriptionInfo = new SubscriptionInfo();

		final JSONArray itemsJson = json.optJSONArray("walletItems");
		if (itemsJson != null)
			subscriptionInfo.setWalletItems(WalletItem.fromJsonArray(itemsJson, withProduct));

		subscriptionInfo.setSubscriptionId(json.optInt("subscriptionId"));

		final JSONObject subscriptionJson = json.optJSONObject("subscription");
		if (subscriptionJson != null)
			subscriptionInfo.setSubscription(Subscription.fromJson(subscriptionJson, withSubscriptionOptionDetails));
		
		if (withErrorConsumerDescription)
			subscriptionInfo.setConsumerDescription(JsonUtils.optNullableString(json, "errorConsumerDescription"));

		return subscriptionInfo;
	}
}
