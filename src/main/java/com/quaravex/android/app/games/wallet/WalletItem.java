/*
 * Holds one wallet entry as plain get/set fields and can travel as a Parcelable. Only six fields
 * are written, in a fixed order, and readFromParcel reads them back in that same order. name, url,
 * extra, publisher and deliveryRequested are not parcelled, so an item rebuilt from a parcel has
 * null strings and false there.
 */
package com.quaravex.android.app.games.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.app.games.model.BaseParcelable;

/**
 * An item of the wallet. Only its id, timestamp, local file, package name, state and installed
 * flag are written to a parcel.
 * 
 */
public class WalletItem extends BaseParcelable {
    private long id;
    private long timestamp;
    private String name;
    private String url;
    private String localFileUri;
    private String packageName;
    private String state;
    private boolean installed;
    private String extra;
    /**
     * publisher and deliveryRequested have setters only and are not parcelled.
     */
    private String publisher;
    private boolean deliveryRequested;

    public long getId() {
        return id;
    }
    
    public void setId(long newId) {
        id = newId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalFileUri() {
        return localFileUri;
    }

    public void setLocalFileUri(String localFileUri) {
        this.localFileUri = localFileUri;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setDeliveryRequested(boolean deliveryRequested) {
        this.deliveryRequested = deliveryRequested;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public WalletItem() {

    }

    /**
     * Used only by CREATOR to rebuild an item from a parcel.
     */
    private WalletItem(Parcel source) {
        super();
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly; reordering or adding a field on one
        // side shifts every later read.
        dest.writeLong(id);
        dest.writeLong(timestamp);
        dest.writeString(localFileUri);
        dest.writeString(packageName);
        dest.writeString(state);
        // The boolean is encoded as 1 or 0.
        dest.writeInt(installed ? 1 : 0);
    }

    public void readFromParcel(Parcel source) {
        id = source.readLong();
        timestamp = source.readLong();
        localFileUri = source.readString();
        packageName = source.readString();
        state = source.readString();
        // Any value other than 1 reads as false.
        installed = source.readInt() == 1 ? true : false;
    }

    /**
     * The platform requires a static CREATOR named exactly this to unparcel WalletItem.
     * createFromParcel and newArray delegate to the two helper methods below.
     */
    public static final Parcelable.Creator<WalletItem> CREATOR = new Parcelable.Creator<WalletItem>() {
        @Override
        public WalletItem createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public WalletItem[] newArray(int size) {
            return newWalletItemArray(size);
        }

        public WalletItem fromParcel(Parcel source) {
            return new WalletItem(source);
        }

        public WalletItem[] newWalletItemArray(int size) {
            return new WalletItem[size];
        }
    };
}
