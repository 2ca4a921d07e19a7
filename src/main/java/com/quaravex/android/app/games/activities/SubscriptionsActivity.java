/*
 * Shows the user's subscriptions and the packages they can buy, and drives cancellation and
 * package purchases from that screen. reloadContent resets two DownloadStatus fields to
 * IN_PROGRESS and starts two callback services. handleServiceResult routes each result by service
 * tag to a handler that stores the data and state, then calls showContentWhenLoaded. That method
 * builds the package and subscription rows only after neither download is still in progress. The
 * cancel and buy buttons carry their Subscription or PaymentOption as the view tag. Finished
 * cancellations and purchase hooks call reloadContent again, so the lists reflect the new status.
 */
package com.quaravex.android.app.games.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.communication.services.oe.CancelSubscriptionsIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetPackagesIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionsIntentService;
import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.app.games.fragments.LcmUnsubscribeDialog;
import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.model.DownloadStatus;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.config.dto.PopupConfig;
import com.quaravex.android.config.dto.SubscriptionsPageConfig;
import com.quaravex.android.payment.DialogType;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.wallet.model.Subscription;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dz.ooredoo.android.app.store.R;

/**
 * This activity shows the user's subscriptions and lets the user buy
 * additional packages.
 */
public class SubscriptionsActivity extends AbstractActivity
        implements LcmUnsubscribeDialog.LcmUnsubscribeDialogCallback {

    /**
     * Null until a packages download succeeds. A failed reload leaves the previous array in place,
     * so bindPackages then shows the last successful list again.
     */
    private PaymentOption[] packages;
    /**
     * Set only by a successful subscriptions result. Like packages, it keeps its previous value
     * when a later download fails.
     */
    private List<Subscription> subscriptions;
    /**
     * reloadContent sets this to IN_PROGRESS and handleSubscriptionsResult sets it to SUCCEEDED or
     * FAILED. showContentWhenLoaded stays idle while it is IN_PROGRESS.
     */
    private DownloadStatus subscriptionsState;
    /**
     * Same life cycle as subscriptionsState, driven by handlePackagesResult.
     */
    private DownloadStatus packagesState;
    /**
     * True until both downloads first complete. Only that first completion can end in the error
     * screen and send the screen tracking; later reloads show content even after a failure.
     */
    private boolean initialLoad = true;
    /**
     * This and the following flags are read once from boolean resources in onCreate and never
     * change afterwards.
     */
    private boolean packagePriceEnabled;
    private boolean packageDescriptionLabelEnabled;
    private boolean navigateBackOnPurchaseSuccess;
    private boolean subscriptionCancellationEnabled;
    private boolean expiryDateEnabled;
    private boolean cancellationDescriptionEnabled;
    /**
     * Hidden by reloadContent and shown again by showContentWhenLoaded, so stale rows are never
     * visible while loading.
     */
    private View contentView;
    private LinearLayout subscriptionsPanel;
    private LinearLayout subscriptionList;
    private LinearLayout cancelDescriptionHolder;
    private View ruleBeforePackagePanel;
    private LinearLayout packagesPanel;
    private LinearLayout packageList;
    private LinearLayout helpPanel;
    private RelativeLayout termsAndConditionsContainer;
    private RelativeLayout termsOfUseContainer;
    private RelativeLayout privacyPolicyContainer;
    private ProgressBar loadingBar;
    /**
     * Used by bindPackages and bindSubscriptions to inflate one row per item.
     */
    private LayoutInflater inflater;

    /**
     * Creates a new intent with a campaign URI and campaign ID.
     */
    public static Intent newIntent(Context context, Uri uri, String campaignId) {
        // With FLAG_ACTIVITY_SINGLE_TOP, an intent arriving while this screen is already on top
        // goes to onNewIntent, which restarts the activity with it.
        Intent intent = new Intent(context, SubscriptionsActivity.class);
        intent.setData(uri);
        intent.putExtra("campaignId", campaignId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Creates a new intent with an additional campaign ID.
     */
    public static Intent newCampaignIntent(Context context, Uri uri, String id) {
        // Delegates unchanged to newIntent, so the id ends up in the same "campaignId" extra.
        return newIntent(context, uri, id);
    }

    public static Intent newIntentFromIntent(Context context, Intent srcIntent) {
        // Delegates to the base-class helper with this activity as the target class.
        return createPromotionIntent(context, srcIntent, SubscriptionsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every early return below happens before setContentView and the view lookups, so none of
        // the view fields are set on those paths.
        super.onCreate(savedInstanceState);

        // Launched as task root: restart through the splash screen.
        if (isTaskRoot()) {
            // When this activity is the root of its task, the launch URI is stored on the app and
            // the splash screen is started with the SUBSCRIPTIONS destination instead of building
            // the page here.
            getApp().setLaunchUri(getIntent().getData());
            SplashActivity.relaunchWithTarget(this, Destination.SUBSCRIPTIONS);
            return;
        }

        // Check network connectivity
        if (!NetworkUtils.checkConnectivity(this)) {
            // Without connectivity the page is not built at all.
            return;
        }

        if (isFinishing()) {
            return;
        }

        // A data URI or the "isActivatedByPromotion" extra marks this launch for
        // setWalletItemFlag.
        if (getIntent().getData() != null || getIntent().getBooleanExtra("isActivatedByPromotion", false)) {
            setWalletItemFlag(true);
        }

        inflater = LayoutInflater.from(this);
        packagePriceEnabled = getResources().getBoolean(R.bool.package_price_enabled);
        packageDescriptionLabelEnabled = getResources()
                .getBoolean(R.bool.subscriptions_package_descriptionLabel_enabled);
        navigateBackOnPurchaseSuccess = getResources()
                .getBoolean(R.bool.subscriptions_subscription_purchase_navigateBackOnSuccess);
        subscriptionCancellationEnabled = getResources()
                .getBoolean(R.bool.subscriptions_subscription_cancellation_enabled);
        expiryDateEnabled = getResources()
                .getBoolean(R.bool.subscriptions_subscription_expiryDate_enabled);
        cancellationDescriptionEnabled = getResources()
                .getBoolean(R.bool.subscriptions_subscriptionCancellationDescription_enabled);

        sendCampaignId();

        // The layout must be set before the findViewById calls below, and they must run before
        // reloadContent uses contentView and loadingBar.
        setContentView(R.layout.activity_subscriptions);
        setTitle(R.string.subscriptionsActivity_title);
        setupToolbar(false);

        contentView = findViewById(R.id.content);

        // Init views referenced often
        subscriptionsPanel = (LinearLayout) findViewById(R.id.subscriptionsPanel);
        subscriptionList = (LinearLayout) findViewById(R.id.subscriptionList);
        cancelDescriptionHolder = (LinearLayout) findViewById(R.id.subscriptionCancelDescriptionHolder);
        ruleBeforePackagePanel = findViewById(R.id.horizontalRuleBeforePackagePanel);
        packagesPanel = (LinearLayout) findViewById(R.id.packagesPanel);
        packageList = (LinearLayout) findViewById(R.id.packageList);
        helpPanel = (LinearLayout) findViewById(R.id.subscriptions_helpPanel);
        termsAndConditionsContainer = (RelativeLayout) findViewById(R.id.subscriptions_termsAndConditions_container);
        termsOfUseContainer = (RelativeLayout) findViewById(R.id.subscriptions_termsOfUse_container);
        privacyPolicyContainer = (RelativeLayout) findViewById(R.id.subscriptions_privacyPolicy_container);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // Starts the first load; initialLoad is still true, so its completion decides between the
        // page and the known error.
        reloadContent(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds PurchaseService on every resume, so a purchase flow can reach the service after
        // returning to this screen.
        bindToService(PurchaseService.class);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The replacement instance gets only the data URI when one is present; otherwise it gets
        // all extras. With a URI, extras such as campaignId are not carried over.
        super.onNewIntent(intent);
        // Re-create the activity and send the intent to the new instance
        Intent newIntent = new Intent(this, SubscriptionsActivity.class);
        if (intent.getData() != null) {
            newIntent.setData(intent.getData());
        } else {
            newIntent.putExtras(intent);
        }
        startActivity(newIntent);
        // Finishing after startActivity leaves only the new instance, which runs onCreate again
        // with the new intent.
        finish();
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    @Override
    protected void handleServiceResult(int step, Bundle resultData,
                                       String serviceTag) {
        // Tags other than the three services below reach only the base-class handling.
        super.handleServiceResult(step, resultData, serviceTag);
        if (GetSubscriptionsIntentService.TAG.equals(serviceTag)) {
            handleSubscriptionsResult(step, resultData);
        } else if (GetPackagesIntentService.TAG.equals(serviceTag)) {
            handlePackagesResult(step, resultData);
        } else if (CancelSubscriptionsIntentService.TAG.equals(serviceTag)) {
            handleCancelSubscriptionResult(step, resultData);
        }
    }

    @Override
    protected void ai() {
        // Full reload, including requestSubscriptionInfo.
        reloadContent(true);
    }

    @Override
    protected void aj() {
        // Same full reload as ai.
        reloadContent(true);
    }

    @Override
    protected boolean isSplashFlow() {
        return true;
    }

    /**
     * Restarts both downloads. Both states are reset to IN_PROGRESS before either service starts,
     * so showContentWhenLoaded waits for both results. The content stays hidden until then. Only a
     * true argument also calls requestSubscriptionInfo; showPurchaseCompleted passes false.
     */
    private void reloadContent(boolean refreshSubscriptionInfo) {
        // Clear content and hide it
        contentView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        // Reset all states
        packagesState = DownloadStatus.IN_PROGRESS;
        // Both states must be IN_PROGRESS before either service starts, otherwise an early result
        // could pass the wait in showContentWhenLoaded with the other state left over from the
        // previous load.
        subscriptionsState = DownloadStatus.IN_PROGRESS;

        // Load subscriptions and packages
        loadSubscriptions();
        loadPackages();
        // Only the app-level subscription info request depends on the argument; both lists are
        // always reloaded.
        if (refreshSubscriptionInfo) {
            getApp().requestSubscriptionInfo();
        }
    }

    /**
     * Starts the subscriptions download, whose result is handled by handleSubscriptionsResult.
     */
    private void loadSubscriptions() {
        // Start loading subscriptions
        startServiceWithCallback(GetSubscriptionsIntentService.newIntent(this));
    }

    /**
     * Step 1 changes nothing, -1 stores the list and marks success, and any other step marks
     * failure. Both settled cases then try to show the page.
     */
    private void handleSubscriptionsResult(int step, Bundle resultData) {
        switch (step) {
            case 1:
                break;
            case -1:
                // Bundle.getParcelableArrayList returns null when the key is absent, which
                // bindSubscriptions treats like an empty list.
                subscriptions = resultData
                        .getParcelableArrayList("subscriptions");
                subscriptionsState = DownloadStatus.SUCCEEDED;
                showContentWhenLoaded();
                break;
            default:
                // The old list is not cleared here, so a later display after this failure still
                // shows the previous subscriptions.
                subscriptionsState = DownloadStatus.FAILED;
                showContentWhenLoaded();
                break;
        }
    }

    /**
     * Starts the packages download for the configured packages key. Its result is handled by
     * handlePackagesResult.
     */
    private void loadPackages() {
        // Start loading packages
        SubscriptionsPageConfig salesPage = getApp().getSession().getSubscriptionsPageConfig();
        // The value passed to the packages service comes from the session's
        // SubscriptionsPageConfig at load time, so a config change takes effect on the next
        // reload.
        startServiceWithCallback(GetPackagesIntentService.buildIntent(this, salesPage.getTrialOffered()));
    }

    /**
     * Uses the same step codes as handleSubscriptionsResult: 1 is ignored, -1 stores the packages,
     * anything else is a failure.
     */
    private void handlePackagesResult(int step, Bundle resultData) {
        switch (step) {
            case 1:
                break;
            case -1:
                packages = (PaymentOption[]) resultData
                        .getParcelableArray("packages");
                packagesState = DownloadStatus.SUCCEEDED;
                showContentWhenLoaded();
                break;
            default:
                packagesState = DownloadStatus.FAILED;
                showContentWhenLoaded();
                break;
        }
    }

    /**
     * Called after each result. For example, if subscriptions arrive first, packagesState is still
     * IN_PROGRESS and this returns; when packages arrive, both are settled and the page is built.
     */
    private void showContentWhenLoaded() {
        // Wait until both downloads (subscriptions & packages) are complete
        if (packagesState == DownloadStatus.IN_PROGRESS ||
                subscriptionsState == DownloadStatus.IN_PROGRESS) {
            return;
        }

        // Hide loading animation
        loadingBar.setVisibility(View.GONE);

        // On the first completion, a failure in either download shows the known error and leaves
        // contentView hidden. On later reloads, a failed download still shows the page, using the
        // last stored data.
        if (initialLoad) {
            initialLoad = false;
            if (packagesState != DownloadStatus.SUCCEEDED ||
                    subscriptionsState != DownloadStatus.SUCCEEDED) {
                showKnownError("Query_Data_MySubscriptions");
                return;
            }

            // Screen and Adobe state tracking run only once, after a fully successful first load.
            trackScreen();

            trackAdobeState();
        }

        // Show contents
        contentView.setVisibility(View.VISIBLE);

        // Both panels must be bound before the rule check below, because binding is what sets
        // their visibility.
        bindPackages();
        bindSubscriptions();

        // Add extra rule between subscriptions and available packages if there are both panels contents
        if (packagesPanel.getVisibility() == View.VISIBLE && subscriptionsPanel.getVisibility() == View.VISIBLE) {
            ruleBeforePackagePanel.setVisibility(View.VISIBLE);
        } else {
            ruleBeforePackagePanel.setVisibility(View.GONE);
        }

        // Show only if one is available
        SubscriptionsPageConfig config = getApp().getSession().getSubscriptionsPageConfig();
        // The help panel shows if at least one of the three links is enabled; each link container
        // then follows its own flag.
        helpPanel.setVisibility(config.getTermsAndConditionsEnabled()
                        || config.getTermsOfUseEnabled()
                        || config.getPrivacyPolicyEnabled() ? View.VISIBLE : View.GONE
        );
        termsAndConditionsContainer.setVisibility(config.getTermsAndConditionsEnabled() ? View.VISIBLE : View.GONE);
        termsOfUseContainer.setVisibility(config.getTermsOfUseEnabled() ? View.VISIBLE : View.GONE);
        privacyPolicyContainer.setVisibility(config.getPrivacyPolicyEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Removing all rows first makes rebinding after a reload replace the rows instead of appending
     * duplicates.
     */
    private void bindPackages() {
        // Update packages panel only if there are packages loaded
        packageList.removeAllViews();
        if (packages == null || packages.length == 0) {
            packagesPanel.setVisibility(View.GONE);
            return;
        }
        packagesPanel.setVisibility(View.VISIBLE);

        for (int i = 0; i < packages.length; ++i) {
            PaymentOption pkg = packages[i];
            // Inflated with attachToRoot false so the row can be filled in first and then added
            // explicitly at the end of the loop.
            View listItem = inflater.inflate(R.layout.package_list_item, packageList, false);

            ImageView image = (ImageView) listItem.findViewById(R.id.packageListItem_image);
            TextView gameCount = (TextView) listItem.findViewById(R.id.packageListItem_gameCount);
            TextView price = (TextView) listItem.findViewById(R.id.packageListItem_price);
            Button button = (Button) listItem.findViewById(R.id.packageListItem_buy);
            TextView descriptionLabel = (TextView) listItem
                    .findViewById(R.id.packageListItem_descriptionLabel);
            TextView descriptionText = (TextView) listItem
                    .findViewById(R.id.packageListItem_descriptionText);
            View rule = listItem.findViewById(R.id.horizontalRuleAfterDescription);

            String imageUrl = AppUtils.toAbsoluteUrl(pkg.getPacketImg());

            // Glide loads the image only for a non-empty absolute URL; otherwise the ImageView
            // keeps whatever the layout gives it.
            if (imageUrl != null && imageUrl.length() > 0) {
                Drawable placeholder = ContextCompat.getDrawable(this,
                        R.drawable.placeholder);

                Glide
                        .with(this)
                        .load(imageUrl)
                        .placeholder(placeholder)
                        .crossFade()
                        .into(image);
            }

            String packagesName = pkg.getName();
            gameCount.setText(packagesName);

            // The label uses the package name in a format string; when the flag is off the label
            // is removed from the row.
            if (packageDescriptionLabelEnabled) {
                String descriptionTitle = getString(R.string.subscriptionsActivity_package_description_title_format, packagesName);
                descriptionLabel.setText(descriptionTitle);
            } else {
                descriptionLabel.setVisibility(View.GONE);
            }

            // The HTML description is converted to trimmed text and set only when non-empty; an
            // empty one leaves the layout's default text.
            if (!TextUtils.isEmpty(pkg.getDescription())) {
                descriptionText.setText(AppDisplayUtils.htmlToTrimmedText(pkg.getDescription()));
            }

            // When the flag is off, the price view is not hidden, only left unfilled.
            if (packagePriceEnabled) {
                price.setText(AppDisplayUtils.formatPaymentOptionPrice(this, pkg));
            }

            // buyClickListener reads the package back from this tag.
            button.setTag(pkg);
            button.setOnClickListener(buyClickListener);

            // Only the last row drops its bottom rule. With three packages, rows 0 and 1 keep it
            // and row 2 hides it.
            if (i == packages.length - 1) {
                rule.setVisibility(View.GONE);
            }

            packageList.addView(listItem);
        }
    }

    @Override
    protected void onBuyPackageResultHook() {
        // After a package purchase result the whole page reloads, including the subscription info
        // request.
        super.onBuyPackageResultHook();

        // Reload the content
        reloadContent(true);
    }

    @Override
    protected void onPurchaseFailedHook() {
        // A failed purchase also reloads everything, so the lists match the server state.
        super.onPurchaseFailedHook();

        // Reload the content
        reloadContent(true);
    }

    /**
     * Closes the screen or reloads without requestSubscriptionInfo, depending on the resource flag.
     */
    @Override
    protected void showPurchaseCompleted(Purchase purchase) {
        // The base class handles the purchase completion first; this screen then either closes or
        // refreshes.
        super.showPurchaseCompleted(purchase);

        // Close or reload to reflect the new user status
        if (navigateBackOnPurchaseSuccess) {
            finish();
        } else {
            reloadContent(false);
        }
    }

    /**
     * Rebuilds the subscription rows from the stored list, clearing old rows first and hiding the
     * panel when the list is null or empty.
     */
    private void bindSubscriptions() {
        subscriptionList.removeAllViews();
        if (subscriptions == null || subscriptions.size() == 0) {
            subscriptionsPanel.setVisibility(View.GONE);
            return;
        }
        subscriptionsPanel.setVisibility(View.VISIBLE);

        // The cancel button can be enabled by either the resource flag or the user preference.
        boolean cancellationButtonVisible = subscriptionCancellationEnabled ||
                getPreferences().isSubscriptionCancelAllowed();

        // Becomes true when any row ends with the active or trial status; it decides whether the
        // cancellation description is shown.
        boolean hasActiveSubscriptions = false;

        for (int i = 0; i < subscriptions.size(); ++i) {
            Subscription subscription = subscriptions.get(i);

            // Add list item
            View listItem = inflater.inflate(R.layout.subscription_list_item, subscriptionList, false);

            TextView headline = (TextView) listItem
                    .findViewById(R.id.headline);
            TextView price = (TextView) listItem.findViewById(R.id.price);
            TextView expiryDate = (TextView) listItem
                    .findViewById(R.id.expiryDate);
            TextView statusLabel = (TextView) listItem.findViewById(R.id.statusLabel);
            TextView status = (TextView) listItem.findViewById(R.id.status);
            TextView remainingDays = (TextView) listItem
                    .findViewById(R.id.remainingDays);
            ViewGroup maxDaysContainer = (ViewGroup) listItem.findViewById(R.id.remainingCreditsContainer);
            TextView remainingCredits = (TextView) listItem
                    .findViewById(R.id.remainingCredits);
            CardView cancelButtonCard = (CardView) listItem.findViewById(R.id.subscription_cancelButtonCard);
            Button cancelButton = (Button) listItem.findViewById(R.id.subscription_cancelButton);

            headline.setText(subscription.getPackageName());

            // Trial subscriptions show no price.
            if (subscription.isTrialSubscription()) {
                price.setVisibility(View.GONE);
            } else {
                price.setText(AppDisplayUtils.formatSubscriptionPrice(this, subscription));
            }

            // An expiry of 0 or less means no date is shown, even when the flag is on.
            if (expiryDateEnabled && subscription.getExpiryDate() > 0) {
                String dateText = Constants.Settings2.dateFormat.format(new Date(
                        subscription.getExpiryDate()));
                expiryDate.setText(getString(
                        R.string.subscriptionsActivity_subscription_expiry_format,
                        dateText));
            } else {
                expiryDate.setVisibility(View.GONE);
            }

            // Cancelled rows show their live status until expiry and "cancelled" afterwards; a
            // cancelled row with expiry 0 is always "cancelled". Non-cancelled rows show "expired"
            // once a non-zero expiry has passed, otherwise active, trial or inactive. For example,
            // a cancelled, active subscription expiring tomorrow shows "active" and counts as
            // active.
            long now = Calendar.getInstance().getTimeInMillis();
            if (subscription.isCancelled()) {
                if (now < subscription.getExpiryDate()) {
                    if (subscription.isActive()) {
                        hasActiveSubscriptions = true;
                        if (subscription.isTrialSubscription()) {
                            // Trial rows hide the status label and show only the trial status
                            // text.
                            statusLabel.setVisibility(View.GONE);
                            status.setText(R.string.subscriptionsActivity_subscription_status_trial);
                        } else {
                            status.setText(R.string.subscriptionsActivity_subscription_status_active);
                        }
                    } else {
                        status.setText(R.string.subscriptionsActivity_subscription_status_inactive);
                    }
                } else {
                    status.setText(R.string.subscriptionsActivity_subscription_status_cancelled);
                }
            } else if (subscription.getExpiryDate() != 0 && now >= subscription.getExpiryDate()) {
                status.setText(R.string.subscriptionsActivity_subscription_status_expired);
            } else if (subscription.isActive()) {
                hasActiveSubscriptions = true;
                if (subscription.isTrialSubscription()) {
                    statusLabel.setVisibility(View.GONE);
                    status.setText(R.string.subscriptionsActivity_subscription_status_trial);
                } else {
                    status.setText(R.string.subscriptionsActivity_subscription_status_active);
                }
            } else {
                status.setText(R.string.subscriptionsActivity_subscription_status_inactive);
            }

            // Remaining credits are shown only for the CONTINGENT category; a null or any other
            // category hides the container.
            if (subscription.getTypeCategory() == null) {
                maxDaysContainer.setVisibility(View.GONE);
            } else {
                switch (subscription.getTypeCategory()) {
                    case CONTINGENT:
                        remainingCredits.setText(String.valueOf(subscription
                                .getRemainingCredit()));
                        break;
                    default:
                        // Hide for all other types
                        maxDaysContainer.setVisibility(View.GONE);
                        break;
                }
            }

            // Only trial subscriptions with an expiry date show remaining days. The count is both
            // the plural quantity and the format argument, so 1 and 5 pick their own plural forms.
            if (subscription.isTrialSubscription() && subscription.getExpiryDate() > 0) {
                int days = AppUtils.daysBetween(new Date(), new Date(subscription.getExpiryDate()));
                remainingDays.setText(getResources().getQuantityString(
                        R.plurals.subscriptionsActivity_subscription_remainingDays_format,
                        days, days));
            } else {
                remainingDays.setVisibility(View.GONE);
            }


            // Only show cancel button if cancellation is enabled and the subscription
            // is cancellable with a known purchase flow.
            if (cancellationButtonVisible
                    && subscription.isCancellable()
                    && subscription.getPurchaseFlowType() != null) {
                // onCancelSubscriptionClicked reads the subscription back from this tag.
                cancelButton.setTag(subscription);
                cancelButtonCard.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setTag(null);
                cancelButtonCard.setVisibility(View.GONE);
            }


            subscriptionList.addView(listItem);
        }

        // Only show cancellation description when enabled and a subscription is active.
        cancelDescriptionHolder.setVisibility(cancellationDescriptionEnabled && hasActiveSubscriptions
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The view's tag is the subscription set in bindSubscriptions. When confirmation is
     * enabled, the user is asked first.
     */
    public void onCancelSubscriptionClicked(View view) {
        final Subscription subscription = (Subscription) view.getTag();

        PopupConfig waapConfig = getApp().getSession().getPopupConfig();
        // The popup config chooses between asking for confirmation first and cancelling at once.
        boolean cancelWithSubscribe = waapConfig.getSubCancelConfirmationEnabled();
        if (cancelWithSubscribe) {
            showCancelConfirmationDialog(subscription);
        } else {
            startCancelFlow(subscription);
        }
    }

    private void showCancelConfirmationDialog(final Subscription subscription) {
        // The positive button tracks the confirmation and starts the cancel flow; the negative
        // button only tracks the refusal and leaves the subscription unchanged.
        new AlertDialog.Builder(this)
                .setTitle(R.string.subscriptionsActivity_subscriptionCancellation_confirmation_title)
                .setMessage(R.string.subscriptionsActivity_subscriptionCancellation_confirmation_message)
                .setPositiveButton(R.string.subscriptionsActivity_subscriptionCancellation_confirmation_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTracker().trackSubscriptionCancellationConfirm(subscription);
                        startCancelFlow(subscription);
                    }
                })
                .setNegativeButton(R.string.subscriptionsActivity_subscriptionCancellation_confirmation_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTracker().trackSubscriptionCancellationCancel(subscription);
                    }
                })
                .show();
    }

    private void startCancelFlow(Subscription subscription) {

        DialogType purchaseFlowType = subscription.getPurchaseFlowType();
        // OE_NATIVE cancels through the cancel service and LCM_DIALOG opens the unsubscribe dialog
        // fragment; any other flow type throws UnsupportedOperationException.
        switch (purchaseFlowType) {
            case OE_NATIVE:
                cancelOeSubscription(subscription);
                break;
            case LCM_DIALOG:
                showLcmUnsubscribeDialog(subscription);
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                        "PurchaseFlowType.%1$s is not supported!",
                        purchaseFlowType));
        }
    }

    /**
     * Shows a progress dialog. It is hidden in handleCancelSubscriptionResult when the result
     * arrives.
     */
    private void cancelOeSubscription(Subscription subscription) {

        // The dialog must be shown before the service starts, so handleCancelSubscriptionResult
        // always has one to dismiss.
        showProgressDialog(getString(R.string.subscriptionsActivity_subscriptionCancellation_progressDialog_message));

        // Start cancel service
        final boolean distributor = getPreferences().isCancelImmediately();
        startServiceWithCallback(CancelSubscriptionsIntentService.createIntent(this,
                subscription.getPurchaseId(), distributor));

    }

    /**
     * The progress dialog is dismissed for every step, including step 1, which then returns
     * without reloading. Success may show the deactivation message and failure shows the error
     * dialog; both then reload.
     */
    private void handleCancelSubscriptionResult(int step, Bundle resultData) {
        // Hide progress dialog
        dismissProgressDialog();

        switch (step) {
            case 1:
                return;
            case -1:
                PopupConfig config = getApp().getSession().getPopupConfig();
                if (config.getSubCancelDeactivationEnabled()) {
                    showDeactivationMessage();
                }
                break;
            default:
                showCancellationErrorDialog();
                break;
        }

        // Reload content
        reloadContent(true);
    }

    /**
     * Shown with the tag "lcmUnsubscribeDialog", the same tag that findLcmUnsubscribeDialog looks up.
     */
    private void showLcmUnsubscribeDialog(Subscription subscription) {
        // The tag used here is the one findLcmUnsubscribeDialog searches for, so both callbacks
        // can dismiss this fragment.
        LcmUnsubscribeDialog dialog = LcmUnsubscribeDialog.newInstance(subscription);

        // Show the unsubscribe dialog
        getSupportFragmentManager().beginTransaction()
                .add(dialog, "lcmUnsubscribeDialog")
                .commitAllowingStateLoss();

    }

    private LcmUnsubscribeDialog findLcmUnsubscribeDialog() {
        // Returns null when no dialog with that tag has been added.
        return (LcmUnsubscribeDialog) getSupportFragmentManager().findFragmentByTag("lcmUnsubscribeDialog");
    }

    private void dismissLcmUnsubscribeDialog() {
        LcmUnsubscribeDialog lcmUnsubscribeDialog = findLcmUnsubscribeDialog();
        // The null check lets both callbacks run safely even if the dialog is already gone.
        if (lcmUnsubscribeDialog != null) {
            lcmUnsubscribeDialog.dismiss();
        }
    }

    @Override
    public void onUnsubscribeCancelled() {
        // Cancelling the dialog still reloads the page.
        dismissLcmUnsubscribeDialog();
        // Reload content
        reloadContent(true);
    }

    @Override
    public void onUnsubscribeFinished(int result) {
        // Result 1 shows the deactivation message and results 2 and 3 show the error dialog. Any
        // other code throws before the reload runs.
        dismissLcmUnsubscribeDialog();

        switch (result) {
            case 2:
            case 3:
                showCancellationErrorDialog();
                break;
            case 1:
                showDeactivationMessage();
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.US,
                        "Cannot handle result code %1$s!", result));
        }

        // Reload content
        reloadContent(true);
    }

    private void showDeactivationMessage() {
        // Has only an OK button with a null listener, so pressing it just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.subscriptionsActivity_subscriptionCancellation_deactivation_message)
                .setPositiveButton(R.string.dialog_ok, null).show();
    }

    private void showCancellationErrorDialog() {
        // Same single-button pattern as the deactivation message, with the error text.
        new AlertDialog.Builder(this)
                .setMessage(R.string.subscriptionsActivity_subscriptionCancellation_errorDialog_message)
                .setPositiveButton(R.string.dialog_ok, null).show();
    }

    /*
       Click listeners
     */

    public void onTermsAndConditionsClicked(View view) {
        // Each legal-page handler passes a copy of this screen's Adobe tracking data and a fresh
        // GameSession to the matching base-class launcher.
        showTermsAndConditionsActivity(copyAdobeTrackingData(), new GameSession("%s", false));
    }

    public void onTermsOfUseClicked(View view) {
        showTermsOfUseActivity(copyAdobeTrackingData(), new GameSession("%s", false));
    }

    public void onPrivacyPolicyClicked(View view) {
        showPrivacyPolicyActivity(copyAdobeTrackingData(), new GameSession("%s", false));
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "MySubscriptions";
    }

    @Override
    protected boolean usesAdobeTracking() {
        // With both tracking switches off, the Adobe and analytics names above are only returned,
        // not used for automatic tracking by this class.
        return false;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }

    @Override
    public String getAnalyticsPath() {
        return "";
    }

    @Override
    public Bundle getAdobeTrackingData() {
        Bundle b = super.getAdobeTrackingData();
        b.putString("", "");
        return b;
    }

    /**
     * Handles the buy button of each package row; the package comes from the tag set in
     * bindPackages.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            PaymentOption pkg = (PaymentOption) view.getTag();
            PopupConfig waapConfig = getApp().getSession().getPopupConfig();
            // The popup config's promotion, pre-purchase fallback, confirmation, timeout and
            // activation settings are read at click time, so changes apply to the next purchase.
            Purchase purchase = Purchase.createPackagePurchase(
                    pkg,
                    waapConfig.getSubPagePromotionEnabled(),
                    waapConfig.getSubPagePromotionFallbackToPrePurchaseEnabled(),
                    waapConfig.getSubPageConfirmationEnabled(),
                    waapConfig.getSubPageConfirmationTimeout(),
                    waapConfig.getSubPageActivationEnabled()
            );
            // The result comes back through onBuyPackageResultHook, onPurchaseFailedHook or
            // showPurchaseCompleted, and each of them refreshes or closes the page.
            startPurchaseFlow(purchase);
        }
    };

}
