/*
 * Models one item in a user's wallet and converts it from server JSON and to and from a Parcel.
 * fromJson first checks the item type and the optional pricing category, returning null when
 * either is unknown so that callers such as ItemPage.fromJson and fromJsonArray can drop the item.
 * Missing required keys throw JSONException instead. writeToParcel and readFromParcel share one
 * field order. The remaining methods derive flags from the price, the business model string and
 * the binary details.
 */
package com.quaravex.android.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.store.catalog.PurchaseType;
import com.quaravex.android.store.api.model.billing.BinaryDetails;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletItem extends ParcelableBase {

    /* member */

    private long itemId;
    private WalletItemType itemType;

    private long articleId;
    private String articleTitle;
    private String publisher;
    private String thumbnailUrl;

    private long purchaseDate;
    private String purchaseBusinessModel;
    /**
     * Parsed from purchaseBusinessModelCategory; null when that key yields no value.
     */
    private PricingModel businessModelCategory;

    private int remainingLicenses;
    private long releaseDate;
    private boolean available;
    private boolean availableForDevice;
    /**
     * Null when the JSON has no price object.
     */
    protected Price price;
    /**
     * Null when the JSON has no binaryDetails object; hasBinaryDetails also requires a non-empty
     * URL.
     */
    private BinaryDetails binaryDetails;
    private boolean onlineDelivery;


    /*
     * Getter & Setter
     */

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long walletItemId) {
        this.itemId = walletItemId;
    }

    public WalletItemType getItemType() {
        return itemType;
    }

    public void setItemType(WalletItemType itemType) {
        this.itemType = itemType;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getPurchaseBusinessModel() {
        return purchaseBusinessModel;
    }

    public void setPurchaseBusinessModel(String purchaseBusinessModel) {
        this.purchaseBusinessModel = purchaseBusinessModel;
    }

    public PricingModel getBusinessModelCategory() {
        return businessModelCategory;
    }

    public void setBusinessModelCategory(PricingModel businessModelCategory) {
        this.businessModelCategory = businessModelCategory;
    }

    public int getRemainingLicenses() {
        return remainingLicenses;
    }

    public void setRemainingLicenses(int remainingLicenses) {
        this.remainingLicenses = remainingLicenses;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailableForDevice() {
        return availableForDevice;
    }

    public void setAvailableForDevice(boolean availableForDevice) {
        this.availableForDevice = availableForDevice;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public BinaryDetails getBinaryDetails() {
        return binaryDetails;
    }

    public void setBinaryDetails(BinaryDetails binaryDetails) {
        this.binaryDetails = binaryDetails;
    }

    public boolean isOnlineDelivery() {
        return onlineDelivery;
    }

    public void setOnlineDelivery(boolean onlineDelivery) {
        this.onlineDelivery = onlineDelivery;
    }


    /*
     * Constructor
     */

    public WalletItem() {
        super();
    }


    /*
     * Parcelable
     */

    public static final Parcelable.Creator<WalletItem> CREATOR = new Parcelable.Creator<WalletItem>() {
        public WalletItem createFromParcel(Parcel in) {
            return new WalletItem(in);
        }

        public WalletItem[] newArray(int size) {
            return new WalletItem[size];
        }
    };

    /**
     * Create object from parcel
     */
    private WalletItem(Parcel in) {
        // Fills the fields through readFromParcel, in the order writeToParcel wrote them.
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {

        itemId = in.readLong();
        // valueOf needs a name that matches a constant, so itemType must be set before
        // writeToParcel, which writes its name without a null check.
        itemType = WalletItemType.valueOf(in.readString());
        articleId = in.readLong();
        articleTitle = in.readString();
        publisher = in.readString();
        thumbnailUrl = in.readString();
        purchaseDate = in.readLong();
        purchaseBusinessModel = in.readString();
        // The category travels as its name or as null, mirroring the null check in writeToParcel.
        businessModelCategory = PricingModel.parse(in.readString());
        remainingLicenses = in.readInt();
        releaseDate = in.readLong();
        // Booleans are stored as single bytes and read as true when non-zero.
        available = in.readByte() != 0;
        availableForDevice = in.readByte() != 0;
        // Both nested parcelables use their own class's loader, and a null written by
        // writeParcelable reads back as null.
        price = (Price) in.readParcelable(Price.class.getClassLoader());
        binaryDetails = (BinaryDetails) in.readParcelable(BinaryDetails.class.getClassLoader());
        onlineDelivery = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(itemId);
        dest.writeString(itemType.name());
        dest.writeLong(articleId);
        dest.writeString(articleTitle);
        dest.writeString(publisher);
        dest.writeString(thumbnailUrl);
        dest.writeLong(purchaseDate);
        dest.writeString(purchaseBusinessModel);
        dest.writeString(businessModelCategory == null ? null : businessModelCategory.name());
        dest.writeInt(remainingLicenses);
        dest.writeLong(releaseDate);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeByte((byte) (availableForDevice ? 1 : 0));
        dest.writeParcelable(price, flags);
        dest.writeParcelable(binaryDetails, flags);
        dest.writeByte((byte) (onlineDelivery ? 1 : 0));
    }


    /*
     * JSON
     */

    public static WalletItem fromJson(JSONObject root, boolean properFlowExpected) throws JSONException {

        // walletItemType is required: getString throws JSONException when it is missing, while an
        // unknown value only skips the item.
        String walletItemTypeJson = root.getString("walletItemType");
        WalletItemType itemType = WalletItemType.find(walletItemTypeJson);

        if (itemType == null) {
            Logger.debug("Skipped WalletItemDTO because of unknown WalletItemType %1$s", new Object[]{walletItemTypeJson});
            return null;
        }

        // Both checks run before any other field is read, so a skipped item never reaches the
        // missing-key exceptions of the later required fields.
        String purchaseBusinessModelCategoryJson = JsonUtils.optNullableString(root, "purchaseBusinessModelCategory");
        PricingModel purchaseBusinessModelCategory = null;
        if (purchaseBusinessModelCategoryJson != null) {
            // A category that is present but unknown to PricingModel.findByName skips the whole
            // item; when optNullableString yields null, the category stays null and the item is
            // kept.
            purchaseBusinessModelCategory = PricingModel.findByName(purchaseBusinessModelCategoryJson);

            if (purchaseBusinessModelCategory == null) {
                Logger.debug("Skipped WalletItemDTO because of unknown BusinessModelCategory %1$s", new Object[]{purchaseBusinessModelCategoryJson});
                return null;
            }
        }

        WalletItem result = new WalletItem();

        // id, articleId, articleTitle, purchaseDate, remainingLicenses, isAvailableForDevice and
        // isOnlineDelivery are required and throw JSONException when missing; publisher and
        // thumbnailURL default to empty strings, and releaseDate defaults to 0.
        result.setItemId(root.getLong("id"));
        result.setItemType(itemType);
        result.setArticleId(root.getLong("articleId"));
        result.setArticleTitle(root.getString("articleTitle"));
        result.setPublisher(root.optString("publisher"));
        result.setThumbnailUrl(root.optString("thumbnailURL"));
        result.setPurchaseDate(root.getLong("purchaseDate"));
        result.setPurchaseBusinessModel(JsonUtils.optNullableString(root, "purchaseBusinessModel"));
        result.setBusinessModelCategory(purchaseBusinessModelCategory);
        result.setRemainingLicenses(root.getInt("remainingLicenses"));
        result.setReleaseDate(root.optLong("releaseDate"));
        // With properFlowExpected true, isAvailable is required as well.
        if (properFlowExpected) {
            result.setAvailable(root.getBoolean("isAvailable"));
        } else {
            // isAvailable is optional here and defaults to true
            result.setAvailable(root.optBoolean("isAvailable", true));
        }
        result.setAvailableForDevice(root.getBoolean("isAvailableForDevice"));

        JSONObject priceJson = root.optJSONObject("price");
        if (priceJson != null) {
            result.setPrice(Price.fromJson(priceJson));
        }

        JSONObject binaryDetailsJson = root.optJSONObject("binaryDetails");
        if (binaryDetailsJson != null) {
            result.setBinaryDetails(BinaryDetails.fromJson(binaryDetailsJson));
        }

        result.setOnlineDelivery(root.getBoolean("isOnlineDelivery"));

        return result;
    }

    public static WalletItem[] fromJsonArray(JSONArray rootArray, boolean properFlowExpected) throws JSONException {
        List<WalletItem> itemList = new ArrayList<WalletItem>();

        for (int i = 0; i < rootArray.length(); i++) {
            JSONObject itemJson = rootArray.optJSONObject(i);

            if (itemJson == null) {
            	// is this semantically correct?
                itemList.add(null);
            } else {
                // Items that fromJson rejects are left out, so the result can be shorter than the
                // input array.
                WalletItem walletItem = fromJson(itemJson, properFlowExpected);
                if (walletItem != null) {
                    itemList.add(walletItem);
                }
            }
        }
        return itemList.toArray(new WalletItem[itemList.size()]);
    }


    public boolean hasBinaryDetails() {
        // False when there are no binary details or their URL is null or empty.
        return (binaryDetails != null && !TextUtils.isEmpty(binaryDetails.getUrl()));
    }


    /**
     * True when the price carries a purchase type or the business model string is non-empty. For
     * example, a null price with a non-empty purchaseBusinessModel is still purchasable, while a
     * null price with an empty string is not.
     */
    public boolean isPurchasable() {
        return ((price != null && price.getPurchaseType() != null)
                || !TextUtils.isEmpty(purchaseBusinessModel));
    }

    /**
     * Compares each filter category with the PurchaseType looked up from purchaseBusinessModel and
     * with the price's purchase type, stopping at the first match; an empty filter array returns
     * false.
     */
    public boolean matchesAnyCategory(PurchaseType[] filterCategories) {

        boolean matchesCategory = false;

        for (PurchaseType category : filterCategories) {

            // The price branch is checked only when a price exists, so an item without a price can
            // match only through purchaseBusinessModel.
            if (category.equals(PurchaseType.findByName(getPurchaseBusinessModel())) ||
                    (getPrice() != null && category.equals(getPrice().getPurchaseType()))) {
                matchesCategory = true;
                break;
            }
        }

        return matchesCategory;
    }
}
