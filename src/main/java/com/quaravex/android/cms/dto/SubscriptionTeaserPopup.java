/*
 * Holds a subscription teaser popup built from a JSON object: an identification key, HTML content
 * text, an activation flag, a reset date kept as the raw string, and the selected payment option.
 * fromJson parses the nested payment option before reading the popup's own keys. The object moves
 * between Android components as a Parcelable whose read and write methods share one field order.
 */
package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.payment.PaymentOption;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTeaserPopup extends ParcelableBase {

//region Properties

    private String identificationKey;
    private String subscriptionTeaserPopupContent;
    private boolean activated;
    private String resetDate;
    private PaymentOption selectedPaymentOption;

    public String getIdentificationKey() {
        return identificationKey;
    }
    public void setIdentificationKey(String identificationKey) {
        this.identificationKey = identificationKey;
    }

    public String getSubscriptionTeaserPopupContent() {
        return subscriptionTeaserPopupContent;
    }
    public void setSubscriptionTeaserPopupContent(String subscriptionTeaserPopupContent) {
        this.subscriptionTeaserPopupContent = subscriptionTeaserPopupContent;
    }

    public boolean getActivated() {
        return activated;
    }
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public String getResetDate() {
        return resetDate;
    }
    public void setResetDate(String resetDate) {
        this.resetDate = resetDate;
    }

    public PaymentOption getSelectedPaymentOption() {
        return selectedPaymentOption;
    }
    public void setSelectedPaymentOption(PaymentOption selectedPaymentOption) {
        this.selectedPaymentOption = selectedPaymentOption;
    }

//endregion Properties

//region Other methods

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SubscriptionTeaserPopupDTO(");
        sb.append("mIdentificationKey=").append(getIdentificationKey());
        sb.append(", mSubscriptionTeaserPopupContent=").append(getSubscriptionTeaserPopupContent());
        sb.append(", mIsActivated=").append(getActivated());
        sb.append(", mResetDate=").append(getResetDate());
        sb.append(", mSelectedPaymentOption=").append(getSelectedPaymentOption());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Every key is required, so a missing one throws JSONException; the restriction flag is only
     * passed to PaymentOption.fromJson.
     */
    public static SubscriptionTeaserPopup fromJson(JSONObject json, boolean _restrictToMapiSpecifications) throws JSONException {
        // The payment option is parsed first, so a missing or malformed "paymentOption" fails
        // before any popup object is created.
        JSONObject paymentOptionJson = json.getJSONObject("paymentOption");
        PaymentOption selectedPaymentOption = PaymentOption.fromJson(paymentOptionJson, _restrictToMapiSpecifications);
        SubscriptionTeaserPopup popup = new SubscriptionTeaserPopup();
        popup.setIdentificationKey(json.getString("identificationKey"));
        // The content text comes from the key "preHtmlText", not from a key named after the field.
        popup.setSubscriptionTeaserPopupContent(json.getString("preHtmlText"));
        popup.setActivated(json.getBoolean("activated"));
        // The reset date is kept as the raw JSON string; no date parsing happens here.
        popup.setResetDate(json.getString("resetDate"));
        popup.setSelectedPaymentOption(selectedPaymentOption);
        return popup;
    }

    /**
     * Android locates this field by the name CREATOR to rebuild popups from a Parcel.
     */
    public final static Parcelable.Creator<SubscriptionTeaserPopup> CREATOR = new Parcelable.Creator<SubscriptionTeaserPopup>() {
        @Override
        public SubscriptionTeaserPopup[] newArray(int _size) {
            return new SubscriptionTeaserPopup[_size];
        }

        @Override
        public SubscriptionTeaserPopup createFromParcel(Parcel _source) {
            return new SubscriptionTeaserPopup(_source);
        }
    };

    public SubscriptionTeaserPopup() {
    }

    private SubscriptionTeaserPopup(Parcel _source) {
        readFromParcel(_source);
    }

    public void readFromParcel(Parcel _source) {
        identificationKey = _source.readString();
        subscriptionTeaserPopupContent = _source.readString();
        // Only exactly 1 reads back as true, matching the 1 or 0 written by writeToParcel.
        activated = (_source.readInt() == 1);
        resetDate = _source.readString();
        // PaymentOption's class loader resolves the class name that writeParcelable stored, and a
        // null option round-trips as null.
        selectedPaymentOption = _source.readParcelable(PaymentOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel _dest, int flags) {
        // Field order must match readFromParcel, since Parcel stores values without names.
        _dest.writeString(identificationKey);
        _dest.writeString(subscriptionTeaserPopupContent);
        _dest.writeInt(activated ? 1 : 0);
        _dest.writeString(resetDate);
        _dest.writeParcelable(selectedPaymentOption, flags);
    }

//endregion Other methods

}
