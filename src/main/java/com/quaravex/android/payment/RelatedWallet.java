/*
 * Wraps an array of WalletItem parsed from the relatedWalletItems array of a JSON object and
 * passed between Android components as a Parcelable. The items are written and rebuilt through
 * WalletItem's own parcelling and CREATOR.
 */
package com.quaravex.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.wallet.model.WalletItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Related wallet model.
 */
public class RelatedWallet extends ParcelableBase {

  private WalletItem[] items;

  public WalletItem[] getItems() {
    return this.items;
  }

  public void setItems(WalletItem[] items) {
    this.items = items;
  }

  public static final Parcelable.Creator<RelatedWallet> CREATOR = new Parcelable.Creator<RelatedWallet>() {
    public RelatedWallet createFromParcel(Parcel in) {
      return new RelatedWallet(in);
    }

    public RelatedWallet[] newArray(int size) {
      return new RelatedWallet[size];
    }

  };

  public RelatedWallet() {
    super();
  }

  private RelatedWallet(Parcel in) {
    readFromParcel(in);
  }

  public void readFromParcel(Parcel in) {
    // createTypedArray restores each element through WalletItem.CREATOR and returns null when a
    // null array was written.
    items = in.createTypedArray(WalletItem.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedArray(items, flags);
  }

  /**
   * Construct related wallet from JSON body.
   * 
   * @param body JSON body
   * @param full <code>true</code> for full details
   * @return related wallet
   * @throws JSONException JSON parsing error
   */
  public static RelatedWallet fromJson(JSONObject body, boolean full) throws JSONException {
    RelatedWallet relatedWallet = new RelatedWallet();
    // getJSONArray throws JSONException when relatedWalletItems is absent or not an array. The
    // full flag goes on unchanged to WalletItem.fromJsonArray.
    relatedWallet.setItems(WalletItem.fromJsonArray(body.getJSONArray("relatedWalletItems"), full));

    return relatedWallet;
  }

}
