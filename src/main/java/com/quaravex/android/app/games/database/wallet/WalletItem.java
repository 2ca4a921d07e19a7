package com.quaravex.android.app.games.database.wallet;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.quaravex.android.app.games.model.BaseParcelable;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.wallet.model.WalletItemType;

/**
 * WalletItem as seen by the database. This type contains all data available about a wallet item.
 */
public class WalletItem extends BaseParcelable implements BaseColumns {

    public static final Parcelable.Creator<WalletItem> CREATOR = new Creator<WalletItem>() {

        @Override
        public WalletItem[] newArray(int size) {
            return new WalletItem[size];
        }

        @Override
        public WalletItem createFromParcel(Parcel source) {
            return new WalletItem(source);
        }

    };

    /**
     * Fresh installs get this schema directly, while upgraded databases reach it through the
     * migrations, so both must end with the same columns. installKind, localFileUri, remoteFileUri
     * and downloadStartDate have no field in this class.
     */
    public static String createTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS Wallet (");
        builder.append("_id INTEGER PRIMARY KEY,");
        builder.append("walletItemType TEXT,");
        builder.append("articleId INTEGER NOT NULL,");
        builder.append("name TEXT NOT NULL,");
        builder.append("publisher TEXT,");
        builder.append("thumbnailUrl TEXT NOT NULL,");
        // With ON CONFLICT IGNORE, a row whose purchaseDate is null is silently skipped instead of
        // making the statement fail.
        builder.append("purchaseDate INTEGER NOT NULL ON CONFLICT IGNORE,");
        builder.append("purchaseBusinessModel TEXT,");
        builder.append("purchaseBusinessModelCategory TEXT,");
        // Rows written without remainingLicenses get 0.
        builder.append("remainingLicenses INTEGER DEFAULT 0,");
        builder.append("isAvailable INTEGER NOT NULL,");
        builder.append("isAvailableForDevice INTEGER NOT NULL,");
        builder.append("packageName TEXT,");
        builder.append("isOnlineDelivery INTEGER,");
        builder.append("state TEXT NOT NULL,");
        builder.append("installKind TEXT,");
        builder.append("localFileUri TEXT,");
        builder.append("remoteFileUri TEXT,");
        // Rows written without a download start get 0.
        builder.append("downloadStartDate INTEGER NOT NULL DEFAULT 0");
        builder.append(")");
        return builder.toString();
    }

    /**
     * Database row ID.
     */
    private long rowId;
    /**
     * Type of wallet item.
     */
    private WalletItemType walletItemType;
    /**
     * Article id.
     */
    private long articleId;

    /**
     * Name of this wallet item.
     */
    private String name;

    /**
     * Publisher of this wallet item.
     */
    private String publisher;

    /**
     * Url of the thumbnail.
     */
    private String thumbnailUrl;

    /**
     * The purchase business model
     */
    private String purchaseBusinessModel;

    /**
     * The business model category
     */
    private PricingModel purchaseBusinessModelCategory;

    /**
     * State of this item.
     */
    private ItemState state;

    /**
     * Package name of this wallet item.
     */
    private String packageName;

    /**
     * Remaining licences for this item.
     */
    private int remainingLicenses;

    /**
     * The purchase date.
     */
    private long purchaseDate;

    /**
     * Defines whether this item is available.
     */
    private boolean available;

    /**
     * The constructor leaves this at 0. Only setAvailableForDevice and readFromParcel assign it.
     */
    private int availableForDevice;

    /**
     * Whether this item uses online delivery.
     */
    private Boolean onlineDelivery;

    /**
     * Returns the row ID of this item in the database.
     * 
     * @return the row ID of this item in the database
     */
    public long getRowId() {
        return rowId;
    }

    /**
     * Returns the type of wallet item
     */
    public WalletItemType getWalletItemType() {
        return walletItemType;
    }

    /**
     * Returns the article id of this wallet item.
     */
    public long getArticleId() {
        return articleId;
    }

