package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the configuration of paywall popups.
 */
public class PopupConfig extends ParcelableBase {

    /**
     * Whether the promotion is enabled on the subscriptions page.
     */
    private boolean subPagePromotionEnabled;

    /***
     * Whether to fall back to the pre purchase on the subscription page if the promotion
     * isn't applicable.
     */
    private boolean subPagePromotionFallbackToPrePurchaseEnabled;

    /**
     * Whether the confirmation is enabled on the subscriptions page.
     */
    private boolean subPageConfirmationEnabled;

    /**
     * The timeout of the confirmation popup on the subscriptions page in seconds.
     */
    private int subPageConfirmationTimeout;

    /**
     * Whether the activation is enabled on the subscriptions page.
     */
    private boolean subPageActivationEnabled;

    /**
     * Whether the pre purchase is enabled on the article purchase page.
     */
    private boolean articlePurchasePrePurchaseEnabled;

    /**
     * Whether the repurchase reminder is enabled on the article purchase page.
     */
    private boolean articlePurchaseRepurchaseReminderEnabled;

    /**
     * Whether the upgrade is enabled on the article purchase page.
     */
    private boolean articlePurchaseUpgradeEnabled;

    /**
     * Whether the promotion is enabled on the article purchase page.
     */
    private boolean articlePurchasePromotionEnabled;

    /***
     * Whether to fall back to the pre purchase on the article purchase page if the
     * promotion isn't applicable.
     */
    private boolean articlePurchasePromotionFallbackToPrePurchaseEnabled;

    /**
     * Whether the confirmation is enabled on the article purchase page.
     */
    private boolean articlePurchaseConfirmationEnabled;

    /**
     * The timeout of the confirmation popup on the article purchase page in seconds.
     */
    private int articlePurchaseConfirmationTimeout;

    /**
     * Whether the activation is enabled on the article purchase page.
     */
    private boolean articlePurchaseActivationEnabled;

    /**
     * Whether the confirmation is enabled on the cancel subscription page.
     */
    private boolean subCancelConfirmationEnabled;

    /**
     * Whether the deactivation is enabled on the cancel subscription page.
     */
    private boolean subCancelDeactivationEnabled;

    /**
     * Returns whether the promotion is enabled on the subscriptions page.
     *
     * @return <tt>true</tt> if the promotion is enabled on the subscriptions page
     */
    public boolean getSubPagePromotionEnabled() {
        return subPagePromotionEnabled;
    }

    /**
     * Sets whether the promotion is enabled on the subscriptions page. Default: <tt>false</tt>.
     *
     * @param subPagePromotionEnabled <tt>true</tt> if the promotion is enabled on the subscriptions
     *                                page
     */
    public void setSubPagePromotionEnabled(boolean subPagePromotionEnabled) {
        this.subPagePromotionEnabled = subPagePromotionEnabled;
    }

    /**
     * Returns whether the confirmation is enabled on the subscriptions page.
     *
     * @return <tt>true</tt> if the confirmation is enabled on the subscriptions page
     */
    public boolean getSubPageConfirmationEnabled() {
        return subPageConfirmationEnabled;
    }

    /**
     * Sets whether the confirmation is enabled on the subscriptions page. Default:
     * <tt>false</tt>.
     *
     * @param subPageConfirmationEnabled <tt>true</tt> if the confirmation is enabled on the
     *                                   subscriptions page
     */
    public void setSubPageConfirmationEnabled(boolean subPageConfirmationEnabled) {
        this.subPageConfirmationEnabled = subPageConfirmationEnabled;
    }

    /**
     * Returns whether to fall back to the pre purchase on the subscription page if the promotion
     * isn't applicable.
     *
     * @return <tt>true</tt> if the pre purchase is a fallback for the promotion
     */
    public boolean getSubPagePromotionFallbackToPrePurchaseEnabled() {
        return subPagePromotionFallbackToPrePurchaseEnabled;
    }

    /**
     * Sets whether to fall back to the pre purchase on the subscriptions page if the promotion
     * isn't applicable. Default: <tt>false</tt>.
     *
     * @param subPagePromotionFallbackToPrePurchaseEnabled <tt>true</tt> if the prepurchase is a
     *                                                     fallback for the promotion
     */
    public void setSubPagePromotionFallbackToPrePurchaseEnabled(
            boolean subPagePromotionFallbackToPrePurchaseEnabled) {
        this.subPagePromotionFallbackToPrePurchaseEnabled =
                subPagePromotionFallbackToPrePurchaseEnabled;
    }

