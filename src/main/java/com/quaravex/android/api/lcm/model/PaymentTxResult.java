/*
 * Built only from LCM's JSON or from a parcel; both paths turn the status text into a
 * PaymentTxStatus with valueOf and keep the transaction id as given.
 */
package com.quaravex.android.api.lcm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LCM's answer to a logged external payment: its status and transaction id.
 */
public class PaymentTxResult extends ParcelableBase {

    public static final Parcelable.Creator<PaymentTxResult> CREATOR = new Parcelable.Creator<PaymentTxResult>() {
        @Override
        public PaymentTxResult createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote them: the status name, then the transaction
            // id.
            return new PaymentTxResult(PaymentTxStatus.valueOf(in.readString()), in.readString());
        }

        @Override
        public PaymentTxResult[] newArray(int size) {
            return new PaymentTxResult[size];
        }
    };

    private final PaymentTxStatus status;
    private final String transactionId;

    private PaymentTxResult(PaymentTxStatus status, String transactionId) {
        this.status = status;
        this.transactionId = transactionId;
    }

    public PaymentTxStatus getStatus() {
        return status;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Both keys are required; a status that names no PaymentTxStatus throws.
     */
    public static PaymentTxResult fromJson(JSONObject json) throws JSONException {
        // Example: {"status":"CAPTURED","transactionId":"t1"} gives status CAPTURED and id "t1".
        return new PaymentTxResult(PaymentTxStatus.valueOf(json.getString("status")), json.getString("transactionId"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // status must be non-null; its constant name is what createFromParcel passes to valueOf.
        dest.writeString(status.name());
        dest.writeString(transactionId);
    }
}
