/*
 * Holds one consumer-facing error text. It fills that text from the required
 * "errorConsumerDescription" key of a JSON object and moves it between components as a Parcelable
 * through CREATOR and the private Parcel constructor.
 */
package com.quaravex.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerError extends ParcelableBase {

	public static final Parcelable.Creator<ConsumerError> CREATOR = new Parcelable.Creator<ConsumerError>() {
		@Override
		public ConsumerError createFromParcel(Parcel in) {
			return new ConsumerError(in);
		}

		@Override
		public ConsumerError[] newArray(int size) {
			return new ConsumerError[size];
		}
	};

	private String consumerDescription;

	public String getConsumerDescription() {
		return consumerDescription;
	}

	public void setConsumerDescription(String consumerDescription) {
		this.consumerDescription = consumerDescription;
	}

	public ConsumerError() {
	}

	/**
	 * Only CREATOR calls this; readFromParcel must consume exactly the one string that
	 * writeToParcel writes.
	 */
	private ConsumerError(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(consumerDescription);
	}

	@Override
	public void readFromParcel(Parcel in) {
		consumerDescription = in.readString();
	}

	/**
	 * getString throws JSONException when the key is missing, so this never returns an empty
	 * object; SubscriptionInfo reads the same key as optional instead.
	 */
	public static ConsumerError fromJson(final JSONObject json) throws JSONException {
		final ConsumerError consumerError = new ConsumerError();
		consumerError.setConsumerDescription(json.getString("errorConsumerDescription"));
		return consumerError;
	}
}