    /**
     * Returns the timeout of the confirmation popup on the subscriptions page in seconds.
     *
     * @return the timeout of the confirmation popup on the subscriptions page in seconds
     */
    public int getSubPageConfirmationTimeout() {
        return subPageConfirmationTimeout;
    }

    /**
     * Sets the timeout of the confirmation popup on the subscriptions page in seconds. Default:
     * <tt>0</tt>.
     *
     * @param subPageConfirmationTimeout the timeout of the confirmation popup on the subscriptions
     *                                   page in seconds
     */
    public void setSubPageConfirmationTimeout(int subPageConfirmationTimeout) {
        this.subPageConfirmationTimeout = subPageConfirmationTimeout;
    }

    /**
     * Returns whether the activation is enabled on the subscriptions page.
     *
     * @return <tt>true</tt> if the activation is enabled on the subscriptions page
     */
    public boolean getSubPageActivationEnabled() {
        return subPageActivationEnabled;
    }

    /**
     * Sets whether the activation is enabled on the subscriptions page. Default: <tt>false</tt>.
     *
     * @param subPageActivationEnabled <tt>true</tt> if the activation is enabled on the
     *                                 subscriptions page
     */
    public void setSubPageActivationEnabled(boolean subPageActivationEnabled) {
        this.subPageActivationEnabled = subPageActivationEnabled;
    }

    /**
     * Returns whether the pre purchase is enabled on the article purchase page.
     *
     * @return <tt>true</tt> if the pre purchase is enabled on the article purchase page
     */
    public boolean getArticlePurchasePrePurchaseEnabled() {
        return articlePurchasePrePurchaseEnabled;
    }

    /**
     * Sets whether the pre purchase is enabled on the article purchase page. Default:
     * <tt>false</tt>.
     *
     * @param articlePurchasePrePurchaseEnabled <tt>true</tt> if the pre purchase is enabled on the
     *                                          article purchase page
     */
    public void setArticlePurchasePrePurchaseEnabled(boolean articlePurchasePrePurchaseEnabled) {
        this.articlePurchasePrePurchaseEnabled = articlePurchasePrePurchaseEnabled;
    }

    /**
     * Returns whether the repurchase reminder is enabled on the article purchase page.
     *
     * @return <tt>true</tt> if the repurchase reminder is enabled on the article purchase page
     */
    public boolean getArticlePurchaseRepurchaseReminderEnabled() {
        return articlePurchaseRepurchaseReminderEnabled;
    }

    /**
     * Sets whether the repurchase reminder is enabled on the article purchase page. Default:
     * <tt>false</tt>.
     *
     * @param articlePurchaseRepurchaseReminderEnabled whether the repurchase reminder is
     *                                                 enabled on the article purchase page
     */
    public void setArticlePurchaseRepurchaseReminderEnabled(
            boolean articlePurchaseRepurchaseReminderEnabled) {
        this.articlePurchaseRepurchaseReminderEnabled = articlePurchaseRepurchaseReminderEnabled;
    }

    /**
     * Returns whether the upgrade is enabled on the article purchase page.
     *
     * @return <tt>true</tt> if the upgrade is enabled on the article purchase page
     */
    public boolean getArticlePurchaseUpgradeEnabled() {
        return articlePurchaseUpgradeEnabled;
    }

    /**
     * Sets whether the upgrade is enabled on the article purchase page. Default: <tt>false</tt>.
     *
     * @param articlePurchaseUpgradeEnabled <tt>true</tt> if the upgrade is enabled on the
     *                                      article purchase page
     */
    public void setArticlePurchaseUpgradeEnabled(boolean articlePurchaseUpgradeEnabled) {
        this.articlePurchaseUpgradeEnabled = articlePurchaseUpgradeEnabled;
    }

    /**
     * Returns whether the promotion is enabled on the article purchase page.
     *
     * @return <tt>true</tt> if the promotion is enabled on the article purchase page
     */
    public boolean getArticlePurchasePromotionEnabled() {
        return articlePurchasePromotionEnabled;
    }

