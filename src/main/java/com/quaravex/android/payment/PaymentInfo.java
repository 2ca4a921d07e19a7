/*
 * Carries an array of PaymentOption, an unlimited-repurchase flag and a legal text, parsed from
 * JSON by fromJson and sent between Android components as a Parcelable. PaymentOption parses and
 * parcels each option, and readFromParcel rebuilds the array through PaymentOption's CREATOR.
 * writeToParcel and readFromParcel must keep the order array, flag, text.
 */
package com.quaravex.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo extends ParcelableBase {

  private PaymentOption[] paymentOptions;
  private boolean unlimitedRepurchase;
  private String legalText;

  public PaymentOption[] getPaymentOptions() {
    return paymentOptions;
  }

  public void setPaymentOptions(PaymentOption[] paymentOptions) {
    this.paymentOptions = paymentOptions;
  }

  public boolean isUnlimitedRepurchase() {
    return unlimitedRepurchase;
  }

  public void setUnlimitedRepurchase(boolean unlimitedRepurchase) {
    this.unlimitedRepurchase = unlimitedRepurchase;
  }

  public String getLegalText() {
    return legalText;
  }

  public void setLegalText(String legalText) {
    this.legalText = legalText;
  }

  public static final Parcelable.Creator<PaymentInfo> CREATOR = new Parcelable.Creator<PaymentInfo>() {
    public PaymentInfo createFromParcel(Parcel in) {
      return new PaymentInfo(in);
    }

    public PaymentInfo[] newArray(int size) {
      return new PaymentInfo[size];
    }

  };

  public PaymentInfo() {
    super();
  }

  private PaymentInfo(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeTypedArray also records a null array, which createTypedArray reads back as null rather
    // than as an empty array.
    dest.writeTypedArray(paymentOptions, flags);
    dest.writeInt(unlimitedRepurchase == true ? 1 : 0);
    dest.writeString(legalText);
  }

  @Override
  public void readFromParcel(Parcel in) {
    paymentOptions = in.createTypedArray(PaymentOption.CREATOR);
    // Only 1 reads back as true, matching the 1 or 0 written by writeToParcel.
    unlimitedRepurchase = in.readInt() == 1;
    legalText = in.readString();
  }

  public static PaymentInfo fromJson(JSONObject body, boolean full) throws JSONException {
    PaymentInfo paymentInfo = new PaymentInfo();
    // getJSONArray and getBoolean throw JSONException when paymentOptions or isUnlimitedRepurchase
    // is missing or has the wrong type. The JSON key has an "is" prefix that the field lacks. The
    // full flag is passed on unchanged to PaymentOption.fromJsonArray.
    paymentInfo.setPaymentOptions(PaymentOption.fromJsonArray(body.getJSONArray("paymentOptions"), full));
    paymentInfo.setUnlimitedRepurchase(body.getBoolean("isUnlimitedRepurchase"));
    paymentInfo.setLegalText(JsonUtils.optNullableString(body, "legalText"));
    return paymentInfo;
  }

}
