package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the PaywallConfig.
 */
public class PaywallConfig extends ParcelableBase {

    /**
     * PopupConfig defining the configuration for the paywall popups.
     */
    private PopupConfig popupConfig;

    /**
     * SubscriptionsPageConfig defining the configuration for the subscriptions page.
     */
    private SubscriptionsPageConfig subscriptionsPageConfig;

    /**
     * LegalFlags defining the legal flags for help page of App.
     */
    private LegalFlags helpPageConfig;

    /**
     * LegalLinks defining the legal links for the subscription page.
     */
    private LegalLinks legalConfig;

    /**
     * TutorialConfig defining the configuration for the app tutorial.
     */
    private TutorialConfig tutorialConfig;

    /**
     * ShareConfig defining the configuration for sharing.
     */
    private ShareConfig shareConfig;

    /**
     * RecommendationSettings defining the configuration for the game details.
     */
    private RecommendationSettings gameDetailsConfig;

    /**
     * TeaserPopupConfig defining the configuration for the teaser popup.
     */
    private TeaserPopupConfig teaserPopupConfig;

    /**
     * SubscriptionsPromoConfig defining the configuration for the subscriptions promo.
     */
    private SubscriptionsPromoConfig subscriptionsPromoConfig;

    /**
     * Returns PopupConfig defining the configuration for the popups.
     *
     * @return PopupConfig defining the configuration for the popups
     */
    public PopupConfig getPopupConfig() {
        return popupConfig;
    }

    /**
     * Sets PopupConfig defining the configuration for the popups.
     *
     * @param popupConfig PopupConfig defining the configuration for the popups
     */
    public void setPopupConfig(PopupConfig popupConfig) {
        this.popupConfig = popupConfig;
    }

    /**
     * Returns SubscriptionsPageConfig defining the configuration for the subscriptions page.
     *
     * @return SubscriptionsPageConfig defining the configuration for the subscriptions page
     */
    public SubscriptionsPageConfig getSubscriptionsPageConfig() {
        return subscriptionsPageConfig;
    }

    /**
     * Sets SubscriptionsPageConfig defining the configuration for the subscriptions page.
     *
     * @param subscriptionsPageConfig SubscriptionsPageConfig defining the configuration for the
     *                                subscriptions page
     */
    public void setSubscriptionsPageConfig(SubscriptionsPageConfig subscriptionsPageConfig) {
        this.subscriptionsPageConfig = subscriptionsPageConfig;
    }

    /**
     * Returns LegalFlags defining the legal configuration for help page of App.
     *
     * @return LegalFlags defining the configuration for the help page
     */
    public LegalFlags getHelpPageConfig() {
        return helpPageConfig;
    }

    /**
     * Sets LegalFlags defining the legal configuration for the help page of App.
     *
     * @param helpPageConfig LegalFlags defining the configuration for the help page
     */
    public void setHelpPageConfig(LegalFlags helpPageConfig) {
        this.helpPageConfig = helpPageConfig;
    }

    /**
     * Returns LegalLinks defining the configuration for the law links on the subscription page.
     *
     * @return LegalLinks defining the configuration for the law links on the subscription page
     */
    public LegalLinks getLegalConfig() {
        return legalConfig;
    }

    /**
     * Sets LegalLinks defining the configuration for the law links on the subscription page.
     *
     * @param legalConfig LegalLinks defining the configuration for the law links on the
     *                    subscription page
     */
    public void setLegalConfig(LegalLinks legalConfig) {
        this.legalConfig = legalConfig;
    }

    /**
     * Returns TutorialConfig defining the configuration for the app tutorial.
     *
     * @return TutorialConfig defining the configuration for the app tutorial
     */
    public TutorialConfig getTutorialConfig() {
        return tutorialConfig;
    }

    /**
     * Sets TutorialConfig defining the configuration for the app tutorial.
     *
     * @param tutorialConfig TutorialConfig defining the configuration for the app tutorial
     */
    public void setTutorialConfig(TutorialConfig tutorialConfig) {
        this.tutorialConfig = tutorialConfig;
    }