    /**
     * Sets whether the promotion is enabled on the article purchase page. Default: <tt>false</tt>.
     *
     * @param articlePurchasePromotionEnabled <tt>true</tt> if the promotion is enabled on the
     *                                        article purchase page
     */
    public void setArticlePurchasePromotionEnabled(boolean articlePurchasePromotionEnabled) {
        this.articlePurchasePromotionEnabled = articlePurchasePromotionEnabled;
    }

    /**
     * Returns whether to fall back to the pre purchase on the article purchase page if the
     * promotion isn't applicable.
     *
     * @return <tt>true</tt> if the pre purchase is a fallback for the promotion
     */
    public boolean getArticlePurchasePromotionFallbackToPrePurchaseEnabled() {
        return articlePurchasePromotionFallbackToPrePurchaseEnabled;
    }

    /**
     * Sets whether to fall back to the pre purchase on the article purchase page if the promotion
     * isn't applicable. Default: <tt>false</tt>.
     *
     * @param articlePurchasePromotionFallbackToPrePurchaseEnabled <tt>true</tt> if the prepurchase is a
     *                                                             fallback for the promotion
     */
    public void setArticlePurchasePromotionFallbackToPrePurchaseEnabled(
            boolean articlePurchasePromotionFallbackToPrePurchaseEnabled) {
        this.articlePurchasePromotionFallbackToPrePurchaseEnabled =
                articlePurchasePromotionFallbackToPrePurchaseEnabled;
    }

    /**
     * Returns whether the confirmation is enabled on the article purchase page.
     *
     * @return <tt>true</tt> if the confirmation is enabled on the article purchase page
     */
    public boolean getArticlePurchaseConfirmationEnabled() {
        return articlePurchaseConfirmationEnabled;
    }

    /**
     * Sets whether the confirmation is enabled on the article purchase page. Default:
     * <tt>false</tt>.
     *
     * @param articlePurchaseConfirmationEnabled <tt>true</tt> if the confirmation is enabled on the
     *                                           article purchase page
     */
    public void setArticlePurchaseConfirmationEnabled(boolean articlePurchaseConfirmationEnabled) {
        this.articlePurchaseConfirmationEnabled = articlePurchaseConfirmationEnabled;
    }

    /**
     * Returns the timeout of the confirmation popup on the article purchase page in seconds.
     *
     * @return the timeout of the confirmation popup on the article purchase page in seconds
     */
    public int getArticlePurchaseConfirmationTimeout() {
        return articlePurchaseConfirmationTimeout;
    }

    /**
     * Sets the timeout of the confirmation popup on the article purchase page in seconds. Default:
     * <tt>0</tt>.
     *
     * @param articlePurchaseConfirmationTimeout the timeout of the confirmation popup on the
     *                                           article purchase page in seconds
     */
    public void setArticlePurchaseConfirmationTimeout(int articlePurchaseConfirmationTimeout) {
        this.articlePurchaseConfirmationTimeout = articlePurchaseConfirmationTimeout;
    }

    /**
     * Returns whether the activation is enabled on the article purchase page.
     *
     * @return <tt>true</tt> if the activation is enabled on the article purchase page
     */
    public boolean getArticlePurchaseActivationEnabled() {
        return articlePurchaseActivationEnabled;
    }

    /**
     * Sets whether the activation is enabled on the article purchase page. Default: <tt>false</tt>.
     *
     * @param articlePurchaseActivationEnabled <tt>true</tt> if the activation is enabled on the
     *                                         article purchase page
     */
    public void setArticlePurchaseActivationEnabled(boolean articlePurchaseActivationEnabled) {
        this.articlePurchaseActivationEnabled = articlePurchaseActivationEnabled;
    }

    /**
     * Returns whether the confirmation is enabled on the cancel subscription page.
     *
     * @return <tt>true</tt> if the confirmation is enabled on the cancel subscription page
     */
    public boolean getSubCancelConfirmationEnabled() {
        return subCancelConfirmationEnabled;
    }

