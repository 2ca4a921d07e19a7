/*
 * Turns user actions across login, settings, app updates, purchases, wallet delivery, installs and
 * search into Firebase Analytics events. Each public track method builds a Bundle with
 * screenBundle or eventBundle, which hold the ET type, the PC category and the PT action. It may
 * add item keys through putItemParams or other short keys, then passes the bundle to sendScreen,
 * sendScreenEvent, sendEvent or sendEventPair. All four end in dispatchEvent, which appends the
 * shared context keys, rewrites String values with truncateValues, and logs the bundle only when
 * analytics were enabled at construction. The logged event name comes from the send method used,
 * so it can differ from the bundle's ET value, and the visitor id is kept in AppPreferences so it
 * persists across launches.
 */
package com.quaravex.android.app.games.analytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaravex.android.app.games.application.Eligibility;
import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.utils.AppPreferences;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.HashUtils;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.config.dto.AppUpdateInfo;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.wallet.model.Subscription;
import com.quaravex.android.wallet.model.WalletItemType;
import com.quaravex.android.store.catalog.PricingModel;

import dz.ooredoo.android.app.store.R;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

public class AnalyticsTracker {

    /**
     * Null whenever analyticsEnabled is false; dispatchEvent checks the flag before touching it.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Assigned only in the constructor from a boolean resource, so a change to the flag takes
     * effect only in a new instance.
     */
    private boolean analyticsEnabled;
    private String environment;
    /**
     * Sent as DI with every event; like environment, it stays null when analytics are disabled.
     */
    private String androidId;
    /**
     * Sent as VI; loaded from preferences or generated in the constructor, and replaceable later
     * through setVisitorId.
     */
    private String visitorId;
    /**
     * Holds the persisted visitor id, the first-launch flag and the portal tracking id that
     * decides the marketing flavor.
     */
    private AppPreferences userSettings;
    /**
     * Queried on every dispatch to fill the AS login-state key.
     */
    private Eligibility eligibility;

