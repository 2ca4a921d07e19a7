/*
 * Holds a user's subscription status: feature flags, remaining credits, single category mode data
 * and the list of Subscription objects. fromJson builds it from a server response, with three
 * flags choosing which keys are required and how each nested subscription's purchase flow is read,
 * and toJson writes the same keys back. The Parcel methods write and read the fields in one fixed
 * order, with the subscriptions array last.
 */
package com.quaravex.android.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStatus extends ParcelableBase {

    /**
     * Stays null when the JSON has no subscriptions array, rather than becoming an empty array.
     */
    private Subscription[] subscriptions;
    private boolean shareEnabled;
    private boolean tutorialEnabled;
    private int remainingCredits;
    private boolean hasGamesClubSubscription;
    private boolean hasSingleCategoryModeSubscription;
    /**
     * 0 when the JSON has no singleCategoryModeCategoryId key.
     */
    private long singleCategoryModeCategoryId;


    /*
     * Constructor
     */

    public SubscriptionStatus() {
        super();
    }


    /*
     * Getter & Setter
     */

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    public boolean isTutorialEnabled() {
        return tutorialEnabled;
    }

    public void setTutorialEnabled(boolean tutorialEnabled) {
        this.tutorialEnabled = tutorialEnabled;
    }

    public int getRemainingCredits() {
        return remainingCredits;
    }

    public void setRemainingCredits(int remainingCredits) {
        this.remainingCredits = remainingCredits;
    }

    public boolean hasGamesClubSubscriptionEnabled() {
        return hasGamesClubSubscription;
    }

    public void setGamesClubSubscription(boolean hasGamesClubSubscription) {
        this.hasGamesClubSubscription = hasGamesClubSubscription;
    }

    public boolean hasSingleCategoryModeSubscriptionEnabled() {
        return hasSingleCategoryModeSubscription;
    }

    public void setSingleCategoryModeSubscription(boolean hasSingleCategoryModeSubscription) {
        this.hasSingleCategoryModeSubscription = hasSingleCategoryModeSubscription;
    }

    public long getSingleCategoryModeCategoryId() {
        return singleCategoryModeCategoryId;
    }

    public void setSingleCategoryModeCategoryId(long singleCategoryModeCategoryId) {
        this.singleCategoryModeCategoryId = singleCategoryModeCategoryId;
    }


    public Subscription[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(Subscription[] subscriptions) {
        this.subscriptions = subscriptions;
    }


    /*
     * Parcelable
     */

    public static final Parcelable.Creator<SubscriptionStatus> CREATOR = new Parcelable.Creator<SubscriptionStatus>() {
        public SubscriptionStatus createFromParcel(Parcel in) {
            return new SubscriptionStatus(in);
        }

        public SubscriptionStatus[] newArray(int size) {
            return new SubscriptionStatus[size];
        }
    };

    /**
     * Create object from parcel
     */
    private SubscriptionStatus(Parcel in) {
        // Fills the fields through readFromParcel, which reads in the exact order writeToParcel
        // writes.
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {

        // Booleans are single bytes here, unlike the int encoding Subscription uses, so each one
        // must be read with readByte to stay aligned with writeToParcel.
        shareEnabled = in.readByte() != 0;
        tutorialEnabled = in.readByte() != 0;
        remainingCredits = in.readInt();
        hasGamesClubSubscription = in.readByte() != 0;
        hasSingleCategoryModeSubscription = in.readByte() != 0;
        singleCategoryModeCategoryId = in.readLong();

        // The typed array is rebuilt with Subscription.CREATOR; a null array written by
        // writeTypedArray reads back as null.
        subscriptions = in.createTypedArray(Subscription.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (shareEnabled ? 1 : 0));
        dest.writeByte((byte) (tutorialEnabled ? 1 : 0));
        dest.writeInt(remainingCredits);
        dest.writeByte((byte) (hasGamesClubSubscription ? 1 : 0));
        dest.writeByte((byte) (hasSingleCategoryModeSubscription ? 1 : 0));
        dest.writeLong(singleCategoryModeCategoryId);
        dest.writeTypedArray(subscriptions, flags);
    }


    /*
     * JSON
     */

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();

        // These keys match the ones fromJson reads, so the output can be parsed again;
        // isShareEnabled and isTutorialEnabled are always written.
        root.put("isShareEnabled", shareEnabled);
        root.put("isTutorialEnabled", tutorialEnabled);
        root.put("remainingCredits", remainingCredits);
        root.put("hasGamesClubSubscription", hasGamesClubSubscription);
        root.put("hasSingleCategoryModeSubscription", hasSingleCategoryModeSubscription);
        root.put("singleCategoryModeCategoryId", singleCategoryModeCategoryId);

        // The subscriptions key is left out when the array is null, which fromJson reads back as a
        // null array.
        JSONArray subscriptionsJson = null;
        if (subscriptions != null) {
            subscriptionsJson = new JSONArray();
            for (Subscription sub : subscriptions) {
                subscriptionsJson.put(sub.toJson());
            }
        }
        root.put("subscriptions", subscriptionsJson);

        return root;
    }

    public static SubscriptionStatus fromJson(JSONObject root, boolean isShareEnabledMandatory, boolean isTutorialEnabledMandatory, boolean properPurchaseFlowExpected) throws JSONException {
        SubscriptionStatus result = new SubscriptionStatus();

        // When a Mandatory flag is true, getBoolean throws JSONException if the key is missing;
        // when it is false, optBoolean returns false. For example, with isTutorialEnabledMandatory
        // false and no isTutorialEnabled key, tutorialEnabled ends up false.
        result.setShareEnabled(isShareEnabledMandatory ? root.getBoolean("isShareEnabled") : root.optBoolean("isShareEnabled"));
        result.setTutorialEnabled(isTutorialEnabledMandatory ? root.getBoolean("isTutorialEnabled") : root.optBoolean("isTutorialEnabled"));
        // remainingCredits, hasGamesClubSubscription and hasSingleCategoryModeSubscription are
        // always required.
        result.setRemainingCredits(root.getInt("remainingCredits"));
        result.setGamesClubSubscription(root.getBoolean("hasGamesClubSubscription"));
        result.setSingleCategoryModeSubscription(root.getBoolean("hasSingleCategoryModeSubscription"));
        result.setSingleCategoryModeCategoryId(root.optLong("singleCategoryModeCategoryId"));

        JSONArray subscriptionsJson = root.optJSONArray("subscriptions");
        if (subscriptionsJson != null) {
            // The purchase flow flag is handed unchanged to every Subscription in the array.
            result.setSubscriptions(Subscription.fromJsonArray(subscriptionsJson, properPurchaseFlowExpected));
        }

        return result;
    }
}