    public String getName() {
        return name;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * Returns the thumbnail url of this wallet item.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPurchaseBusinessModel() {
        return purchaseBusinessModel;
    }

    /**
     * The business model category
     */
    public PricingModel getPurchaseBusinessModelCategory() {
        return purchaseBusinessModelCategory;
    }

    /**
     * Returns the state of this wallet item.
     */
    public ItemState getState() {
        return state;
    }

    /**
     * Returns the package name of this wallet item.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the remaining licenses of this wallet item.
     */
    public int getRemainingLicenses() {
        return remainingLicenses;
    }

    /**
     * @return the purchase date
     */
    public long getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * Returns whether this item is available.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns whether this item is available for this device.
     */
    public int getAvailableForDevice() {
        return availableForDevice;
    }

    public Boolean getOnlineDelivery() {
        return onlineDelivery;
    }

    /**
     * Used by CREATOR. All fields come from the parcel in writeToParcel order.
     */
    private WalletItem(Parcel source) {
        readFromParcel(source);
    }

    public WalletItem(long rowId, WalletItemType walletItemType, long articleId, String name,
            String publisher, String thumbnailUrl, String purchaseBusinessModel,
            PricingModel purchaseBusinessModelCategory, ItemState state, String packageName,
            int remainingLicenses, long purchaseDate, boolean available, Boolean onlineDelivery) {
        this.rowId = rowId;
        this.walletItemType = walletItemType;
        this.articleId = articleId;
        this.name = name;
        this.publisher = publisher;
        this.thumbnailUrl = thumbnailUrl;
        this.purchaseBusinessModel = purchaseBusinessModel;
        this.purchaseBusinessModelCategory = purchaseBusinessModelCategory;
        this.state = state;
        this.packageName = packageName;
        this.remainingLicenses = remainingLicenses;
        this.purchaseDate = purchaseDate;
        this.available = available;
        this.onlineDelivery = onlineDelivery;
    }

    /**
     * The remote item id becomes rowId. packageName stays null when the remote item has no binary
     * details.
     */
    public static WalletItem fromRemoteItem(com.quaravex.android.wallet.model.WalletItem remoteItem,
            ItemState state) {
        String packageName = null;
        if (remoteItem.getBinaryDetails() != null) {
            packageName = remoteItem.getBinaryDetails().getPackageName();
        }

        return new WalletItem(remoteItem.getItemId(),
                remoteItem.getItemType(),
                remoteItem.getArticleId(),
                remoteItem.getArticleTitle(),
                remoteItem.getPublisher(),
                remoteItem.getThumbnailUrl(),
                remoteItem.getPurchaseBusinessModel(),
                remoteItem.getBusinessModelCategory(),
                state,
                packageName,
                remoteItem.getRemainingLicenses(),
                remoteItem.getPurchaseDate(),
                remoteItem.isAvailableForDevice(),
                remoteItem.isOnlineDelivery());
    }

    /**
     * The read order must mirror writeToParcel exactly, so a field added to one must be added to
     * the other at the same position. walletItemType and state are read back with valueOf, so both
     * must have been written as non-null names.
     */
    public void readFromParcel(Parcel source) {
        this.rowId = source.readLong();
        this.walletItemType = WalletItemType.valueOf(source.readString());
        this.articleId = source.readLong();
        this.name = source.readString();
        this.publisher = source.readString();
        this.thumbnailUrl = source.readString();
        this.purchaseBusinessModel = source.readString();
        // the category is written as null when it is not set
        String category = source.readString();
        this.purchaseBusinessModelCategory = category == null ? null : PricingModel.valueOf(category);
        this.state = ItemState.valueOf(source.readString());
        this.packageName = source.readString();
        this.remainingLicenses = source.readInt();
        this.purchaseDate = source.readLong();
        // Booleans travel as int, with 1 for true and anything else read as false.
        this.available = source.readInt() == 1;
        this.availableForDevice = source.readInt();
        this.onlineDelivery = source.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(walletItemType.name());
        dest.writeLong(articleId);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(thumbnailUrl);
        dest.writeString(purchaseBusinessModel);
        // A missing category is written as null so readFromParcel can restore null rather than
        // calling valueOf.
        dest.writeString(purchaseBusinessModelCategory == null ? null : purchaseBusinessModelCategory
                .name());
        dest.writeString(state.name());
        dest.writeString(packageName);
        dest.writeInt(remainingLicenses);
        dest.writeLong(purchaseDate);
        dest.writeInt(available ? 1 : 0);
        dest.writeInt(availableForDevice);
        dest.writeInt(onlineDelivery ? 1 : 0);
    }

    /**
     * Sets the state of the item.
     * 
     * @param state
     *            the new state
     * @return true if the state is modified; returns false if the state was already set to state
     */
    public boolean setState(ItemState state) {
        // Enum constants are compared by identity. The return value reports whether the state
        // actually changed.
        boolean isModified = false;
        if (this.state != state) {
            this.state = state;
            isModified = true;
        }
        return isModified;
    }

    /**
     * Sets the package name of the item.
     * 
     * @param packageName
     *            the new package name
     * @return true if the package name is modified; returns false if the package name was already
     *         set to this value
     */
    public boolean setPackageName(String packageName) {
        boolean isModified = false;
        // Null-safe comparison, so two nulls count as equal and return false.
        if (!AppUtils.equalsNullSafe(this.packageName, packageName)) {
            this.packageName = packageName;
            isModified = true;
        }
        return isModified;
    }

    /**
     * Sets remaining licenses of the item.
     * 
     * @param remainingLicenses
     *            the new remaining licenses
     * @return true if the remaining licenses is modified; returns false if the remaining licenses
     *         was already set to this value
     */
    public boolean setRemainingLicenses(int remainingLicenses) {
        boolean isModified = false;
        if (this.remainingLicenses != remainingLicenses) {
            this.remainingLicenses = remainingLicenses;
            isModified = true;
        }
        return isModified;
    }

    /**
     * Sets the purchase business model of the item
     * 
     * @param purchaseBusinessModel
     *            the new purchase business model
     * @return true if the purchase business model is modified; returns false if the purchase
     *         business model was already set to this value
     */
    public boolean setPurchaseBusinessModel(String purchaseBusinessModel) {
        boolean isModified = false;
        if (!AppUtils.equalsNullSafe(this.purchaseBusinessModel, purchaseBusinessModel)) {
            this.purchaseBusinessModel = purchaseBusinessModel;
            isModified = true;
        }
        return isModified;
    }

    /**
     * Sets the business model category of the item
     * 
     * @param purchaseBusinessModelCategory
     *            the new purchase business model category
     * @return true if the purchase business model category is modified; returns false if the purchase
     *         business model category was already set to this value
     */
    public boolean setPurchaseBusinessModelCategory(PricingModel purchaseBusinessModelCategory) {
        boolean isModified = false;
        // Enum constants are compared by identity, and null versus null counts as unchanged.
        if (this.purchaseBusinessModelCategory != purchaseBusinessModelCategory) {
            this.purchaseBusinessModelCategory = purchaseBusinessModelCategory;
            isModified = true;
        }
        return isModified;
    }

    /**
     * Sets the availability of the item
     * 
     * @param availableForDevice
     *            the new availability of the item
     * @return true if the availability of the item is modified; returns false if the availability of
     *         the item was already set to this value
     */
    public boolean setAvailableForDevice(int availableForDevice) {
        boolean isModified = false;
        if (this.availableForDevice != availableForDevice) {
            this.availableForDevice = availableForDevice;
            isModified = true;
        }
        return isModified;
    }

    /**
     * Builds a Wallet row from a remote item, with _id set to the remote item id. Booleans are
     * stored as 1/0 in the INTEGER columns, and state is stored by its constant name.
     */
    public static ContentValues toContentValues(
            com.quaravex.android.wallet.model.WalletItem remoteItem, ItemState state) {
        ContentValues values = new ContentValues();
        values.put(WalletItem._ID, remoteItem.getItemId());
        values.put("walletItemType", remoteItem.getItemType().name());
        values.put("articleId", remoteItem.getArticleId());
        values.put("name", remoteItem.getArticleTitle());
        values.put("publisher", remoteItem.getPublisher());
        values.put("thumbnailUrl", remoteItem.getThumbnailUrl());
        values.put("purchaseDate", remoteItem.getPurchaseDate());
        values.put("purchaseBusinessModel", remoteItem.getPurchaseBusinessModel());
        // Left out when null. An insert then leaves the column NULL, while an update keeps the
        // stored value.
        if (remoteItem.getBusinessModelCategory() != null) {
            values.put("purchaseBusinessModelCategory", remoteItem.getBusinessModelCategory().toString());
        }
        values.put("remainingLicenses", remoteItem.getRemainingLicenses());
        values.put("isAvailable", remoteItem.isAvailable() ? 1 : 0);
        values.put("isAvailableForDevice", remoteItem.isAvailableForDevice() ? 1 : 0);
        // Also left out without binary details, so an update keeps any stored packageName.
        if (remoteItem.hasBinaryDetails()) {
            values.put("packageName", remoteItem.getBinaryDetails().getPackageName());
        }
        values.put("isOnlineDelivery", remoteItem.isOnlineDelivery());
        values.put("state", state.toString());
        return values;
    }

}