    /**
     * The Eligibility and AppPreferences references are stored even when analytics are disabled.
     * The environment, device id, visitor id and Firebase instance are loaded only when the
     * analytics_enabled resource is true.
     */
    public AnalyticsTracker(Context context, Eligibility eligibility, AppPreferences userSettings) {
        analyticsEnabled =  context.getResources().getBoolean(R.bool.analytics_enabled);
        this.eligibility = eligibility;
        this.userSettings = userSettings;

        if(analyticsEnabled) {
            environment = context.getString(R.string.analytics_environment);
            androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            visitorId = this.userSettings.getGtmVisitorId();
            // A visitor id is generated only when preferences hold none, so later launches reuse
            // the same id until setVisitorId replaces it.
            if (visitorId == null) {
                generateVisitorId();
            }
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    /**
     * Builds a new visitor id and persists it through setVisitorId.
     */
    private void generateVisitorId() {
        // Concatenates the current time in milliseconds with a random integer from 1000 to 9999,
        // because Math.random()*9000+1000 lies in [1000, 10000) and the cast truncates; e.g. time
        // 1234567 and 4321 give "12345674321".
        final String clientTime = String.format(Locale.US, "%d%d", new Date().getTime(), (int) (Math.random() * 9000 + 1000));
        String id = clientTime;
        try {
            // The hashed value replaces the raw string; if MD5 is unavailable the error is logged
            // and the unhashed time-plus-random string is kept as the id.
            id = HashUtils.md5(clientTime);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e, "AnalyticsHelper failed to hash the visitorId, MD5 is not available");
        }
        setVisitorId(id);
    }

    /**
     * Updates the in-memory id used by later dispatches and writes it to preferences so the next
     * constructor picks it up.
     */
    public void setVisitorId(final String id) {
        visitorId = id;
        userSettings.setGtmVisitorId(visitorId);
    }

    /**
     * On the first call it sends two events, "First App Launch" then "Start App"; later calls send
     * only "Start App".
     */
    public void trackAppStart() {
        if (!userSettings.isGtmFirstAppLaunchTracked()) {
            sendScreenEvent("Event App Start", "First App Launch");
            // The flag is stored after the send, so if dispatch throws, for example on an unknown
            // portal tracking id, the first launch is reported again on the next call.
            userSettings.setGtmFirstAppLaunchTracked();
        }

        sendScreenEvent("Event App Start", "Start App");
    }

    public void trackInstallReferrer(final String campaign) {
        final Bundle bundle = screenBundle("Install Referrer", "Install Clicked");
        // CN is added only for a non-null, non-empty campaign; otherwise the bundle carries just
        // the screen keys.
        if (!AppUtils.isNullOrEmptyString(campaign)) {
            bundle.putString("CN", campaign);
        }
        sendScreen(bundle);
    }

    public void trackAutoLoginGetUrlFailed() {
        sendScreenEvent("Event Login", "Auto Login Failed get URL");
    }

    public void trackAutoLoginLcmTokenFailed() {
        sendScreenEvent("Event Login", "Auto Login Failed Login LCM Refresh Token");
    }

    public void trackAutoLoginOeTokenFailed() {
        sendScreenEvent("Event Login", "Auto Login Failed Login OE Refresh Token");
    }

    public void trackAutoLoginCancelled() {
        sendScreenEvent("Event Login", "Auto Login Cancelled");
    }

    public void trackAutoLoginSuccess() {
        sendScreenEvent("Event Login", "Auto Login Success");
    }

    public void trackLoginCancelled() {
        sendScreenEvent("Event Login", "Login cancelled");
    }

    public void trackLoginGetUrlFailed() {
        sendScreenEvent("Event Login", "Login failed Get URL");
    }

    public void trackLoginOeTokenFailed() {
        sendScreenEvent("Event Login", "Login failed login OE Refresh Token");
    }

    public void trackLoginSuccess() {
        sendScreenEvent("Event Login", "Login success");
    }

    public void trackLogoutByUser() {
        sendScreenEvent("Event Login", "Logout By User");
    }

    public void trackLogoutSessionExpired() {
        sendScreenEvent("Event Login", "Logout Session Expired");
    }

    public void trackLogoutRefreshFailed() {
        sendScreenEvent("Event Login", "Logout Cannot Refresh Token");
    }

    /**
     * Prefixes the item with "Menu "; e.g. item "Settings" gives the action "Menu Settings", which
     * is sent as "Menu_Settings".
     */
    public void trackMenu(final String item) {
        sendScreenEvent("Menu", String.format("Menu %s", item));
    }

    public void trackClearSearchHistory() {
        sendEventPair("Event Settings", "Settings Clear Search History");
    }

    public void trackClearSearchHistoryYes() {
        sendEventPair("Event Settings", "Settings Clear Search History Yes");
    }

    public void trackClearSearchHistoryNo() {
        sendEventPair("Event Settings", "Settings Clear Search History No");
    }

    public void trackTechProblemsOn() {
        sendEventPair("Event Settings", "Settings Send Anonymous Technical Problems Turned On");
    }

    public void trackTechProblemsOff() {
        sendEventPair("Event Settings", "Settings Send Anonymous Technical Problems Turned Off");
    }

    public void trackTeaserDialogNo() {
        sendScreenEvent("Event Popup", "Teaser Popup Dialog Clicked No");
    }

    public void trackTeaserDialogYes() {
        sendScreenEvent("Event Popup", "Teaser Popup Dialog Clicked Yes");
    }

    public void trackNewAppInfo(AppUpdateInfo appUpdateInfo) {
        sendEventPair("Event App Update", String.format("New App Info %s", appUpdateInfo.getVersionCode()));
    }

    public void trackUrlTypeUnsupported() {
        sendEventPair("Event App Update", "URL Type not Supported");
    }

    public void trackLinkSucceeded() {
        sendEventPair("Event App Update", "Link Succeeded");
    }

    public void trackLinkFailed() {
        sendEventPair("Event App Update", "Link Failed");
    }

    public void trackAppStoreSucceeded() {
        sendEventPair("Event App Update", "AppStore Succeeded");
    }

    public void trackAppStoreFailed() {
        sendEventPair("Event App Update", "AppStore Failed");
    }

    public void trackDownloadStorageNotWritable() {
        sendEventPair("Event App Update", "Download External Storage not Writable");
    }

    public void trackDownloadNoSpace() {
        sendEventPair("Event App Update", "Download no Space Left");
    }

    public void trackDownloadOtherError() {
        sendEventPair("Event App Update", "Download Other Error");
    }

    public void trackDownloadCancelled() {
        sendEventPair("Event App Update", "Download Cancelled");
    }

    public void trackDownloadSucceeded() {
        sendEventPair("Event App Update", "Download Succeeded");
    }

    /**
     * Adds the item keys and a PA paid amount stored as a double, which truncateValues leaves
     * untouched.
     */
    public void trackGamePurchaseSuccess(final Game game, final Price price) {
        final Bundle bundle = screenBundle("Purchase", "Purchase Game Success");
        putItemParams(bundle, game.getId(), game.getTitle(), game.getPublisher());
        double paidAmount;

        // CASH reports the price amount, so an amount of 2.50 gives PA 2.5; CREDIT reports 0; any
        // other payment method throws before anything is sent.
        switch (price.getPaymentMethod()) {
            case CASH:
                paidAmount = price.getAmount().doubleValue();
                break;

            case CREDIT:
                paidAmount = 0d;
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.US, "PriceType.%1$s is not supported!", price.getPaymentMethod()));
        }