    /**
     * Sets whether the confirmation is enabled on the cancel subscription page. Default:
     * <tt>false</tt>.
     *
     * @param subCancelConfirmationEnabled <tt>true</tt> if the confirmation is enabled on the cancel
     *                                     subscription page
     */
    public void setSubCancelConfirmationEnabled(boolean subCancelConfirmationEnabled) {
        this.subCancelConfirmationEnabled = subCancelConfirmationEnabled;
    }

    /**
     * Returns whether the deactivation is enabled on the cancel subscription page.
     *
     * @return <tt>true</tt> if the deactivation is enabled on the cancel subscription page
     */
    public boolean getSubCancelDeactivationEnabled() {
        return subCancelDeactivationEnabled;
    }

    /**
     * Sets whether the deactivation is enabled on the cancel subscription page. Default:
     * <tt>false</tt>.
     *
     * @param subCancelDeactivationEnabled <tt>true</tt> if the deactivation is enabled on the cancel
     *                                     subscription page
     */
    public void setSubCancelDeactivationEnabled(boolean subCancelDeactivationEnabled) {
        this.subCancelDeactivationEnabled = subCancelDeactivationEnabled;
    }

    /**
     * Every flag starts false and both timeouts start at 0, which are the defaults the setters
     * document. fromJson fills in this instance.
     */
    public PopupConfig() {
    }

    /**
     * Used only by CREATOR. All state comes from the parcel, in the order readFromParcel defines.
     */
    private PopupConfig(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks this field up by name when unparcelling, so it must keep this name and stay
     * public, static and final.
     */
    public static final Parcelable.Creator<PopupConfig> CREATOR =
            new Parcelable.Creator<PopupConfig>() {
                @Override
                public PopupConfig createFromParcel(Parcel in) {
                    return new PopupConfig(in);
                }

                @Override
                public PopupConfig[] newArray(int size) {
                    // The array holds only nulls. The caller fills it.
                    return new PopupConfig[size];
                }
            };

    /**
     * This write order is the wire format. readFromParcel must read the same fifteen ints in the
     * same order, because a Parcel carries no field names. One shifted read would misassign every
     * later value.
     */
    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // Each boolean goes out as 1 or 0, because it shares one int sequence with the two
        // timeouts.
        dst.writeInt(subPagePromotionEnabled ? 1 : 0);
        dst.writeInt(subPagePromotionFallbackToPrePurchaseEnabled ? 1 : 0);
        dst.writeInt(subPageConfirmationEnabled ? 1 : 0);
        // The timeouts are written raw, not as 1 or 0. They are the fourth and the twelfth int of
        // the sequence.
        dst.writeInt(subPageConfirmationTimeout);
        dst.writeInt(subPageActivationEnabled ? 1 : 0);
        dst.writeInt(articlePurchasePrePurchaseEnabled ? 1 : 0);
        dst.writeInt(articlePurchaseRepurchaseReminderEnabled ? 1 : 0);
        dst.writeInt(articlePurchaseUpgradeEnabled ? 1 : 0);
        dst.writeInt(articlePurchasePromotionEnabled ? 1 : 0);
        dst.writeInt(articlePurchasePromotionFallbackToPrePurchaseEnabled ? 1 : 0);
        dst.writeInt(articlePurchaseConfirmationEnabled ? 1 : 0);
        dst.writeInt(articlePurchaseConfirmationTimeout);
        dst.writeInt(articlePurchaseActivationEnabled ? 1 : 0);
        dst.writeInt(subCancelConfirmationEnabled ? 1 : 0);
        dst.writeInt(subCancelDeactivationEnabled ? 1 : 0);
    }

    public void readFromParcel(Parcel src) {
        // Only exactly 1 reads back as true. Any other int, such as 2 or -1, becomes false.
        subPagePromotionEnabled = src.readInt() == 1;
        subPagePromotionFallbackToPrePurchaseEnabled = src.readInt() == 1;
        subPageConfirmationEnabled = src.readInt() == 1;
        // The fourth int is the raw timeout, so this read must not use the == 1 conversion.
        subPageConfirmationTimeout = src.readInt();
        subPageActivationEnabled = src.readInt() == 1;
        articlePurchasePrePurchaseEnabled = src.readInt() == 1;
        articlePurchaseRepurchaseReminderEnabled = src.readInt() == 1;
        articlePurchaseUpgradeEnabled = src.readInt() == 1;
        articlePurchasePromotionEnabled = src.readInt() == 1;
        articlePurchasePromotionFallbackToPrePurchaseEnabled = src.readInt() == 1;
        articlePurchaseConfirmationEnabled = src.readInt() == 1;
        // The twelfth int is the second raw timeout.
        articlePurchaseConfirmationTimeout = src.readInt();
        articlePurchaseActivationEnabled = src.readInt() == 1;
        subCancelConfirmationEnabled = src.readInt() == 1;
        subCancelDeactivationEnabled = src.readInt() == 1;
    }

