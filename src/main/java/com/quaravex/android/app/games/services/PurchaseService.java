/*
 * Drives one purchase at a time for a game, taking commands from bound clients as Message codes
 * and sending progress back to them as messages. A start request (6 or 12) sends the game-details
 * and payment-options requests together; resendLast waits for both results, then either reports an
 * error, picks or offers a payment option, or syncs returned wallet items. A payment request
 * follows once an option is applied directly or comes back from a client through message 8. A
 * successful payment syncs the local wallet rows through an asynchronous query and batch, then
 * fetches subscription info, and finishPurchase finally broadcasts state, flag and purchase data
 * as message 6. The purchase state fields are shared across these asynchronous steps; lock guards
 * purchaseActive, and clearPurchaseState resets the rest when a new purchase starts or on reset.
 */
package com.quaravex.android.app.games.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.quaravex.android.app.games.communication.services.oe.GetGameDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetPaymentOptionsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetPaymentOptionsV2IntentService;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionInfoIntentService;
import com.quaravex.android.app.games.communication.services.oe.PaymentIntentService;
import com.quaravex.android.app.games.communication.services.oe.PaymentV2IntentService;
import com.quaravex.android.app.games.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.games.database.contentprovider.MyContentProvider;
import com.quaravex.android.app.games.database.contentprovider.changes.ContentChangeInfo;
import com.quaravex.android.app.games.database.wallet.ItemState;
import com.quaravex.android.app.games.model.Game;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.Callback;
import com.quaravex.android.app.games.utils.TeaserIntents;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.store.catalog.PricingModel;
import com.quaravex.android.payment.ConsumerError;
import com.quaravex.android.payment.DialogType;
import com.quaravex.android.payment.PaymentInfo;
import com.quaravex.android.payment.PaymentMethod;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.payment.PurchaseType;
import com.quaravex.android.payment.RelatedWallet;
import com.quaravex.android.payment.SubscriptionInfo;
import com.quaravex.android.store.catalog.Price;
import com.quaravex.android.wallet.model.WalletItem;

import dz.ooredoo.android.app.store.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs one purchase process with possibly multiple service accesses and handles existing wallet items.
 *
 */
public class PurchaseService extends AbstractService {

    /**
     * Guards the active purchase.
     */
    private final Object lock = new Object();
    /**
     * Replaced in clearLast and used for the wallet row query (token 1) and the wallet batch
     * (token 2); both completions come back through queryListener.
     */
    private ContentQueryHandler queryHandler;

    /**
     * Six feature switches read once from boolean resources in onCreate; they pick between the V1
     * and V2 service variants and turn optional behaviour on or off.
     */
    private boolean paymentOptionsV2Available;
    private boolean paymentV2Available;
    private boolean articleErrorDescriptionAvailable;
    private boolean paymentErrorAvailable;
    private boolean repurchaseReminderEnabled;
    private boolean autoUseTrialSubscription;

    /*
     * Purchase state fields.
     */
    private Purchase purchaseData;
    /**
     * Set from a payment-options result with info 2 or from a successful payment result; read by
     * the wallet sync, saveWalletItemsLocally and downloadPurchasedItems, and nulled by
     * clearPurchaseState.
     */
    private WalletItem[] walletItems;
    /**
     * Sent to clients as "state": 3 whenever a service returns result code 1, 2 on an error-reason
     * path and as the cleared default, 1 on the paths that read "info".
     */
    private int state;
    /**
     * Sent to clients as "flag"; each branch maps an errorReason or info value to it, and
     * handleWalletUpdate sets 10.
     */
    private int flag;
    /**
     * Both cost values are sent only when purchaseData is non-null, so a reset notification omits
     * them.
     */
    private boolean articlePurchaseCost;
    private boolean purchaseCost;
    /**
     * Set only when a payment result reports infoSubscriptionIsPurchased 2; after subscription
     * info arrives it decides between message 5 and finishing.
     */
    private boolean subscriptionRefreshNeeded;
    /**
     * These two flags gate resendLast, so the details and options results may arrive in either
     * order; the second one to arrive triggers the decision.
     */
    private boolean gameDetailsReceived;
    private boolean paymentOptionsReceived;
    /**
     * Result code and data of the payment-options call, cached until resendLast can use them; the
     * game-details result code is not kept.
     */
    private int resultCode;
    private Bundle resultBundle;
    /*
     * End purchase state fields.
     */
    private boolean purchaseActive;
    /**
     * Holds the what of the message most recently dispatched when a payment result arrives; the
     * value 12 makes onPaymentResult send an extra wallet-update notification.
     */
    private int lastMessageWhat;

    /**
     * Wraps the purchase under the "purchaseData" key, which startPurchase and updatePurchaseData
     * read.
     */
    public static Bundle createPurchaseBundle(Purchase purchaseData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchaseData", purchaseData);
        return bundle;
    }