    /**
     * Returns ShareConfig defining the configuration for sharing.
     *
     * @return ShareConfig defining the configuration for sharing
     */
    public ShareConfig getShareConfig() {
        return shareConfig;
    }

    /**
     * Sets ShareConfig defining the configuration for sharing.
     *
     * @param shareConfig ShareConfig defining the configuration for sharing
     */
    public void setShareConfig(ShareConfig shareConfig) {
        this.shareConfig = shareConfig;
    }

    /**
     * Returns RecommendationSettings defining the configuration for the game details.
     *
     * @return RecommendationSettings defining the configuration for the game details
     */
    public RecommendationSettings getGameDetailsConfig() {
        return gameDetailsConfig;
    }

    /**
     * Sets RecommendationSettings defining the configuration for the game details.
     *
     * @param gameDetailsConfig RecommendationSettings defining the configuration for the game details
     */
    public void setGameDetailsConfig(RecommendationSettings gameDetailsConfig) {
        this.gameDetailsConfig = gameDetailsConfig;
    }

    /**
     * Returns TeaserPopupConfig defining the configuration for the app teaser popup.
     *
     * @return TeaserPopupConfig defining the configuration for the app teaser popup
     */
    public TeaserPopupConfig getTeaserPopupConfig() {
        return teaserPopupConfig;
    }

    /**
     * Sets TeaserPopupConfig defining the configuration for the app teaser popup.
     *
     * @param teaserPopupConfig TeaserPopupConfig defining the configuration for the app teaser
     *                          popup
     */
    public void setTeaserPopupConfig(TeaserPopupConfig teaserPopupConfig) {
        this.teaserPopupConfig = teaserPopupConfig;
    }

    /**
     * Returns SubscriptionsPromoConfig defining the configuration for the subscriptions promo.
     *
     * @return SubscriptionsPromoConfig defining the configuration for the subscriptions promo
     */
    public SubscriptionsPromoConfig getSubscriptionsPromoConfig() {
        return subscriptionsPromoConfig;
    }

    /**
     * Sets SubscriptionsPromoConfig defining the configuration for the subscriptions promo.
     *
     * @param subscriptionsPromoConfig SubscriptionsPromoConfig defining the configuration for the
     *                                 subscriptions promo
     */
    public void setSubscriptionsPromoConfig(SubscriptionsPromoConfig subscriptionsPromoConfig) {
        this.subscriptionsPromoConfig = subscriptionsPromoConfig;
    }


    /**
     * Every section starts null until it is set or parsed.
     */
    public PaywallConfig() {
    }