        bundle.putDouble("PA", paidAmount);
        sendScreen(bundle);
    }

    public void trackGamePurchaseFailed(final Game game, final String packageName) {
        // The package name is appended to the action. Because "Purchase Game Failed " is 21
        // characters, truncation to 36 keeps only the first 15 characters of the name.
        final Bundle bundle = screenBundle("Purchase", String.format("Purchase Game Failed %s", packageName));
        putItemParams(bundle, game.getId(), game.getTitle(), game.getPublisher());
        sendScreen(bundle);
    }

    public void trackPurchaseCancel(final Game game) {
        sendPurchaseCancel(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendPurchaseCancel(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Purchase Cancel");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    public void trackRepurchaseReminderContinue(final Game game) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Repurchase Reminder Continue");
        putItemParams(bundle, game.getId(), game.getTitle(), game.getPublisher());
        sendScreen(bundle);
    }

    /**
     * Same action as the Game overload but without the AI, AN and AA item keys.
     */
    public void trackSubscriptionConfirm() {
        sendScreen(screenBundle("Purchase", "Click Subscription Confirm"));
    }

    public void trackSubscriptionConfirm(final Game game) {
        sendSubscriptionConfirm(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendSubscriptionConfirm(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Confirm");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    public void trackSubscriptionCancel() {
        sendScreen(screenBundle("Purchase", "Click Subscription Cancel"));
    }

    public void trackSubscriptionCancel(final Game game) {
        sendSubscriptionCancel(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendSubscriptionCancel(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Cancel");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    public void trackSubscriptionUpgradeConfirm(final Game game) {
        sendSubscriptionUpgradeConfirm(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendSubscriptionUpgradeConfirm(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Upgrade Confirm");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    public void trackSubscriptionUpgradeCancel(final Game game) {
        sendSubscriptionUpgradeCancel(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendSubscriptionUpgradeCancel(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Upgrade Cancel");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    public void trackSubscriptionUpsellConfirm(final Game game) {
        sendSubscriptionUpsellConfirm(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendSubscriptionUpsellConfirm(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Upsell Confirm");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    public void trackSubscriptionUpsellCancel(final Game game) {
        sendSubscriptionUpsellCancel(game.getId(), game.getTitle(), game.getPublisher());
    }

    private void sendSubscriptionUpsellCancel(final long id, final String name, final String publisher) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Upsell Cancel");
        putItemParams(bundle, id, name, publisher);
        sendScreen(bundle);
    }

    /**
     * SU carries the subscription id as a string, so like other strings it is underscored and cut
     * to 36 characters.
     */
    public void trackTeaserOverlayPurchase(final String subscriptionId) {
        final Bundle bundle = screenBundle("Event Popup", "Teaser Popup Overlay Clicked Purchase");
        bundle.putString("SU", subscriptionId);
        sendScreen(bundle);
    }

    public void trackTeaserOverlayLater(final String subscriptionId) {
        final Bundle bundle = screenBundle("Event Popup", "Teaser Popup Overlay Clicked Later");
        bundle.putString("SU", subscriptionId);
        sendScreen(bundle);
    }

    public void trackSubscriptionSuccess() {
        sendScreenEvent("Purchase", "Purchase Subscription Success");
    }

    /**
     * "Purchase Subscription Failed " is 29 characters, so after truncation only the first 7
     * characters of the subscription id remain in PT.
     */
    public void trackSubscriptionFailed(final String subscriptionId) {
        sendScreenEvent("Purchase", String.format("Purchase Subscription Failed %s", subscriptionId));
    }

    public void trackSubscriptionCancellationConfirm(final Subscription sub) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Cancellation Confirm");
        bundle.putString("SU", sub.getSubscriptionId());
        sendScreen(bundle);
    }

    public void trackSubscriptionCancellationCancel(final Subscription sub) {
        final Bundle bundle = screenBundle("Purchase", "Click Subscription Cancellation Cancel");
        bundle.putString("SU", sub.getSubscriptionId());
        sendScreen(bundle);
    }

    public void trackVoucherCancelled() {
        sendScreenEvent("Event Voucher", "Voucher Redeem Cancelled");
    }

    public void trackVoucherEvent(final String packageName) {
        sendScreenEvent("Event Voucher", packageName);
    }

    /**
     * The category depends on the wallet item type: GAME maps to "Event Mobile Game" and
     * HTML5_GAME to "Event HTML5 Game", with the package name used as the action.
     */
    public void trackWalletItemEvent(final WalletItem item, final String packageName) {
        Bundle bundle = null;
        final WalletItemType walletItemType = item.getWalletItemType();

        switch (walletItemType) {
            case GAME:
                bundle = screenBundle("Event Mobile Game", packageName);
                break;

            case HTML5_GAME:
                bundle = screenBundle("Event HTML5 Game", packageName);
                break;

            // Any other type throws, so the null initial bundle is never sent.
            default:
                throw new UnsupportedOperationException(String.format(Locale.US, "WalletItemType.%1$s is not supported!", walletItemType));
        }

        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendScreen(bundle);
    }

    /**
     * Built with eventBundle but sent through sendScreen, so ET is "Event" while the logged event
     * name is "Screen".
     */
    public void trackDeliveryHtml5Url(final WalletItem item) {
        final Bundle bundle = eventBundle("Event Mobile Game", "Delivery HTML5 URL To The Article Returned");
        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendScreen(bundle);
    }

    /**
     * The opposite pairing: ET is "Screen" but the bundle is logged under the name "Event".
     */
    public void trackDeviceCannotOpenHtml5(final WalletItem item) {
        final Bundle bundle = screenBundle("Event HTML5 Game", "Device Is Not Able To Open HTML5 Game");
        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendEvent(bundle);
    }

    public void trackHtml5GameEvent(final WalletItem item, final String packageName) {
        final Bundle bundle = screenBundle("Event HTML5 Game", packageName);
        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendScreen(bundle);
    }

    public void trackPlayMobileGame(final WalletItem item) {
        final Bundle bundle = screenBundle("Event Mobile Game", "Click Play Mobile Game");
        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendScreen(bundle);
    }

    public void trackRatingSubmit(final com.quaravex.android.store.catalog.Game gameDetail) {
        final Bundle bundle = screenBundle("Event Game", "Click Submit Rating");
        putItemParams(bundle, gameDetail.getId(), gameDetail.getTitle(), gameDetail.getPublisher());
        sendScreen(bundle);
    }

    /**
     * For these download records putItemParams receives the timestamp as AI and the URL as AA, so
     * the URL is cut to 36 characters and its spaces become underscores.
     */
    public void trackDeliveryExternalStorageNotWritable(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = eventBundle("Event Mobile Game", "Delivery Failed | External Storage Not Writable");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackDeliveryTimeout(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = eventBundle("Event Mobile Game", "Delivery Failed | Timeout");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackDeliveryIoError(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = eventBundle("Event Mobile Game", "Delivery Failed | IO Error Occurred During Downloading Wallet Item");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackDeliveryUnknownError(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = eventBundle("Event Mobile Game", "Delivery Failed | Unknown Error Occurred During Downloading Wallet Item");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackDeliveryDownloaded(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = eventBundle("Event Mobile Game", "Delivery Wallet Item Has Been Downloaded");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackDeliveryUserLost(final com.quaravex.android.app.games.wallet.WalletItem download) {
        sendDeliveryEvent(download, "Delivery Request Failed | User Lost");
    }

    public void trackDeliveryNoValidLicense(final com.quaravex.android.app.games.wallet.WalletItem download) {
        sendDeliveryEvent(download, "Delivery Failed | Article Has No More Valid License");
    }

    public void trackDeliveryNoArticle(final com.quaravex.android.app.games.wallet.WalletItem download) {
        sendDeliveryEvent(download, "Delivery Failed | No Article Exists For The Specified Id");
    }

    public void trackDeliveryNoSubscription(final com.quaravex.android.app.games.wallet.WalletItem download) {
        sendDeliveryEvent(download, "Delivery Failed | No Active Unlimited Subscription");
    }

    public void trackDeliveryUnknown(final com.quaravex.android.app.games.wallet.WalletItem download) {
        sendDeliveryEvent(download, "Delivery Failed | Unknown Error");
    }

    public void trackDeliveryUrlReturned(final com.quaravex.android.app.games.wallet.WalletItem download) {
        sendDeliveryEvent(download, "Delivery URL To The Article Returned");
    }

    /**
     * Shared by the delivery outcome methods above; its packageName argument becomes the PT action
     * text.
     */
    private void sendDeliveryEvent(final com.quaravex.android.app.games.wallet.WalletItem download, final String packageName) {
        final Bundle bundle = eventBundle("Event Mobile Game", packageName);
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    /**
     * Sends nothing unless the item has a business model category and a non-empty purchase
     * business model string.
     */
    public void trackInstallClick(final com.quaravex.android.wallet.model.WalletItem walletItem) {
        if ((walletItem.getBusinessModelCategory() != null) && !TextUtils.isEmpty(walletItem.getPurchaseBusinessModel())) {
            String template = null;
            final PricingModel businessModel = walletItem.getBusinessModelCategory();

            // The category picks a template and the purchase business model fills it; e.g.
            // ALL_YOU_CAN_EAT with model "M" gives "Click Install AYCE M".
            switch (businessModel) {
                case ALL_YOU_CAN_EAT:
                    template = "Click Install AYCE %s";
                    break;

                // FREE and FREEMIUM share one template, as do the two price-per-download
                // categories below.
                case FREE:
                case FREEMIUM:
                    template = "Click Install Free %s";
                    break;

                case CONTINGENT_SUBSCRIPTION:
                    template = "Click Install Contingent %s";
                    break;

                case PRICE_PER_DOWNLOAD_AND_INAPP:
                case PRICE_PER_DOWNLOAD:
                    template = "Click Install PPD %s";
                    break;

                // Unlisted categories throw before any bundle is built.
                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "BusinessModelCategory.%1$s is not supported!",
                            businessModel));
            }

            if (template != null) {
                final Bundle bundle = screenBundle("Event Mobile Game", String.format(template, walletItem.getPurchaseBusinessModel()));
                putItemParams(bundle, walletItem.getArticleId(), walletItem.getArticleTitle(), walletItem.getPublisher());
                sendScreen(bundle);
            }
        }
    }

    public void trackUpdateClick(final WalletItem item) {
        final Bundle bundle = screenBundle("Event Mobile Game", "Click Update");
        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendScreen(bundle);
    }

    public void trackUninstallClick(final WalletItem item) {
        final Bundle bundle = screenBundle("Event Mobile Game", "Click Uninstall Mobile Game");
        putItemParams(bundle, item.getArticleId(), item.getName(), item.getPublisher());
        sendScreen(bundle);
    }

    public void trackInstallParseFailed(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = screenBundle("Event Mobile Game", "Install Failed | Parse Package");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackInstallLocalFileFailed(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = screenBundle("Event Mobile Game", "Install Failed | To Set Local File URI And Package Name In Database");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackInstallCancelled(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = screenBundle("Event App", "Install Cancelled On Install Screen");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    public void trackInstallSucceeded(final com.quaravex.android.app.games.wallet.WalletItem download) {
        final Bundle bundle = screenBundle("Event App", "Install Succeeded On install Screen");
        putItemParams(bundle, download.getTimestamp(), download.getName(), download.getUrl());
        sendScreen(bundle);
    }

    /**
     * The timestamp, app name and package name fill AI, AN and AA. Like the other package
     * broadcast methods, this one logs under the "Event" name.
     */
    public void trackPackageAddedInstalled(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Install Package Added Broadcast For Already Installed");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageAddedNew(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Install Package Added Broadcast For Not Yet Installed");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageAddedDbFailed(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Install Package Added Broadcast Failed To Set As Installed In Database");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageAddedSucceeded(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Install Package Added Broadcast Succeeded");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageRemovedNotInstalled(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Uninstall Package Removed Broadcast For Not Installed");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageRemovedInstalled(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Uninstall Package Removed Broadcast For Installed");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageRemovedDbFailed(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Uninstall Package Removed Broadcast Failed To Set As Uninstalled In Database");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackPackageRemovedSucceeded(final long timestamp, final String name, final String packageName) {
        final Bundle bundle = eventBundle("Event App", "Uninstall Package Removed Broadcast Succeeded");
        putItemParams(bundle, timestamp, name, packageName);
        sendEvent(bundle);
    }

    public void trackShareGame(final com.quaravex.android.store.catalog.Game game, final String appName) {
        final Bundle bundle = screenBundle("Event Mobile Game", String.format("Click Share To %s", appName));
        putItemParams(bundle, game.getId(), game.getTitle(), game.getPublisher());
        sendScreen(bundle);
    }

    public void trackErrorPage(final String error) {
        sendScreenEvent("Error", String.format("Error Page %s", error));
    }

    /**
     * ST holds the search term as a String, so it is underscored and cut to 36 characters, while
     * SR stays an int.
     */
    public void trackSearchResult(final String searchTerm, final int numResults) {
        final Bundle bundle = screenBundle("Search", "Search Result");
        bundle.putString("ST", searchTerm);
        bundle.putInt("SR", numResults);
        sendScreen(bundle);
    }

    /**
     * Same as trackSearchResult plus SP for the page number, under the same "Search Result"
     * action.
     */
    public void trackSearchResultPaged(final String searchTerm, final int numResults, final int page) {
        final Bundle bundle = screenBundle("Search", "Search Result");
        bundle.putString("ST", searchTerm);
        bundle.putInt("SR", numResults);
        bundle.putInt("SP", page);
        sendScreen(bundle);
    }

    /**
     * AI is stored as a long and so is not truncated; AN and AA are strings and are rewritten by
     * truncateValues.
     */
    public void putItemParams(final Bundle bundle, final long id, final String name, final String provider) {
        bundle.putLong("AI", id);
        bundle.putString("AN", name);
        bundle.putString("AA", provider);
    }

    /**
     * Sends a prepared bundle under the Firebase event name "Screen", whatever its ET value.
     */
    public void sendScreen(final Bundle bundle) {
        dispatchEvent("Screen", bundle);
    }

    /**
     * Builds a screen bundle from the category and action and sends it as "Screen".
     */
    public void sendScreenEvent(final String category, final String action) {
        dispatchEvent("Screen", screenBundle(category, action));
    }

    /**
     * Creates a fresh Bundle with ET "Screen", the category as PC and the action as PT;
     * eventBundle differs only in its ET value.
     */
    public Bundle screenBundle(final String category, final String action) {
        final Bundle bundle = new Bundle();

        bundle.putString("ET", "Screen");
        bundle.putString("PC", category);
        bundle.putString("PT", action);

        return bundle;
    }

    /**
     * Sends a prepared bundle under the event name "Event".
     */
    private void sendEvent(final Bundle bundle) {
        dispatchEvent("Event", bundle);
    }

    private void sendEventPair(final String category, final String action) {
        dispatchEvent("Event", eventBundle(category, action));
    }

    private Bundle eventBundle(final String category, final String action) {
        final Bundle bundle = new Bundle();

        bundle.putString("ET", "Event");
        bundle.putString("PC", category);
        bundle.putString("PT", action);

        return bundle;
    }

    /**
     * Returns without changing the bundle when analytics are disabled. Otherwise it adds the
     * shared keys, which replace any same-named keys set earlier, then truncates and logs.
     */
    private void dispatchEvent(final String eventName, final Bundle bundle) {
        if(analyticsEnabled) {
            bundle.putString("EN", environment);
            bundle.putString("CO", "Games");
            bundle.putString("CH", "APP Android");
            bundle.putString("DI", androidId);
            bundle.putString("VI", visitorId);
            bundle.putString("PN", "dz.example.android.app.store");
            // marketingFlavor throws for unknown tracking ids, so the exception reaches the
            // calling track method and the event is not logged.
            bundle.putString("MF", marketingFlavor());
            bundle.putString("AV", "1.0.0");
            // Eligibility is asked on every dispatch, so the login state reflects the moment of
            // sending.
            bundle.putString("AS", eligibility.isEligible() ? "Logged in" : "Not logged in");

            // Runs after all shared keys are added, so they are rewritten too: "APP Android" is
            // sent as "APP_Android" and "Not logged in" as "Not_logged_in".
            truncateValues(bundle);

            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Maps the portal tracking id from preferences to the MF value: 1 gives "ONPORTAL", 2 gives
     * "OFFPORTAL", and any other value throws IllegalArgumentException.
     */
    private String marketingFlavor() {
        final int trackingId = userSettings.getPortalTrackingId();
        String marketingFlavor;

        switch (trackingId) {
            case 1:
                marketingFlavor = "ONPORTAL";
                break;

            case 2:
                marketingFlavor = "OFFPORTAL";
                break;

            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Invalid Value: %s for the Marketing Flavor", trackingId));
        }

        return marketingFlavor;
    }

    /**
     * Only String values change; long, int and double values such as AI, PA, SR and SP pass
     * through, and null values are skipped.
     */
    private void truncateValues(final Bundle bundle) {
        for (final String key : bundle.keySet()) {
            final Object rawValue = bundle.get(key);

            if (rawValue != null) {
                // String values get spaces replaced by underscores and are cut to at most 36 characters
                if (rawValue instanceof String) {
                    String value = ((String) rawValue).replace(" ", "_");

                    // Exactly 36 characters are kept; e.g. "Delivery Failed | Unknown Error
                    // Occurred During Downloading Wallet Item" becomes
                    // "Delivery_Failed_|_Unknown_Error_Occu".
                    if (value.length() > 36) {
                        value = value.substring(0, 36);
                    }

                    // The key already exists, so this replaces its value rather than adding a key
                    // during the loop.
                    bundle.putString(key, value);
                }
            }
        }
    }
}