    /**
     * Same bundle as createPurchaseBundle but rejects purchases without a selected payment option,
     * because message 8 goes straight to startPaymentRequest, which reads that option's id and
     * package id.
     */
    public static Bundle createPurchaseBundleChecked(Purchase purchaseData) {
        if (purchaseData.getPaymentOption() == null) {
            throw new IllegalArgumentException(String.format(Locale.US, "%1$d needs selected payment option!", 8));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchaseData", purchaseData);
        return bundle;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Configuration is fixed for the service's lifetime; changing these resources takes effect
        // only on the next onCreate.
        paymentOptionsV2Available = getResources().getBoolean(R.bool.getPaymentOptionsV2_available);
        paymentV2Available = getResources().getBoolean(R.bool.paymentV2_available);
        articleErrorDescriptionAvailable = getResources().getBoolean(R.bool.articlePurchaseResult_errorConsumerDescription_available);
        paymentErrorAvailable = getResources().getBoolean(R.bool.paymentError_available);
        repurchaseReminderEnabled = getResources().getBoolean(R.bool.popupConfig_articlePurchaseRepurchaseReminderEnabled_available);
        autoUseTrialSubscription = getResources().getBoolean(R.bool.gamePurchase_autoUseTrialSubscription_enabled);

        // Must run before any purchase starts, as the wallet sync uses queryHandler.
        clearLast();
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The superclass sees the message first; the what is recorded only afterwards.
        super.dispatchMessage(msg);

        lastMessageWhat = msg.what;
        switch (msg.what) {
            case 1:
                // Messages 1 and 2 register and unregister the sender's replyTo messenger as a
                // receiver of sendMessage replies.
                bindMessenger(msg.replyTo);
                break;
            case 2:
                unbindMessenger(msg.replyTo);
                break;
            case 5:
                replyWithGameId();
                break;
            case 6:
                startPurchase(msg);
                break;
            case 7:
                retryPaymentOptions();
                break;
            case 8:
                updatePurchaseData(msg);
                break;
            case 9:
                resetPurchase();
                break;
            case 10:
                // Downloads are started before resetState, because resetState nulls walletItems
                // and would leave nothing to download.
                downloadPurchasedItems();
                resetState();
                break;
            case 11:
                resetState();
                break;
            case 12:
                // Starts a purchase the same way as 6; the difference shows later through
                // lastMessageWhat, when a successful payment also sends a flag-10 update.
                startPurchase(msg);
                break;
        }
    }

    /**
     * Routes each intent-service result by its tag; V1 and V2 payment-options and payment results
     * share one handler each, and results with any other tag are ignored.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData, String tag) {
        if (GetGameDetailsIntentService.TAG.equals(tag)) {
            onGameDetailsResult(resultCode, resultData);
        } else if (GetPaymentOptionsIntentService.TAG.equals(tag)) {
            onPaymentOptionsResult(resultCode, resultData);
        } else if (GetPaymentOptionsV2IntentService.TAG.equals(tag)) {
            onPaymentOptionsResult(resultCode, resultData);
        } else if (PaymentIntentService.TAG.equals(tag)) {
            onPaymentResult(resultCode, resultData);
        } else if (PaymentV2IntentService.TAG.equals(tag)) {
            onPaymentResult(resultCode, resultData);
        } else if (GetSubscriptionInfoIntentService.TAG.equals(tag)) {
            onSubscriptionInfoResult(resultCode, resultData);
        }
    }

    private void clearLast() {
        // A new handler with the shared listener; any previous handler is simply dropped.
        queryHandler = new ContentQueryHandler(getContentResolver());
        queryHandler.setListener(queryListener);
    }

    /**
     * Replies with message 2 holding the active game's id, or 0 when no purchase is active; both
     * fields are read under lock so they match.
     */
    private void replyWithGameId() {
        Bundle bundle = new Bundle();
        synchronized (lock) {
            bundle.putLong("gameId", purchaseActive ? purchaseData.getGame().getId() : 0);
        }
        sendMessage(2, bundle);
    }

    private void startPurchase(Message msg) {
        Purchase purchaseData = msg.getData().getParcelable("purchaseData");
        if (purchaseData == null) {
            // A start message without purchase data is a programming error and throws rather than
            // being ignored.
            throw new IllegalArgumentException(String.format(Locale.US, "%1$d must contain %2$s", msg.what, "purchaseData"));
        }
        synchronized (lock) {
            // A start request while a purchase is active is dropped silently; only one purchase
            // runs at a time.
            if (!purchaseActive) {
                clearPurchaseState();
                purchaseActive = true;
                this.purchaseData = purchaseData;
                // Both requests go out at once; their results return through onResult and meet in
                // resendLast.
                requestGameDetails();
                requestPaymentOptions();
            }
        }
    }

    private void requestGameDetails() {
        Intent gameDetailsIntent = GetGameDetailsIntentService.buildIntent(this, purchaseData.getGame().getId());
        sendWithResultReceiver(gameDetailsIntent);
    }

    private void onGameDetailsResult(int resultCode, Bundle resultData) {
        // Marked as received even on failure, so a failed details call never blocks resendLast;
        // the purchase then keeps the game it was started with.
        gameDetailsReceived = true;

        if (resultCode == -1) {
            com.quaravex.android.store.catalog.Game gameInformation = resultData.getParcelable("gameInformation");
            if (gameInformation == null)
                throw AppUtils.newDidNotReturnForException(GetGameDetailsIntentService.TAG, "gameInformation", purchaseData.getGame().getId());

            // On result code -1 the game is replaced by one built from the fetched details, which
            // later steps read for price and payment method.
            Game game = Game.fromDetails(gameInformation);
            purchaseData.setGame(game);
        }

        resendLast();
    }

    private void requestPaymentOptions() {
        Intent getPaymentOptionsIntent = null;
        // The V2 variant returns a PaymentInfo parcel, the V1 variant a plain option array;
        // resendLast reads whichever key matches this switch.
        if (paymentOptionsV2Available) {
            getPaymentOptionsIntent = GetPaymentOptionsV2IntentService.buildIntent(this, purchaseData.getGame().getId());
        } else {
            getPaymentOptionsIntent = GetPaymentOptionsIntentService.buildIntent(this, purchaseData.getGame().getId());
        }
        sendWithResultReceiver(getPaymentOptionsIntent);
    }

    private void onPaymentOptionsResult(int resultCode, Bundle resultData) {
        paymentOptionsReceived = true;
        // Kept for resendLast, which also runs when the details result is the later of the two.
        this.resultCode = resultCode;
        this.resultBundle = resultData;

        resendLast();
    }

    /**
     * Does nothing until both results are in. Then result code 1 finishes with state 3, any code
     * other than -1 reports an error with state 2, and -1 reads "info" from the options data.
     */
    public void resendLast() {
        if (gameDetailsReceived && paymentOptionsReceived) {
            if (resultCode == 1) {
                state = 3;
                finishPurchase();
            } else if (resultCode != -1) {
                // The pricing model comes from the game's price, falling back to the secondary
                // game's price; with no model at all the purchase is treated as chargeable, e.g.
                // both prices null gives articlePurchaseCost true.
                Price price = purchaseData.getGame().getPrice();
                PricingModel pricingModel = null;
                if (price != null) {
                    pricingModel = price.getPricingModel();
                } else if (purchaseData.getSecondaryGame() != null) {
                    Price anotherPrice = purchaseData.getSecondaryGame().getPrice();
                    if (anotherPrice != null) {
                        pricingModel = anotherPrice.getPricingModel();
                    }
                }
                articlePurchaseCost = (pricingModel == null) || pricingModel.isChargeable();
                purchaseCost = articlePurchaseCost;
                state = 2;
                // Maps errorReason 1 to flag 4, 3 to 7, 4 to 8; any other value, including 0 when
                // the key is missing, gives flag 1.
                switch (resultBundle.getInt("errorReason")) {
                    case 1:
                        flag = 4;
                        break;
                    case 3:
                        flag = 7;
                        break;
                    case 4:
                        flag = 8;
                        break;
                    default:
                        flag = 1;
                        break;
                }
                finishPurchase();
            } else {
                state = 1;
                int info = resultBundle.getInt("info");
                // Info 1 carries payment options and info 2 carries wallet items; any other value
                // throws.
                switch (info) {
                    case 1:
                        if (paymentOptionsV2Available) {
                            PaymentInfo paymentInfo = resultBundle.getParcelable("paymentOptionsResponse");
                            if (paymentInfo == null) {
                                throw AppUtils.newDidNotReturnForException(GetPaymentOptionsV2IntentService.TAG, "paymentOptionsResponse",
                                        purchaseData.getGame().getId());
                            }
                            Logger.info("PurchaseService: Got %1$d payment options.", paymentInfo.getPaymentOptions().length);
                            purchaseData.setPaymentOptions(paymentInfo.getPaymentOptions());
                            purchaseData.setDescription(paymentInfo.getLegalText());
                            // With the reminder enabled, a free purchase whose options allow
                            // unlimited repurchase is sent to clients as message 3 instead of
                            // going through option selection.
                            if (repurchaseReminderEnabled && purchaseData.isFree() && paymentInfo.isUnlimitedRepurchase()) {
                                startArticlePurchase();
                            } else {
                                handlePaymentOptions();
                            }
                        } else {
                            PaymentOption[] paymentOptions = (PaymentOption[]) resultBundle.getParcelableArray("paymentOptions");
                            if (paymentOptions == null) {
                                throw AppUtils.newDidNotReturnForException(GetPaymentOptionsIntentService.TAG, "paymentOptions",
                                        purchaseData.getGame().getId());
                            }
                            Logger.info("PurchaseService: Got %1$d payment options.", paymentOptions.length);
                            purchaseData.setPaymentOptions(paymentOptions);
                            handlePaymentOptions();
                        }
                        break;
                    case 2:
                        // Info 2 means wallet items exist; they are synced and the purchase
                        // finishes from finishCallback after the local batch.
                        walletItems = (WalletItem[]) resultBundle.getParcelableArray("walletItems");
                        handleWalletItems();
                        break;
                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US, "Result info %1$d of %2$s is not implemented.", info,
                                GetPaymentOptionsIntentService.TAG));
                }
            }
        }
    }

    /**
     * Reports flag 2 with state 1; the cost values come from whether any wallet item needs the
     * wallet. Skipped if the purchase was reset in the meantime.
     */
    private void handleWalletItems() {
        synchronized (lock) {
            if (purchaseActive) {
                state = 1;
                flag = 2;
                articlePurchaseCost = TeaserIntents.anyNeedsWallet(walletItems);
                purchaseCost = articlePurchaseCost;

                syncWallet(finishCallback);
            }
        }
    }

    /**
     * Sends a flag-10 notification without finishing, so the purchase stays active and the wallet
     * sync that follows continues the flow.
     */
    private void handleWalletUpdate() {
        synchronized (lock) {
            if (purchaseActive) {
                state = 1;
                flag = 10;
                articlePurchaseCost = TeaserIntents.anyNeedsWallet(walletItems);
                purchaseCost = articlePurchaseCost;

                notifyStateChanged();
            }
        }
    }

    /**
     * Runs after the wallet batch; the active check stops a second notification when the purchase
     * was already reset.
     */
    private Callback finishCallback = new Callback() {
        @Override
        public void invoke() {
            synchronized (lock) {
                if (purchaseActive) finishPurchase();
            }
        }
    };

    /**
     * Auto-applies the only option in a few cases and otherwise asks clients to choose. With more
     * than one option a choice is always requested. With exactly one, e.g. a CREDIT option on a
     * game whose price method is CREDIT, it is applied directly unless it is an UPGRADE.
     */
    private void handlePaymentOptions() {
        synchronized (lock) {
            if (purchaseActive) {
                PaymentOption[] paymentOptions = purchaseData.getPaymentOptions();
                if (paymentOptions.length == 1) {
                    PaymentOption paymentOption = paymentOptions[0];
                    PaymentMethod cheapestMethod = purchaseData.getGame().getPrice().getPaymentMethod();
                    PaymentMethod paymentOptionMethod = paymentOption.getPrice().getPaymentMethod();
                    // Method differs from the game price's method: only a CREDIT USAGE option
                    // priced ALL_YOU_CAN_EAT is taken automatically.
                    if (paymentOptionMethod != cheapestMethod) {
                        if (paymentOption.getPurchaseType() == PurchaseType.USAGE && paymentOptionMethod == PaymentMethod.CREDIT
                                && paymentOption.getPrice().getPricingModel() == PricingModel.ALL_YOU_CAN_EAT) {
                            // package has all you can eat -> select it
                            applyPaymentOption(paymentOption);
                            return;
                        }

                        startPaymentOptionSelection();
                        return;
                    } else {
                        if (paymentOptionMethod == PaymentMethod.CREDIT) {
                            if (paymentOption.getPurchaseType() == PurchaseType.UPGRADE) {
                                startPaymentOptionSelection();
                            } else {
                                applyPaymentOption(paymentOption);
                            }
                            return;
                        }
                        // Same CASH method: applied when both the game price and the option are
                        // subscriptions, or when it is a trial subscription and auto trial use is
                        // enabled.
                        if (paymentOptionMethod == PaymentMethod.CASH) {
                            if (purchaseData.getGame().getPrice().isSubscription() && paymentOption.getPrice().isSubscription()) {
                                applyPaymentOption(paymentOption);
                                return;
                            } else if (autoUseTrialSubscription && paymentOption.isTrialSubscription()) {
                                applyPaymentOption(paymentOption);
                                return;
                            }
                            startPaymentOptionSelection();
                            return;
                        }

                        // Any other shared payment method always needs a client choice.
                        startPaymentOptionSelection();
                    }
                } else {
                    startPaymentOptionSelection();
                }
            }
        }
    }

    /**
     * Skips the client round trip; the payment request starts with this option straight away.
     */
    private void applyPaymentOption(PaymentOption paymentOption) {
        purchaseData.setPaymentOption(paymentOption);
        startPaymentRequest();
    }

    /**
     * Message 4 hands the purchase to clients for a choice; updatePurchaseData (message 8) is the
     * handler that continues from a chosen option.
     */
    private void startPaymentOptionSelection() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchaseData", purchaseData);
        sendMessage(4, bundle);
    }

    private void updatePurchaseData(Message msg) {
        synchronized (lock) {
            if (purchaseActive) {
                // Replaces the whole purchase with the client's copy, which must carry a selected
                // payment option, as checked by createPurchaseBundleChecked.
                purchaseData = msg.getData().getParcelable("purchaseData");
                startPaymentRequest();
            }
        }
    }

    private void startPaymentRequest() {
        long gameId = purchaseData.getGame().getId();
        String paymentId = purchaseData.getPaymentOption().getId();
        String packageId = purchaseData.getPaymentOption().getPackageId();
        // True only for options whose purchase flow type is OE_NATIVE and that are a purchase or
        // an upgrade; both service variants receive it.
        boolean oeCanStartForPurchase = purchaseData.getPaymentOption().getPurchaseFlowType() == DialogType.OE_NATIVE
                && purchaseData.getPaymentOption().isPurchaseOrUpgrade();

        Intent paymentIntent = paymentV2Available ? PaymentV2IntentService.createIntent(this, gameId, paymentId, packageId, oeCanStartForPurchase)
                : PaymentIntentService.createIntent(this, gameId, paymentId, packageId, oeCanStartForPurchase);
        sendWithResultReceiver(paymentIntent);
    }

    private void onPaymentResult(int resultCode, Bundle resultData) {
        // Result code 1 ends the purchase with state 3 and skips subscription tracking and the
        // wallet sync.
        if (resultCode == 1) {
            state = 3;
            finishPurchase();
        } else {
            // Subscription tracking runs before the success/error split, so both paths record it;
            // a missing key reads as 0 and tracks nothing.
            switch (resultData.getInt("infoSubscriptionIsPurchased")) {
                case 2:
                    getAppDataStore().trackSubscriptionSuccess();
                    // A refresh follows only for cancelable purchases that are not an auto-used
                    // trial, e.g. cancelable with auto trial on and a trial option gives false.
                    subscriptionRefreshNeeded = purchaseData.isCancelable() && !(autoUseTrialSubscription && purchaseData.getPaymentOption().isTrialSubscription());
                    break;
                case 3:
                    getAppDataStore().trackSubscriptionFailed("Purchase article failed");
                    break;
            }

            // Error path: state 2 with flags 3, 5, 8, 6 and 9 for errorReason 1, 3, 4, 5 and 6,
            // otherwise 1. Subscription info is still requested afterwards, so the flow ends in
            // onSubscriptionInfoResult.
            if (resultCode != -1) {
                articlePurchaseCost = purchaseData.getPaymentOption().getPrice().getPricingModel().isChargeable();
                purchaseCost = TeaserIntents.requiresPayment(purchaseData.getPaymentOption());
                state = 2;
                switch (resultData.getInt("errorReason")) {
                    case 1:
                        flag = 3;
                        break;
                    case 3:
                        if (paymentV2Available) {
                            // With V2 and payment errors enabled, reasons 3, 4 and 6 require a
                            // ConsumerError and throw without one; its consumer description is put
                            // on the purchase and marked active for display.
                            if (paymentErrorAvailable) {
                                ConsumerError purchaseError = (ConsumerError) resultData.getParcelable("paymentError");
                                if (purchaseError == null) {
                                    throw AppUtils.newDidNotReturnException(PaymentV2IntentService.TAG, "paymentError");
                                }
                                purchaseData.setActive(true);
                                purchaseData.setMessage(purchaseError.getConsumerDescription());
                            }
                        }
                        flag = 5;
                        break;
                    case 4:
                        if (paymentV2Available) {
                            if (paymentErrorAvailable) {
                                ConsumerError purchaseError = (ConsumerError) resultData.getParcelable("paymentError");
                                if (purchaseError == null) {
                                    throw AppUtils.newDidNotReturnException(PaymentV2IntentService.TAG, "paymentError");
                                }
                                purchaseData.setActive(true);
                                purchaseData.setMessage(purchaseError.getConsumerDescription());
                            }
                        }
                        flag = 8;
                        break;
                    case 5:
                        // Under V2 reason 5 only checks that an article purchase result was
                        // returned; its contents are not used.
                        if (paymentV2Available && (SubscriptionInfo) resultData.getParcelable("articlePurchaseResult") == null) {
                            throw AppUtils.newDidNotReturnException(PaymentV2IntentService.TAG, "articlePurchaseResult");
                        }
                        flag = 6;
                        break;
                    case 6:
                        if (paymentV2Available) {
                            if (paymentErrorAvailable) {
                                ConsumerError purchaseError = (ConsumerError) resultData.getParcelable("paymentError");
                                if (purchaseError == null) {
                                    throw AppUtils.newDidNotReturnException(PaymentV2IntentService.TAG, "paymentError");
                                }
                                purchaseData.setActive(true);
                                purchaseData.setMessage(purchaseError.getConsumerDescription());
                            }
                        }
                        flag = 9;
                        break;
                    default:
                        if (paymentV2Available) {
                            if (paymentErrorAvailable) {
                                ConsumerError purchaseError = (ConsumerError) resultData.getParcelable("paymentError");
                                // For unlisted reasons the error parcel is optional and used only
                                // when present.
                                if (purchaseError != null) {
                                    purchaseData.setActive(true);
                                    purchaseData.setMessage(purchaseError.getConsumerDescription());
                                }
                            }
                        }
                        flag = 1;
                        break;
                }
                requestSubscriptionInfo();
            } else {
                // Success path: info 1 sets flag 1 and info 2 sets flag 2, both taking wallet
                // items from the V2 or V1 result before the wallet sync and the subscription info
                // request.
                int info = resultData.getInt("info");
                switch (info) {
                    case 1:
                        flag = 1;
                        if (paymentV2Available) {
                            SubscriptionInfo articlePurchaseResult = (SubscriptionInfo) resultData.getParcelable("articlePurchaseResult");
                            if (articlePurchaseResult == null) {
                                throw AppUtils.newDidNotReturnForException(PaymentV2IntentService.TAG, "articlePurchaseResult",
                                        purchaseData.getGame().getId());
                            }
                            walletItems = articlePurchaseResult.getWalletItems();
                        } else {
                            RelatedWallet purchaseResult = resultData.getParcelable("purchaseResult");
                            if (purchaseResult == null) {
                                throw AppUtils.newDidNotReturnForException(PaymentIntentService.TAG, "purchaseResult", purchaseData.getGame().getId());
                            }
                            walletItems = purchaseResult.getItems();
                        }
                        // After a start through message 12, clients also get a flag-10
                        // notification, and flag stays 10 for later notifications.
                        if (lastMessageWhat == 12) {
                            handleWalletUpdate();
                        }
                        syncWallet(subscriptionInfoCallback);
                        break;
                    case 2:
                        flag = 2;
                        if (paymentV2Available) {
                            SubscriptionInfo articlePurchaseResult = (SubscriptionInfo) resultData.getParcelable("articlePurchaseResult");
                            if (articlePurchaseResult == null) {
                                throw AppUtils.newDidNotReturnForException(PaymentV2IntentService.TAG, "articlePurchaseResult",
                                        purchaseData.getGame().getId());
                            }
                            // Only info 2 may carry a consumer description, shown when that switch
                            // is on.
                            if (articleErrorDescriptionAvailable) {
                                purchaseData.setActive(true);
                                purchaseData.setMessage(articlePurchaseResult.getConsumerDescription());
                            }
                            walletItems = articlePurchaseResult.getWalletItems();
                        } else {
                            walletItems = (WalletItem[]) resultData.getParcelableArray("walletItems");
                        }
                        if (lastMessageWhat == 12) {
                            handleWalletUpdate();
                        }
                        syncWallet(subscriptionInfoCallback);
                        break;
                    default:
                        throw new UnsupportedOperationException(String.format(Locale.US, "Result info %1$d of %2$s is not implemented.", info,
                                PaymentIntentService.TAG));
                }
                // Set after the switch, so handleWalletUpdate's earlier notification carries its
                // own values; here purchaseCost depends on the selected option rather than on the
                // wallet items.
                articlePurchaseCost = TeaserIntents.anyNeedsWallet(walletItems);
                purchaseCost = TeaserIntents.requiresPayment(purchaseData.getPaymentOption());
                state = 1;
            }
        }
    }

    /**
     * Chain: query the stored rows for the items, batch inserts and updates, save the items
     * through the app component, then invoke the callback.
     */
    private void syncWallet(Callback updateCallback) {
        queryKnownWalletItems(updateCallback);
    }

    private void saveWalletItemsLocally() {
        List<com.quaravex.android.app.games.database.wallet.WalletItem> items = new ArrayList<>();
        for (WalletItem i : walletItems) {
            // Items delivered online are stored as INVALID, all others as NEW.
            ItemState state = i.isOnlineDelivery() ? ItemState.INVALID : ItemState.NEW;
            items.add(com.quaravex.android.app.games.database.wallet.WalletItem.fromRemoteItem(i, state));
        }
        // Runs only after the batch succeeded, on the same walletItems field.
        getAppComponent().putAllItems(items, false);
    }

    private void queryKnownWalletItems(Callback updateCallback) {
        queryWalletRows(walletItems, updateCallback);
    }

    /**
     * Builds one OR clause per item, e.g. three items give "_id=? OR _id=? OR _id=?" with three id
     * arguments; the capacity of 9 chars per item covers this.
     */
    private void queryWalletRows(WalletItem[] walletItems, Callback updateCallback) {
        String subSelection = "_id=?";

        StringBuilder selection = new StringBuilder((subSelection.length() + " OR ".length()) * walletItems.length);
        String[] selectionArgs = new String[walletItems.length];
        for (int i = 0; i < walletItems.length; ++i) {
            selection.append(subSelection);
            if (i != walletItems.length - 1) selection.append(" OR ");
            selectionArgs[i] = String.valueOf(walletItems[i].getItemId());
        }

        // start query to get the existing items
        queryHandler.startQuery(1, new PendingQuery(walletItems, updateCallback),
            MyContentProvider.WALLET_CONTENT_URI,
            new String[]{"_id", "remainingLicenses", "purchaseBusinessModel", "purchaseBusinessModelCategory"},
            selection.toString(), selectionArgs, null);
    }

    /**
     * Only the token-1 query and token-2 batch completions are used; the cursor is closed in
     * finally once the handler returns, so handlers must not keep it.
     */
    private ContentQueryHandler.ContentObserverListener queryListener = new ContentQueryHandler.ContentObserverListener() {
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                if (cursor != null) {
                    switch (token) {
                        case 1:
                            onQueryKnownWalletItemsCompleted(cursor, cookie);
                            break;
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onBulkInsertComplete(int token, Object cookie, int result) {

        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {

        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {

        }

        @Override
        public void onBatchComplete(int token, Object cookie, ContentChangeInfo changeInfo) {
            switch (token) {
                case 2:
                    onUpdateLocalWalletCompleted(cookie, changeInfo);
                    break;
            }
        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {

        }
    };

    /**
     * Copies each stored row into a WalletItemRecord, with column indexes looked up once from the
     * projection, then hands records and the original items to updateLocalWallet.
     */
    private void onQueryKnownWalletItemsCompleted(Cursor cursor, Object cookie) {
        PendingQuery pendingQuery = (PendingQuery) cookie;
        if (cursor == null) {
            Logger.info("PurchaseService.onQueryKnownWalletItemsCompleted: cursor null for known wallet items query");
            pendingQuery.callback.invoke();
        } else {
            List<WalletItemRecord> records = new ArrayList<>(pendingQuery.walletItems.length);
            int pColId = cursor.getColumnIndex("_id");
            int pColRemainingLicenses = cursor.getColumnIndex("remainingLicenses");
            int pColPurchaseBusinessModel = cursor.getColumnIndex("purchaseBusinessModel");
            int pColPurchaseBusinessModelCategory = cursor.getColumnIndex("purchaseBusinessModelCategory");
            while (cursor.moveToNext()) {
                WalletItemRecord record = new WalletItemRecord();
                record.itemId = cursor.getLong(pColId);
                record.remainingLicenses = cursor.getInt(pColRemainingLicenses);
                record.purchaseBusinessModel = cursor.getString(pColPurchaseBusinessModel);
                record.purchaseBusinessModelCategory = cursor.getString(pColPurchaseBusinessModelCategory);
                records.add(record);
            }
            updateLocalWallet(pendingQuery.walletItems, records, pendingQuery.callback);
        }
    }

    /**
     * Snapshot of the stored columns that decide whether a row needs updating.
     */
    private class WalletItemRecord {
        private long itemId;
        private int remainingLicenses;
        private String purchaseBusinessModel;
        private String purchaseBusinessModelCategory;
    }

    /**
     * Carries the operation count for the completion log and the callback to continue with.
     */
    private static class PendingUpdate {
        private int count;
        private Callback callback;

        PendingUpdate(int count, Callback updateCallback) {
            this.count = count;
            this.callback = updateCallback;
        }
    }

    /**
     * Carries the queried items and the continuation through the asynchronous query.
     */
    private static class PendingQuery {
        private WalletItem[] walletItems;
        private Callback callback;

        PendingQuery(WalletItem[] walletItems, Callback updateCallback) {
            this.walletItems = walletItems;
            this.callback = updateCallback;
        }
    }

    /**
     * Each remote item is matched by id with a linear search of the records. No match gives an
     * insert with state INVALID or NEW. A match differing in remaining licenses, business model or
     * category name gives an update of those three columns, e.g. licenses 2 stored and 1 remote. A
     * full match gives no operation. The batch is sent even when empty.
     */
    private void updateLocalWallet(WalletItem[] walletItems, List<WalletItemRecord> records, Callback updateCallback) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(walletItems.length);
        for (WalletItem item : walletItems) {
            WalletItemRecord record = null;
            for (WalletItemRecord r : records) {
                if (r.itemId == item.getItemId()) {
                    record = r;
                    break;
                }
            }
            if (record == null) {
                Logger.debug("PurchaseService.updateLocalWallet: insert new wallet item %1$d", item.getItemId());
                ItemState state = item.isOnlineDelivery() ? ItemState.INVALID : ItemState.NEW;
                ContentValues values = com.quaravex.android.app.games.database.wallet.WalletItem.toContentValues(item, state);
                operations.add(ContentProviderOperation.newInsert(MyContentProvider.WALLET_CONTENT_URI).withValues(values).build());
            } else {
                if (record.remainingLicenses == item.getRemainingLicenses()
                        && AppUtils.equalsNullSafe(record.purchaseBusinessModel, item.getPurchaseBusinessModel())
                        && AppUtils.equalsNullSafe(record.purchaseBusinessModelCategory, item.getBusinessModelCategory().name())) {
                    Logger.debug("PurchaseService.updateLocalWallet: existing wallet item %1$d, no changes", item.getItemId());
                } else {
                    Logger.debug("PurchaseService.updateLocalWallet: update existing wallet item %1$d with changes", item.getItemId());
                    operations.add(ContentProviderOperation.newUpdate(MyContentProvider.WALLET_CONTENT_URI)
                            .withValue("remainingLicenses", item.getRemainingLicenses())
                            .withValue("purchaseBusinessModel", item.getPurchaseBusinessModel())
                            .withValue("purchaseBusinessModelCategory", item.getBusinessModelCategory().name())
                            .withSelection("_id = ?", new String[]{String.valueOf(record.itemId)})
                            .withYieldAllowed(true)
                            .build());
                }
            }
        }

        // Token 2 routes the completion to onUpdateLocalWalletCompleted through onBatchComplete.
        queryHandler.startApplyBatch(2, new PendingUpdate(operations.size(), updateCallback), "dz.ooredoo.android.app.store.database.contentprovider", operations);
    }

    private void onUpdateLocalWalletCompleted(Object cookie, ContentChangeInfo changeInfo) {
        PendingUpdate pendingUpdate = (PendingUpdate) cookie;

        // A failed batch is logged by exception type, and the items are not saved through the app
        // component in that case.
        Exception exception = changeInfo.getException();
        if (exception != null) {
            if (exception instanceof OperationApplicationException) {
                Logger.warn(exception, "PurchaseService.updateLocalWallet: could not apply ContentProviderOperation.");
            } else {
                Logger.warn(exception, "PurchaseService.updateLocalWallet: could not execute ContentProviderOperation.");
            }
        } else {
            saveWalletItemsLocally();
            Logger.info("PurchaseService.onUpdateLocalWalletCompleted: updated local wallet with %1$d wallet items", pendingUpdate.count);
        }

        // Invoked on success and failure alike, so a local storage error never stops the purchase
        // flow.
        pendingUpdate.callback.invoke();
    }


    /**
     * Continuation after a payment's wallet sync: fetches subscription info next.
     */
    private Callback subscriptionInfoCallback = new Callback() {
        @Override
        public void invoke() {
            requestSubscriptionInfo();
        }
    };

    private void requestSubscriptionInfo() {
        // Whether subscriptions are included comes from a resource on every request.
        Intent intent = GetSubscriptionInfoIntentService.newIntent(this, getResources().getBoolean(R.bool.subscriptionInfo_includeSubscriptions));
        sendWithResultReceiver(intent);
    }

    private void onSubscriptionInfoResult(int resultCode, Bundle resultData) {
        // Result code 1 ends with state 3; any other code is first passed to the application.
        if (resultCode == 1) {
            state = 3;
            finishPurchase();
        } else {
            getMyApplication().handleSubscriptionInfo(resultCode, resultData);

            if (subscriptionRefreshNeeded) {
                // Message 5 leaves the purchase active; no finish notification is sent on this
                // branch.
                startSubscriptionPurchase();
            } else {
                finishPurchase();
            }
        }
    }


    /**
     * Message 3 with the purchase, sent instead of option handling for repurchase reminders.
     */
    private void startArticlePurchase() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchaseData", purchaseData);
        sendMessage(3, bundle);
    }

    /**
     * Message 7 reruns the option decision on the options already stored on the purchase, with no
     * new request.
     */
    private void retryPaymentOptions() {
        handlePaymentOptions();
    }

    private void startSubscriptionPurchase() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchaseData", purchaseData);
        sendMessage(5, bundle);
    }

    /**
     * Message 9 notifies and deactivates but keeps the state fields, unlike resetState.
     */
    private void resetPurchase() {
        finishPurchase();
    }

    private void finishPurchase() {
        // Clients are notified before the purchase is marked inactive.
        notifyStateChanged();
        synchronized (lock) {
            purchaseActive = false;
        }
    }

    /**
     * Starts a download for each item that is not delivered online, passing this class's simple
     * name, and tracks an install click for each; a null walletItems does nothing.
     */
    private void downloadPurchasedItems() {
        if (walletItems != null) {
            for (WalletItem item : walletItems) {
                if (!item.isOnlineDelivery()) {
                    Intent intent = DownloadService.createStartIntent(this, item.getItemId(), getSimpleServiceName());
                    startService(intent);
                    getAppDataStore().trackInstallClick(item);
                }
            }
        }
    }

    private String getSimpleServiceName() {
        return getClass().getSimpleName();
    }

    /**
     * Clears all fields first, so the notification carries state 2, flag 0 and no purchase data.
     */
    private void resetState() {
        clearPurchaseState();
        synchronized (lock) {
            purchaseActive = false;
        }

        notifyStateChanged();
    }

    /**
     * Called by startPurchase under lock and by resetState outside it; state 2 and flag 0 are the
     * reset values that clients see.
     */
    private void clearPurchaseState() {
        purchaseData = null;
        walletItems = null;
        state = 2;
        flag = 0;
        articlePurchaseCost = false;
        purchaseCost = false;
        subscriptionRefreshNeeded = false;
        gameDetailsReceived = false;
        paymentOptionsReceived = false;
        resultCode = 0;
        resultBundle = null;
    }

    /**
     * Message 6 always holds state and flag; purchase data and both cost values are added only
     * while a purchase object exists.
     */
    private void notifyStateChanged() {
        Bundle b = new Bundle();
        b.putInt("state", state);
        b.putInt("flag", flag);
        if (purchaseData != null) {
            b.putParcelable("purchaseData", purchaseData);
            b.putBoolean("articlePurchaseCostValue", articlePurchaseCost);
            b.putBoolean("purchaseCostValue", purchaseCost);
        }
        sendMessage(6, b);
    }

}
