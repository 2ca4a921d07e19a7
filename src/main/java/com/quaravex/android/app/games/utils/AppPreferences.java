/*
 * Wraps the app's default SharedPreferences in typed getters and setters, so callers never handle
 * raw keys. Debug toggles and user settings look up their keys, and some of their defaults, from
 * resources. The other values use fixed string keys. Shop config and subscription status are
 * stored as JSON strings and rebuilt with resource-driven feature flags when read. Every write
 * goes through apply(), so the in-memory value changes at once and the disk write happens in the
 * background. The constructor also creates two CachedContent holders bound to the same store.
 */
package com.quaravex.android.app.games.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaravex.android.config.dto.PaywallConfig;
import com.quaravex.android.wallet.model.SubscriptionStatus;

import dz.ooredoo.android.app.store.R;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * Default shared preferences of the application context, so every AppPreferences instance
     * reads and writes the same store.
     */
    private SharedPreferences preferences;
    private Context context;

    public AppPreferences(final Context context) {
        this.context = context;
        // The application context keeps the store independent of whichever activity or service
        // passed the context in.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // cached content preferences initialization
        initFaqContent();
        // Both init calls need the preferences field, so they must run after it is assigned above.
        initAboutImpressumContent();
    }

    /* Android settings preferences */

    public boolean shouldShowSystemAppInfoOnSplash() {
        // The key is a string resource, so it matches the key the debug settings screen writes; it
        // defaults to false when unset.
        return preferences.getBoolean(context.getString(R.string.debug_key_splashDisplaysSystemAppInfo), false);
    }

    public boolean isImsiLoginEnabled() {
        // Unlike the other debug flags, the default here comes from a boolean resource rather than
        // false.
        return preferences.getBoolean(context.getString(R.string.debug_key_isImsiLoginEnabled), context.getResources().getBoolean(R.bool.debug_key_isImsiLoginEnabled_default));
    }

    public boolean isClearViewEnabled() {

        return preferences.getBoolean(context.getString(R.string.debug_key_gameActions_clearView), false);
    }

    public boolean isSubscriptionCancelAllowed() {
        return preferences.getBoolean(context.getString(R.string.debug_key_subscriptions_isCancelAllowed), false);
    }

    public boolean isCancelImmediately() {
        return preferences.getBoolean(context.getString(R.string.debug_key_subscriptions_cancelImmediately), false);
    }

    public boolean isMockVersionCodeZero() {
        return preferences.getBoolean(context.getString(R.string.debug_key_gameUpdates_mockVersionCodeEqualsZero), false);
    }

    public boolean isDebugNotificationsEnabled() {
        return preferences.getBoolean(context.getString(R.string.debug_key_gameUpdates_displayDebugNotifications), false);
    }

    /* Settings preferences */

    public void setNumberOfTimesShowed(final int numberOfTimesShowed) {
        // The count defaults to 0, and clearTeaserPopup removes it together with the other teaser
        // values.
        preferences.edit().putInt("numberOfTimesShowed", numberOfTimesShowed).apply();
    }

    public int getNumberOfTimesShowed() {
        return preferences.getInt("numberOfTimesShowed", 0);
    }

    public void setTeaserLastTimeShowed(final long teaserLastTimeShowed) {
        preferences.edit().putLong("teaserLastTimeShowed", teaserLastTimeShowed).apply();
    }

    public long getTeaserLastTimeShowed() {
        // When nothing is stored this returns the current time, so an elapsed-time check against
        // it reads as roughly zero until a real value is saved.
        return preferences.getLong("teaserLastTimeShowed", System.currentTimeMillis());
    }

    public void setIdentificationKey(final String identificationKey) {
        preferences.edit().putString("identificationKey", identificationKey).apply();
    }

    public String getIdentificationKey() {
        // Null when no key has been stored or after clearTeaserPopup.
        return preferences.getString("identificationKey", null);
    }

    public void setResetDate(final String resetDate) {
        preferences.edit().putString("resetDate", resetDate).apply();
    }

    public String getResetDate() {
        return preferences.getString("resetDate", null);
    }

    public void setSubscriptionTypeId(final String subscriptionTypeId) {
        preferences.edit().putString("subscriptionTypeId", subscriptionTypeId).apply();
    }

    public String getSubscriptionTypeId() {
        return preferences.getString("subscriptionTypeId", null);
    }

    /**
     * Forgets the stored teaser popup: its id, version, offer, show count and last shown time.
     */
    public void clearTeaserPopup() {
        // All five keys are removed in one editor, so the reset is applied as a single change.
        preferences.edit().remove("identificationKey").remove("resetDate").remove("subscriptionTypeId")
                .remove("numberOfTimesShowed").remove("teaserLastTimeShowed").apply();
    }

    /**
     * Despite its name, this only stamps the current time as the last teaser showing, and only
     * when a shop config with a teaser popup config is stored; otherwise nothing is written.
     */
    public void saveSubscriptionTypeFromShopConfig() {
        if (getShopConfig() != null && getShopConfig().getTeaserPopupConfig() != null) {
            setTeaserLastTimeShowed(System.currentTimeMillis());
        }
    }

    public void setShopConfig(final PaywallConfig shopConfig) {
        final String shopConfigJson;

        try {
            // A null shopConfig throws NullPointerException here; a JSONException becomes an
            // unchecked IllegalArgumentException, and nothing is written in that case.
            shopConfigJson = shopConfig.toJson().toString();
        } catch (final JSONException e) {
            throw new IllegalArgumentException(String.format(Locale.US, "Failed to serialize %1$s to JSON.", "shopConfig"), e);
        }

        this.preferences.edit().putString("shopConfig", shopConfigJson).apply();
    }

    public PaywallConfig getShopConfig() {
        final String shopConfigJson = this.preferences.getString("shopConfig", null);

        final PaywallConfig result;

        // Nothing stored gives null here, whereas getSubscriptionInfo returns an empty object
        // instead.
        if (shopConfigJson == null) {
            result = null;
        } else {
            try {
                // The flags are passed by position, so their order must match the parameter order
                // of PaywallConfig.fromJson; each flag comes from a boolean resource.
                result = PaywallConfig.fromJson(new JSONObject(shopConfigJson),
                        this.context.getResources().getBoolean(R.bool.popupConfig_subPagePromotionFallbackToPrePurchaseEnabled_available),
                        this.context.getResources().getBoolean(R.bool.popupConfig_articlePurchasePrePurchaseEnabled_available),
                        this.context.getResources().getBoolean(R.bool.popupConfig_articlePurchaseRepurchaseReminderEnabled_available),
                        this.context.getResources().getBoolean(R.bool.popupConfig_articlePurchaseUpgradeEnabled_available),
                        this.context.getResources().getBoolean(R.bool.popupConfig_articlePurchasePromotionFallbackToPrePurchaseEnabled_available),
                        this.context.getResources().getBoolean(R.bool.subscriptionsPageConfig_termsAndConditionsEnabled_available),
                        this.context.getResources().getBoolean(R.bool.subscriptionsPageConfig_termsOfUseEnabled_available),
                        this.context.getResources().getBoolean(R.bool.subscriptionsPageConfig_privacyPolicyEnabled_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_helpPageConfig_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_legalConfig_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_tutorialConfig_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_shareConfig_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_gameDetailsConfig_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_subscriptionTeaserPopup_available),
                        this.context.getResources().getBoolean(R.bool.shopConfig_subscriptionPromoTermsAndConditions_available));
            } catch (final JSONException e) {
                // Stored text that is not valid JSON surfaces as IllegalArgumentException, with
                // the raw stored string in the message.
                throw new IllegalArgumentException(String.format(Locale.US, "Failed to parse %1$s from JSON (%2$s).", "shopConfig", shopConfigJson), e);
            }
        }

        return result;
    }

    public void setAppReportingCompleted() {
        preferences.edit().putBoolean("appReportingCompleted", true).apply();
    }

    public boolean isAppReportingCompleted() {
        return preferences.getBoolean("appReportingCompleted", false);
    }

    public boolean hasFirstVersionOnDevice() {
        // Tests only that the key exists, which tells "never set" apart from a stored 0 that
        // getFirstVersionOnDevice would also return.
        return preferences.contains("FirstVersionOnDevice");
    }

    public void setFirstVersionOnDevice(final int versionOnDevice) {
        preferences.edit().putInt("FirstVersionOnDevice", versionOnDevice).apply();
    }

    public int getFirstVersionOnDevice() {
        // Returns 0 both when absent and when 0 was stored; use hasFirstVersionOnDevice to tell
        // them apart.
        return preferences.getInt("FirstVersionOnDevice", 0);
    }


    /**
     * True once the flag has been written, whether it holds true or false.
     */
    public boolean hasBootCompletedAndConnectivityChanged() {
        return preferences.contains("BootCompletedAndConnectivityChanged");
    }


    public void setBootCompletedAndConnectivityChanged(final boolean value) {
        preferences.edit().putBoolean("BootCompletedAndConnectivityChanged", value).apply();
    }

    public boolean isBootCompletedAndConnectivityChanged() {
        return preferences.getBoolean("BootCompletedAndConnectivityChanged", false);
    }

    /**
     * Removing the key makes hasBootCompletedAndConnectivityChanged false again, while setting
     * false would not.
     */
    public void clearBootCompletedAndConnectivityChanged() {
        preferences.edit().remove("BootCompletedAndConnectivityChanged").apply();
    }

    public void setTutorialAlreadyDisplayed() {
        preferences.edit().putBoolean("tutorialIsAlreadyDisplayed", true).apply();
    }

    public boolean isTutorialAlreadyDisplayed() {
        return preferences.getBoolean("tutorialIsAlreadyDisplayed", false);
    }

    public void clearTutorialAlreadyDisplayed() {
        // After removal, isTutorialAlreadyDisplayed reads false again.
        preferences.edit().remove("tutorialIsAlreadyDisplayed").apply();
    }

    public void setPromoPopupDialogAlreadyDisplayed() {
        preferences.edit().putBoolean("promoPopupDialogIsAlreadyDisplayed", true).apply();
    }

    public boolean isPromoPopupDialogAlreadyDisplayed() {
        return preferences.getBoolean("promoPopupDialogIsAlreadyDisplayed", false);
    }

    public void setMsisdn(final String msisdn) {
        preferences.edit().putString("msisdn", msisdn).apply();
    }

    public String getMsisdn() {
        return preferences.getString("msisdn", null);
    }

    public void setLoggedOutCustomerId(final String customerId) {
        preferences.edit().putString("LoggedOutCustomerId", customerId).apply();
    }

    public void clearMsisdn() {
        // Only the current msisdn is removed; the value saved by setMsisdnLast survives.
        preferences.edit().remove("msisdn").apply();
    }

    public void setMsisdnLast(final String msisdnLast) {
        preferences.edit().putString("msisdnLast", msisdnLast).apply();
    }

    public String getMsisdnLast() {
        return preferences.getString("msisdnLast", null);
    }

    public void setRefreshTokenLast(final String refreshTokenLast) {
        preferences.edit().putString("refreshTokenLast", refreshTokenLast).apply();
    }

    public String getRefreshTokenLast() {
        return preferences.getString("refreshTokenLast", null
        );
    }

    public void setUserIdentityInfoLast(final String userIdentityInfoLast) {
        preferences.edit().putString("userIdentityInfoLast", userIdentityInfoLast).apply();
    }

    public String getUserIdentityInfoLast() {
        return preferences.getString("userIdentityInfoLast", null);
    }

    public void setUuidLast(final String uuidLast) {
        preferences.edit().putString("uuidLast", uuidLast).apply();
    }

    public String getUuidLast() {
        return preferences.getString("uuidLast", null);
    }

    public void setPortalTrackingId(final int portalTrackingId) {
        preferences.edit().putInt("portalTrackingId", portalTrackingId).apply();
    }

    public int getPortalTrackingId() {
        // Defaults to 1 rather than 0 when unset or after clearPortalTrackingId.
        return preferences.getInt("portalTrackingId", 1);
    }

    public void clearPortalTrackingId() {
        preferences.edit().remove("portalTrackingId").apply();
    }

    public void setSubscriptionInfo(final SubscriptionStatus subscriptionInfo) {
        final String subscriptionInfoJson;

        try {
            // A null subscriptionInfo throws NullPointerException here; a JSONException is
            // rethrown unchecked and nothing is stored.
            subscriptionInfoJson = subscriptionInfo.toJson().toString();
        } catch (final JSONException e) {
            throw new IllegalArgumentException(String.format(Locale.US, "Failed to serialize %1$s to JSON.", "subscriptionInfo"), e);
        }

        this.preferences.edit().putString("subscriptionInfo", subscriptionInfoJson).apply();
    }

    public SubscriptionStatus getSubscriptionInfo() {
        final String subscriptionInfoJson = this.preferences.getString("subscriptionInfo", null);

        final SubscriptionStatus result;

        if (subscriptionInfoJson == null) {
            // Nothing stored yields a freshly constructed SubscriptionStatus, so this method never
            // returns null.
            result = new SubscriptionStatus();
        } else {
            try {
                // The three resource flags are positional arguments of SubscriptionStatus.fromJson
                // and must stay in its parameter order.
                result = SubscriptionStatus.fromJson(new JSONObject(subscriptionInfoJson),
                        this.context.getResources().getBoolean(R.bool.subscriptionInfo_isShareEnabled_available),
                        this.context.getResources().getBoolean(R.bool.subscriptionInfo_isTutorialEnabled_available),
                        this.context.getResources().getBoolean(R.bool.subscription_purchaseFlowType_available));
            } catch (final JSONException e) {
                throw new IllegalArgumentException(String.format(Locale.US, "Failed to parse %1$s from JSON (%2$s).", "subscriptionInfo", subscriptionInfoJson), e);
            }
        }

        return result;
    }

    /* Google Cloud Messaging preferences */

    public void saveGcmRegistration(final String token, final int appVersion) {
        // The token and the app version it belongs to are written in one apply, so they change
        // together.
        preferences.edit()
                .putString("gcmRegistrationId", token)
                .putInt("gcmRegistrationAppVersion", appVersion)
                .putInt("gcmRegistrationAppVersion", appVersion)
                .apply();
    }

    public String getGcmRegistrationId() {
        return preferences.getString("gcmRegistrationId", null);
    }

    public int getGcmRegistrationAppVersion() {
        // 0 when no registration is stored, for example after clearGcmRegistration.
        return preferences.getInt("gcmRegistrationAppVersion", 0);
    }

    public void clearGcmRegistration() {
        preferences.edit()
                .remove("gcmRegistrationId")
                .remove("gcmRegistrationAppVersion")
                .apply();
    }

    public void setLastTeaserPopupReleaseId(long releaseId) {
        preferences.edit().putLong("lastTeaserPopupReleaseId", releaseId).apply();
    }

    public long getLastTeaserPopupReleaseId(long defaultReleaseId) {
        // The caller chooses the fallback, which is returned when no release id is stored or after
        // clearLastTeaserPopupReleaseId.
        return preferences.getLong("lastTeaserPopupReleaseId", defaultReleaseId);
    }

    public void clearLastTeaserPopupReleaseId() {
        preferences.edit().remove("lastTeaserPopupReleaseId").apply();
    }

    /**
     * Version of the stored content; nothing stored reads as 0.
     */
    public int getContentVersion() {
        return preferences.getInt("contentVersion", 0);
    }

    public void setContentFingerprint(final long fingerprint) {
        preferences.edit().putLong("contentFingerprint", fingerprint).apply();
    }

    public long getContentFingerprint() {
        // 0 stands for "not yet generated".
        long fingerprint = preferences.getLong("contentFingerprint", 0L);

        if (fingerprint == 0L) {
            // On the first read, the current epoch milliseconds become the fingerprint and are
            // stored, so later reads return the same value; a stored 0 triggers regeneration.
            fingerprint = new Date().getTime();
            setContentFingerprint(fingerprint);
        }

        return fingerprint;
    }

    public boolean isPushEnabled() {
        // Both the key and its default come from resources, so this reads the same entry the
        // settings screen writes.
        return preferences.getBoolean(context.getString(R.string.settings_key_push_enabled), context.getResources().getBoolean(R.bool.push_enabled_default));
    }

    public boolean isSendAnonymousTechnicalProblems() {
        return preferences.getBoolean(context.getString(R.string.settings_key_sendAnonymousTechnicalProblems), context.getResources().getBoolean(R.bool.sendTechnicalProblems_enabled_default));
    }

    public void setLanguageSelected() {
        preferences.edit().putBoolean("isLanguageSelected", true).apply();
    }

    public boolean isLanguageSelected() {
        return preferences.getBoolean("isLanguageSelected", false);
    }

    public String getSelectedLanguage() {
        // Falls back to the default language string resource when the user has not picked one.
        return preferences.getString(context.getString(R.string.settings_key_selectLanguage), context.getString(R.string.app_locale_default_language));
    }

    /**
     * A single string preference under a fixed key; getContent returns null until setContent
     * stores something.
     */
    public static class CachedContent extends PreferenceHolder<String> {

        CachedContent(SharedPreferences preferences, String key) {
            super(preferences, key);
        }

        public String getContent() {
            return getPreferences().getString(getKey(), null);
        }

        public void setContent(String content) {
            getPreferences().edit().putString(getKey(), content).apply();
        }
    }

    /**
     * Holds the store and key for subclasses; the package-private constructor limits creation to
     * this package.
     */
    public abstract static class PreferenceHolder<T> {
        private SharedPreferences preferences;
        private String key;

        protected SharedPreferences getPreferences() {
            return preferences;
        }

        protected String getKey() {
            return key;
        }

        PreferenceHolder(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }
    }

    private CachedContent faqContent;

    public CachedContent getFaqContent() {
        return faqContent;
    }

    private void initFaqContent() {
        // Created once by the constructor, so getFaqContent always returns the same holder for the
        // key "faqCachedContent".
        faqContent = new CachedContent(preferences, "faqCachedContent");
    }

    private CachedContent aboutImpressumContent;

    public CachedContent getAboutImpressumContent() {
        return aboutImpressumContent;
    }

    private void initAboutImpressumContent() {
        // Created once by the constructor for the key "aboutImpressumCachedContent".
        aboutImpressumContent = new CachedContent(preferences, "aboutImpressumCachedContent");
    }

    /* GA preferences */

    public void setGtmVisitorId(final String gtmVisitorId) {
        preferences.edit().putString("gtmVisitorID", gtmVisitorId).apply();
    }

    public String getGtmVisitorId() {
        return preferences.getString("gtmVisitorID", null);
    }

    public void setGtmFirstAppLaunchTracked() {
        preferences.edit().putBoolean("gtmFirstAppLaunchTracked", true).apply();
    }

    public boolean isGtmFirstAppLaunchTracked() {
        return preferences.getBoolean("gtmFirstAppLaunchTracked", false);
    }

    public CachedContent openCachedContent(final String key) {
        // Returns a new holder on each call; holders created with the same key read and write the
        // same stored value.
        return new CachedContent(preferences, key);
    }
}