    private PaywallConfig(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PaywallConfig> CREATOR =
            new Parcelable.Creator<PaywallConfig>() {
                @Override
                public PaywallConfig createFromParcel(Parcel in) {
                    return new PaywallConfig(in);
                }

                @Override
                public PaywallConfig[] newArray(int size) {
                    return new PaywallConfig[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // writeParcelable records each object's class name before its contents and accepts null,
        // so unset sections are allowed. readFromParcel must read these nine entries in this
        // order.
        dst.writeParcelable(popupConfig, flags);
        dst.writeParcelable(subscriptionsPageConfig, flags);
        dst.writeParcelable(helpPageConfig, flags);
        dst.writeParcelable(legalConfig, flags);
        dst.writeParcelable(tutorialConfig, flags);
        dst.writeParcelable(shareConfig, flags);
        dst.writeParcelable(gameDetailsConfig, flags);
        dst.writeParcelable(teaserPopupConfig, flags);
        dst.writeParcelable(subscriptionsPromoConfig, flags);
    }

    public void readFromParcel(Parcel src) {
        // Each read passes the class loader of the expected type so that the class name written by
        // writeParcelable can be resolved. A section written as null reads back as null.
        popupConfig = src.readParcelable(PopupConfig.class.getClassLoader());
        subscriptionsPageConfig =
                src.readParcelable(SubscriptionsPageConfig.class.getClassLoader());
        helpPageConfig = src.readParcelable(LegalFlags.class.getClassLoader());
        legalConfig = src.readParcelable(LegalLinks.class.getClassLoader());
        tutorialConfig = src.readParcelable(TutorialConfig.class.getClassLoader());
        shareConfig = src.readParcelable(ShareConfig.class.getClassLoader());
        gameDetailsConfig = src.readParcelable(RecommendationSettings.class.getClassLoader());
        teaserPopupConfig = src.readParcelable(TeaserPopupConfig.class.getClassLoader());
        subscriptionsPromoConfig =
                src.readParcelable(SubscriptionsPromoConfig.class.getClassLoader());
    }

    /**
     * Returns this object as JSON.
     *
     * @return this object as JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // popupConfig and subscriptionsPageConfig are not null-checked. Both must be set before
        // calling toJson, or a NullPointerException is thrown.
        jsonObject.put("popupConfig", popupConfig.toJson());
        jsonObject.put("subscriptionsPageConfig", subscriptionsPageConfig.toJson());
        // Putting a null value removes the key from a JSONObject. An unset optional section is
        // therefore left out of the output, not written as JSON null.
        jsonObject.put("helpPageConfig", (helpPageConfig == null) ? null : helpPageConfig.toJson());
        jsonObject.put("legalConfig", (legalConfig == null) ? null : legalConfig.toJson());
        jsonObject.put("tutorialConfig", (tutorialConfig == null) ? null : tutorialConfig.toJson());
        jsonObject.put("shareConfig", (shareConfig == null) ? null : shareConfig.toJson());
        jsonObject.put("gameDetailsConfig", (gameDetailsConfig == null) ? null
                : gameDetailsConfig.toJson());
        // The key is "teaserpopupConfig" with a lower-case p. fromJson reads the same spelling, so
        // both must change together.
        jsonObject.put("teaserpopupConfig", (teaserPopupConfig == null) ? null
                : teaserPopupConfig.toJson());
        jsonObject.put("subscriptionsPromoConfig", (subscriptionsPromoConfig == null) ? null
                : subscriptionsPromoConfig.toJson());

        return jsonObject;
    }

    /**
     * Returns the object defined in the given JSON.
     *
     * @param jsonObject JSONObject containing the PaywallConfig configuration
     * @param isPopupSubPagePromotionFallbackToPrePurchaseEnabled whether the subscription
     *                              promotion fallback to pre purchase is required
     * @param isPopupArticlePurchasePrePurchaseEnabled whether the article purchase pre purchase
     *                              is required
     * @param isPopupArticlePurchaseRepurchaseReminderEnabled whether the article purchase
     *                              repurchase reminder is required
     * @param isPopupArticlePurchaseUpgradeEnabled whether the article purchase
     *                              upgrade is required
     * @param isPopupArticlePurchasePromotionFallbackToPrePurchaseEnabled whether the article purchase
     *                              promotion fallback to pre purchase is required
     * @param isSubscriptionsPageTermsAndConditionsEnabled whether the terms and conditions flag
     *                              of subscription page will be required
     * @param isSubscriptionsPageTermsOfUseEnabled whether the terms of use flag of subscription
     *                              page will be required
     * @param isSubscriptionsPagePrivacyPolicyEnabled whether the privacy policy flag of
     *                              subscription page will be required
     * @param isHelpPageConfigRequired whether the help page configuration will be handled
     * @param isLegalConfigRequired whether the legal configuration will be handled
     * @param isTutorialConfigRequired whether the tutorial configuration will be handled
     * @param isShareConfigRequired whether the share configuration will be handled
     * @param isGameDetailsConfigRequired whether the game details configuration will be handled
     * @param isTeaserPopupConfigRequired whether the teaser popup configuration will be handled
     * @param isSubscriptionsPromoConfigRequired whether the subscriptions promo configuration
     *                              will be handled
     * @return the object defined in the given JSON
     * @throws JSONException
     */
    public static PaywallConfig fromJson(JSONObject jsonObject,
                                         boolean isPopupSubPagePromotionFallbackToPrePurchaseEnabled,
                                         boolean isPopupArticlePurchasePrePurchaseEnabled,
                                         boolean isPopupArticlePurchaseRepurchaseReminderEnabled,
                                         boolean isPopupArticlePurchaseUpgradeEnabled,
                                         boolean isPopupArticlePurchasePromotionFallbackToPrePurchaseEnabled,
                                         boolean isSubscriptionsPageTermsAndConditionsEnabled,
                                         boolean isSubscriptionsPageTermsOfUseEnabled,
                                         boolean isSubscriptionsPagePrivacyPolicyEnabled,
                                         boolean isHelpPageConfigRequired,
                                         boolean isLegalConfigRequired,
                                         boolean isTutorialConfigRequired,
                                         boolean isShareConfigRequired,
                                         boolean isGameDetailsConfigRequired,
                                         boolean isTeaserPopupConfigRequired,
                                         boolean isSubscriptionsPromoConfigRequired)
            throws JSONException {
        // popupConfig and subscriptionsPageConfig are always required. getJSONObject throws
        // JSONException when either key is missing or its value is not an object.
        final PaywallConfig paywallConfig = new PaywallConfig();

        // The five popup booleans are passed on by position. Swapping two of them still compiles
        // but changes which keys become required.
        paywallConfig.setPopupConfig(PopupConfig.fromJson(jsonObject.getJSONObject("popupConfig"),
                isPopupSubPagePromotionFallbackToPrePurchaseEnabled,
                isPopupArticlePurchasePrePurchaseEnabled,
                isPopupArticlePurchaseRepurchaseReminderEnabled,
                isPopupArticlePurchaseUpgradeEnabled,
                isPopupArticlePurchasePromotionFallbackToPrePurchaseEnabled));
        // These three flags decide which legal flags must be present inside the subscriptions page
        // object.
        paywallConfig.setSubscriptionsPageConfig(SubscriptionsPageConfig.fromJson(jsonObject
                .getJSONObject("subscriptionsPageConfig"), isSubscriptionsPageTermsAndConditionsEnabled,
                isSubscriptionsPageTermsOfUseEnabled,
                isSubscriptionsPagePrivacyPolicyEnabled));
        // When a section is not required, it stays null even if the JSON contains it. When it is
        // required, a missing key throws. toJson omits unset sections, so to reparse its output,
        // pass true only for the sections that were set.
        paywallConfig.setHelpPageConfig((!isHelpPageConfigRequired) ? null : LegalFlags.fromJson
                (jsonObject.getJSONObject("helpPageConfig")));
        paywallConfig.setLegalConfig((!isLegalConfigRequired) ? null : LegalLinks.fromJson
                (jsonObject.getJSONObject("legalConfig")));
        paywallConfig.setTutorialConfig((!isTutorialConfigRequired) ? null : TutorialConfig.fromJson
                (jsonObject.getJSONObject("tutorialConfig")));
        paywallConfig.setShareConfig((!isShareConfigRequired) ? null :
                ShareConfig.fromJson(jsonObject.getJSONObject("shareConfig")));
        paywallConfig.setGameDetailsConfig((!isGameDetailsConfigRequired) ? null :
                RecommendationSettings.fromJson(jsonObject.getJSONObject("gameDetailsConfig")));
        // This key spelling matches the one toJson writes.
        paywallConfig.setTeaserPopupConfig((!isTeaserPopupConfigRequired) ? null :
                TeaserPopupConfig.fromJson(jsonObject.getJSONObject("teaserpopupConfig")));
        paywallConfig.setSubscriptionsPromoConfig((!isSubscriptionsPromoConfigRequired) ? null :
                SubscriptionsPromoConfig.fromJson(jsonObject.getJSONObject("subscriptionsPromoConfig")));

        return paywallConfig;
    }

}
