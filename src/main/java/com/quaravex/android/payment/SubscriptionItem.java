/*
 * Pairs a subscription id with a Subscription object that may be absent, parsed from JSON by
 * fromJson and passed between Android components as a Parcelable. The nested Subscription is
 * written with writeParcelable after the int id, and the read side must follow the same order.
 */
package com.quaravex.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.wallet.model.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable subscription item model.
 */
public class SubscriptionItem extends ParcelableBase {

  private int subscriptionId;
  /**
   * Stays null when the JSON has no subscription object. writeParcelable and readParcelable carry
   * that null through the parcel.
   */
  private Subscription subscription;

  public void setSubscriptionId(int subscriptionId) {
    this.subscriptionId = subscriptionId;
  }

  public void setSubscription(Subscription subscription) {
    this.subscription = subscription;
  }

  public static final Parcelable.Creator<SubscriptionItem> CREATOR = new Parcelable.Creator<SubscriptionItem>() {
    public SubscriptionItem createFromParcel(Parcel in) {
      return new SubscriptionItem(in);
    }

    public SubscriptionItem[] newArray(int size) {
      return new SubscriptionItem[size];
    }

  };

  public SubscriptionItem() {
    super();
  }

  private SubscriptionItem(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(subscriptionId);
    dest.writeParcelable(subscription, flags);
  }

  @Override
  public void readFromParcel(Parcel in) {
    subscriptionId = in.readInt();
    // The class loader of Subscription lets readParcelable resolve the class name stored by
    // writeParcelable.
    subscription = in.readParcelable(Subscription.class.getClassLoader());
  }

  /**
   * Construct subscription item from JSON body.
   * 
   * @param body JSON body
   * @param full <code>true</code> for full details
   * @return subscription item
   * @throws JSONException JSON parsing error
   */
  public static SubscriptionItem fromJson(JSONObject body, boolean full) throws JSONException {
    SubscriptionItem item = new SubscriptionItem();
    item.setSubscriptionId(body.getInt("subscriptionId"));
    // optJSONObject yields null both when the key is missing and when its value is not an object.
    // In either case the field stays unset instead of failing, while a missing subscriptionId
    // throws.
    JSONObject subscription = body.optJSONObject("subscription");
    if (subscription != null) {
      item.setSubscription(Subscription.fromJson(subscription, full));
    }
    return item;
  }

}