    /**
     * Returns this object as JSON.
     *
     * @return this object as JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // These keys equal the field names and the keys fromJson reads, so the output can be
        // passed back to fromJson. Renaming a key on one side breaks that round trip.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("subPagePromotionEnabled", subPagePromotionEnabled);
        jsonObject.put("subPagePromotionFallbackToPrePurchaseEnabled", subPagePromotionFallbackToPrePurchaseEnabled);
        jsonObject.put("subPageConfirmationEnabled", subPageConfirmationEnabled);
        // The timeout is stored as a JSON number, which fromJson reads back with getInt.
        jsonObject.put("subPageConfirmationTimeout", subPageConfirmationTimeout);
        jsonObject.put("subPageActivationEnabled", subPageActivationEnabled);
        jsonObject.put("articlePurchasePrePurchaseEnabled", articlePurchasePrePurchaseEnabled);
        jsonObject.put("articlePurchaseRepurchaseReminderEnabled", articlePurchaseRepurchaseReminderEnabled);
        jsonObject.put("articlePurchaseUpgradeEnabled", articlePurchaseUpgradeEnabled);
        jsonObject.put("articlePurchasePromotionEnabled", articlePurchasePromotionEnabled);
        jsonObject.put("articlePurchasePromotionFallbackToPrePurchaseEnabled",
                articlePurchasePromotionFallbackToPrePurchaseEnabled);
        jsonObject.put("articlePurchaseConfirmationEnabled", articlePurchaseConfirmationEnabled);
        jsonObject.put("articlePurchaseConfirmationTimeout", articlePurchaseConfirmationTimeout);
        jsonObject.put("articlePurchaseActivationEnabled", articlePurchaseActivationEnabled);
        jsonObject.put("subCancelConfirmationEnabled", subCancelConfirmationEnabled);
        jsonObject.put("subCancelDeactivationEnabled", subCancelDeactivationEnabled);

        return jsonObject;
    }


    /**
     * Returns the object defined in the given JSON.
     *
     * @param jsonObject                                           JSONObject containing the
     *                                                             PopupConfig configuration
     * @param isSubPagePromotionFallbackToPrePurchaseEnabled      <tt>true</tt> if the subscription
     *                                                             page pre purchase fallback value is
     *                                                             required. Fail if invalid value or not present.
     * @param isArticlePurchasePrePurchaseEnabled                  <tt>true</tt> if the article
     *                                                             purchase pre purchase value is required.
     *                                                             Fail if invalid value or not present.
     * @param isArticlePurchaseRepurchaseReminderEnabled           <tt>true</tt> if the article
     *                                                             purchase repurchase reminder value is required.
     *                                                             Fail if invalid value or not present.
     * @param isArticlePurchaseUpgradeEnabled                      <tt>true</tt> if the article
     *                                                             purchase upgrade value is required.
     *                                                             Fail if invalid value or not present.
     * @param isArticlePurchasePromotionFallbackToPrePurchaseEnabled <tt>true</tt> if the article
     *                                                             purchase pre purchase fallback
     *                                                             value is required. Fail if invalid value
     *                                                             or not present.
     * @return the object defined in the given JSON
     * @throws JSONException
     */
    public static PopupConfig fromJson(JSONObject jsonObject,
                                       boolean isSubPagePromotionFallbackToPrePurchaseEnabled,
                                       boolean isArticlePurchasePrePurchaseEnabled,
                                       boolean isArticlePurchaseRepurchaseReminderEnabled,
                                       boolean isArticlePurchaseUpgradeEnabled,
                                       boolean isArticlePurchasePromotionFallbackToPrePurchaseEnabled)
            throws JSONException {
        // A JSONException from any read below aborts the whole parse, so the caller never gets a
        // partly filled object.
        final PopupConfig popupConfig = new PopupConfig();
        // getBoolean throws JSONException when the key is missing or its value cannot be read as a
        // boolean. This key is therefore always required.
        popupConfig.setSubPagePromotionEnabled(jsonObject.getBoolean("subPagePromotionEnabled"));
        // The flag chooses how strict the read is. When false, optBoolean is used, which yields
        // false for a missing or unreadable value. When true, getBoolean is used, which throws
        // instead. Despite its name, the parameter says whether the key is required, not what its
        // value is.
        popupConfig.setSubPagePromotionFallbackToPrePurchaseEnabled(
                !isSubPagePromotionFallbackToPrePurchaseEnabled
                        ? jsonObject.optBoolean("subPagePromotionFallbackToPrePurchaseEnabled")
                        : jsonObject.getBoolean("subPagePromotionFallbackToPrePurchaseEnabled"));
        popupConfig.setSubPageConfirmationEnabled(jsonObject.getBoolean("subPageConfirmationEnabled"));
        // getInt throws when the key is missing or not numeric. A fractional number is truncated,
        // so 2.9 becomes 2. No range check is made, so a timeout of 0 or below is stored as given.
        popupConfig.setSubPageConfirmationTimeout(jsonObject.getInt("subPageConfirmationTimeout"));
        popupConfig.setSubPageActivationEnabled(jsonObject.getBoolean("subPageActivationEnabled"));
        // This key follows the same optional-or-required rule as the subscription page fallback
        // above.
        popupConfig.setArticlePurchasePrePurchaseEnabled(
                        !isArticlePurchasePrePurchaseEnabled
                        ? jsonObject.optBoolean("articlePurchasePrePurchaseEnabled")
                        : jsonObject.getBoolean("articlePurchasePrePurchaseEnabled"));
        // Same rule: with the flag false, a missing reminder key yields false.
        popupConfig.setArticlePurchaseRepurchaseReminderEnabled(
                        !isArticlePurchaseRepurchaseReminderEnabled
                        ? jsonObject.optBoolean("articlePurchaseRepurchaseReminderEnabled")
                        : jsonObject.getBoolean("articlePurchaseRepurchaseReminderEnabled"));
        // Same rule for the upgrade key.
        popupConfig.setArticlePurchaseUpgradeEnabled(
                        !isArticlePurchaseUpgradeEnabled
                        ? jsonObject.optBoolean("articlePurchaseUpgradeEnabled")
                        : jsonObject.getBoolean("articlePurchaseUpgradeEnabled"));
        // This promotion flag has no switch and is always required, unlike the pre purchase,
        // reminder, upgrade and fallback flags around it.
        popupConfig.setArticlePurchasePromotionEnabled(
                        jsonObject.getBoolean("articlePurchasePromotionEnabled"));
        // Same optional-or-required rule as the subscription page fallback.
        popupConfig.setArticlePurchasePromotionFallbackToPrePurchaseEnabled(
                !isArticlePurchasePromotionFallbackToPrePurchaseEnabled
                    ? jsonObject.optBoolean("articlePurchasePromotionFallbackToPrePurchaseEnabled")
                    : jsonObject.getBoolean("articlePurchasePromotionFallbackToPrePurchaseEnabled"));
        popupConfig.setArticlePurchaseConfirmationEnabled(jsonObject.getBoolean("articlePurchaseConfirmationEnabled"));
        // Same getInt rule as the subscriptions page timeout: the key is required, fractions are
        // truncated, and the range is unchecked.
        popupConfig.setArticlePurchaseConfirmationTimeout(jsonObject.getInt("articlePurchaseConfirmationTimeout"));
        popupConfig.setArticlePurchaseActivationEnabled(jsonObject.getBoolean("articlePurchaseActivationEnabled"));
        // Both cancel page flags are always required.
        popupConfig.setSubCancelConfirmationEnabled(jsonObject.getBoolean("subCancelConfirmationEnabled"));
        popupConfig.setSubCancelDeactivationEnabled(jsonObject.getBoolean("subCancelDeactivationEnabled"));

        return popupConfig;
    }

}
