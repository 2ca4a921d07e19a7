/*
 * Shows a subscription-upgrade offer for a Purchase passed in the arguments, and reports to a host
 * that implements SubscriptionUpgradeListener. onCreateDialog builds the dialog, wires a WebView
 * through the base class and starts GetSubscriptionUpgradeIntentService. onResult passes the
 * service reply to handleUpgradeResult, which renders either server-supplied HTML in the WebView
 * or the native title, image, description and buttons. Links in the HTML go through webViewClient
 * to handleRedirect, whose query parameters arrive in onQueryParameters and become listener calls.
 * WebView state is saved in onPause and restored on the next onCreateDialog, and the WebView
 * callbacks first check that getDialog() is still non-null.
 */
package com.quaravex.android.app.games.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.dialog.UpgradeDialog;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionUpgradeIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;

import java.util.Locale;
import java.util.Map;

import dz.ooredoo.android.app.store.R;

public class SubscriptionUpgradeDialog extends LcmDialogFragment {

    /**
     * Creates and returns a new instance of {@link SubscriptionUpgradeDialog}.
     *
     * @param purchaseData The data about the purchase that demands a subscription upgrade.
     * @return A SubscriptionUpgradeDialog instance.
     */
    public static SubscriptionUpgradeDialog newInstance(Purchase purchaseData) {
        // The Purchase goes into the argument Bundle under "purchaseData", the key onCreate reads
        // back, so it survives the system recreating the fragment.
        SubscriptionUpgradeDialog dialog = new SubscriptionUpgradeDialog();
        Bundle bundle = new Bundle();

        bundle.putParcelable("purchaseData", purchaseData);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Host activity, cast in onAttach and set back to null in onDetach; every outcome of the
     * dialog is reported through it.
     */
    private SubscriptionUpgradeListener listener;
    /**
     * Read from a boolean resource and passed to AppDisplayUtils.sizeDialog together with this
     * dialog's dimension resources.
     */
    private boolean metricsEnabled;
    private Purchase purchaseData;
    /**
     * URL prefix from a string resource; handleRedirect receives it, and load errors on URLs
     * starting with it are not treated as failures.
     */
    private String redirectUrl;

    private View rootView;
    private NestedScrollView scrollView;
    private View topScrollIndicator;
    private View bottomScrollIndicator;
    private TextView titleView;
    private ImageView imageView;
    private TextView descriptionView;
    private TextView helpView;
    private Button upgradeButton;
    private Button cancelButton;
    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails here with a ClassCastException naming
        // both the context and the interface, instead of failing later at the first callback.
        try {
            listener = (SubscriptionUpgradeListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement "
                    + SubscriptionUpgradeListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        metricsEnabled = getResources().getBoolean(R.bool.subscriptionUpgrade_customDialogMetrics_enabled);
        redirectUrl = getString(R.string.subscriptionUpgrade_defaultRedirectUrl);
        // Relies on newInstance having set the arguments; getArguments() returns null otherwise.
        purchaseData = getArguments().getParcelable("purchaseData");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view is handed to a plain Dialog below rather
        // than attached to a container.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_subscription_upgrade,
                null,
                false);

        rootView = view.findViewById(R.id.subscriptionUpgrade_root);
        scrollView = (NestedScrollView)view.findViewById(R.id.subscriptionUpgrade_scroll);
        topScrollIndicator = view.findViewById(R.id.subscriptionUpgrade_topScrollIndicator);
        bottomScrollIndicator = view.findViewById(R.id.subscriptionUpgrade_bottomScrollIndicator);
        titleView = (TextView)view.findViewById(R.id.subscriptionUpgrade_title);
        imageView = (ImageView)view.findViewById(R.id.subscriptionUpgrade_image);
        descriptionView = (TextView)view.findViewById(R.id.subscriptionUpgrade_description);
        helpView = (TextView)view.findViewById(R.id.subscriptionUpgrade_help);
        progressBar = (ProgressBar)view.findViewById(R.id.subscriptionUpgrade_progressBar);
        upgradeButton = (Button)view.findViewById(R.id.subscriptionUpgrade_upgradeButton);
        cancelButton = (Button)view.findViewById(R.id.subscriptionUpgrade_cancelButton);

        // Both buttons carry the purchase under the TAG_PURCHASE_DATA key, so a click handler that
        // receives only the View can recover it.
        upgradeButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);
        cancelButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);

        // Registers the WebView with the base class; the getWebView() calls below and in the
        // client callbacks read it back from there.
        setWebView((WebView)view.findViewById(R.id.subscriptionUpgrade_webView));

        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(view);
        applyDialogSizing(dialog);

        // State saved in onPause() is restored after recreation; the JavaScript bridge is added
        // to every new WebView.
        addJavascriptBridge();
        if (getWebState() != null) {
            getWebView().restoreState(getWebState());
        }

        // Started last so that the views its result fills in already exist.
        startUpgradeRequest();

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the dialog size from the same dimension resources after rotation or any other
        // configuration change.
        applyDialogSizing(getDialog());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause replaces the Bundle with a fresh one, so only the latest WebView state is
        // kept for onCreateDialog to restore.
        setWebState(new Bundle());
        getWebView().saveState(getWebState());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch cancels the dialog; the host gets the same Purchase the
        // dialog was created with.
        listener.onUpgradeCancelled(purchaseData);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference so the fragment holds nothing of the detached activity.
        listener = null;
    }

    /**
     * Results whose action is not this service's TAG belong to other requests and are skipped as
     * well.
     */
    @Override
    public void onResult(int resultCode, Bundle data, String action) {
        //If there is no dialog, ignore the service result.
        if (getDialog() != null && GetSubscriptionUpgradeIntentService.TAG.equals(action)) {
            handleUpgradeResult(resultCode, data);
        }
    }

    private void applyDialogSizing(Dialog dialog) {
        AppDisplayUtils.sizeDialog(dialog,
                metricsEnabled,
                R.dimen.subscriptionUpgrade_dialog_maxHeight,
                R.dimen.subscriptionUpgrade_dialog_paddingVertical,
                R.dimen.subscriptionUpgrade_dialog_paddingHorizontal);
    }

    /*
        WebView / Javascript Bridge
     */

    @SuppressLint("AddJavascriptInterface")
    protected void addJavascriptBridge() {
        // Registers the JavaScript interface under the name "SubscriptionUpgradeInterface",
        // together with webViewClient; each new WebView needs both, which is why onCreateDialog
        // calls this on every creation.
        super.setupWebView(
                new SubscriptionUpgradeJsInterface(),
                webViewClient,
                "SubscriptionUpgradeInterface");
    }

    /**
     * Once the dialog is being dismissed, each callback blocks new loads or ignores the load
     * event, so no view work happens on a closing dialog.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //If the dialog is about to be dismissed, stop the WebView from initiating a new request.
            if (getDialog() == null) {
                return true;
            }

            // Returns handleRedirect's decision; "action" is the same key onQueryParameters reads,
            // and returning true tells the WebView not to load the URL itself.
            return handleRedirect(url, redirectUrl, "action");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //If the dialog is about to be dismissed, ignore the started load request.
            if (getDialog() == null) {
                return;
            }

            super.onPageStarted(view, url, favicon);
            // The placeholder covers the page while it loads, and onPageFinished swaps the WebView
            // back in.
            showPlaceholder();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //If the dialog is about to be dismissed, ignore the finished load request.
            if (getDialog() == null) {
                return;
            }

            super.onPageFinished(view, url);
            showWebView();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            //If the dialog is about to be dismissed, ignore the failed load request.
            if (getDialog() == null) {
                return;
            }

            Logger.warn("SubscriptionUpgradePopupDialog: WebView.onReceivedError");

            // Errors for the redirect URL are ignored.
            if (failingUrl.startsWith(redirectUrl)) {
                return;
            }

            // A load error on any URL other than the redirect URL ends the flow: onLoadError
            // reports onUpgradeFailed.
            onLoadError();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            //If the dialog is about to be dismissed, ignore the resource request.
            if (getDialog() == null) {
                return;
            }

            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    };

    /*
        Javascript Interface
     */

    private class SubscriptionUpgradeJsInterface {
    }

    /*
        Service
     */
    private void startUpgradeRequest() {
        // The service is keyed by the payment option's package id; its reply comes back through
        // onResult tagged with GetSubscriptionUpgradeIntentService.TAG.
        Intent intent = GetSubscriptionUpgradeIntentService.newIntent(
                getActivity(),
                purchaseData.getPaymentOption().getPackageId());

        startServiceWithResult(intent);
    }

    private void handleUpgradeResult(int resultCode, Bundle data) {
        // Any code other than RESULT_OK (-1), for example RESULT_CANCELED (0), ends the flow as a
        // failure.
        if (resultCode != Activity.RESULT_OK) {
            //The service was unable to get data, cancel the process.
            listener.onUpgradeFailed(purchaseData);
        } else {
            UpgradeDialog upgrade = data.getParcelable("subscriptionUpgrade");

            if (upgrade == null) {
                // An OK result without the "subscriptionUpgrade" parcelable is thrown as an
                // exception instead of being reported to the listener.
                throw AppUtils.newDidNotReturnException(GetSubscriptionUpgradeIntentService.TAG, "subscriptionUpgrade");
            }

            // Non-empty popup HTML wins: "<p>Hi</p>" is loaded into the WebView and the native
            // fields are left untouched, while null or "" falls through to the native layout.
            if (!TextUtils.isEmpty(upgrade.getPopupHtmlStructure())) {
                //Use the popup HTML structure as the dialog's view.
                getDialog().getContext().setTheme(R.style.subscriptionUpgrade_dialog);

                // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL
                // syntax by loadData; the MIME type declares utf-8.
                String base64 = Base64.encodeToString(upgrade.getPopupHtmlStructure().getBytes(), Base64.DEFAULT);

                getWebView().loadData(base64, "text/html; charset=utf-8", "base64");

                progressBar.setVisibility(View.GONE);
                getWebView().setVisibility(View.VISIBLE);
            } else {
                //Use the native layout as the dialog's view.
                titleView.setText(AppDisplayUtils.fromHtml(upgrade.getTitle()));

                // A null or empty image URL hides the image view instead of leaving the
                // placeholder on screen.
                if (!TextUtils.isEmpty(upgrade.getImageUrl())) {
                    String absoluteImageUrl = AppUtils.toAbsoluteUrl(upgrade.getImageUrl());
                    Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);

                    Glide.with(getContext())
                            .load(absoluteImageUrl)
                            .placeholder(placeholder)
                            .into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }

                // Description and help are set as HTML with the base class's resultListener, so
                // links inside them reach the page-handler overrides.
                AppDisplayUtils.setHtmlText(descriptionView, upgrade.getDescription(), resultListener);

                if (!TextUtils.isEmpty(upgrade.getHelp())) {
                    AppDisplayUtils.setHtmlText(helpView, upgrade.getHelp(), resultListener);
                } else {
                    helpView.setVisibility(View.GONE);
                }

                upgradeButton.setText(upgrade.getUpgradeButton());
                cancelButton.setText(upgrade.getCancelButton());

                progressBar.setVisibility(View.GONE);
                rootView.setVisibility(View.VISIBLE);
            }

            // Runs after either branch has filled the scroll view, so the indicator listeners see
            // the final content.
            AppDisplayUtils.hideOnScrollEdges(scrollView, topScrollIndicator, bottomScrollIndicator);
        }
    }

    /*
        Page Handler
     */

    @Override
    protected void onTermsAndConditionsClicked() {
        // These overrides forward the base class's link events to the host listener.
        listener.onTermsAndConditionsClicked4();
    }

    @Override
    protected void onTermsOfUseClicked() {
        listener.onTermsOfUseClicked4();
    }

    @Override
    protected void onPrivacyPolicyClicked() {
        listener.onPrivacyPolicyClicked4();
    }

    @Override
    protected void onUnknownAction(String action) {
        listener.onStaticContentRequested(action);
    }

    @Override
    protected void onQueryParameters(Map<String, String> valueMap) {
        // The "action" parameter selects the outcome; a missing or empty value is logged and the
        // dialog closed without any listener call.
        String action = valueMap.get("action");

        if (TextUtils.isEmpty(action)) {
            Logger.error("SubscriptionUpgradeDialog: Subscription Upgrade failed, %1$s is missing", "action");

            // Dismissing does not cancel the dialog, so onCancel and its onUpgradeCancelled call
            // do not run on this path.
            getDialog().dismiss();

            return;
        }

        switch (action) {
            case "cancel":
                listener.onUpgradeCancelled(purchaseData);
                break;
            case "genreRedirect":
                // genreId is null when the URL has no such parameter and is passed on unchanged.
                String genreId = valueMap.get("genreId");

                listener.onGenreRedirect(purchaseData, genreId);
                break;
            case "subscribe":
                listener.onSubscribe(purchaseData);
                break;
            case "showStaticContent":
                String url = valueMap.get("content");

                handleAction(url);
                break;
            default:
                // Any other action, for example "refund", throws rather than being ignored;
                // Locale.US fixes the message format.
                throw new UnsupportedOperationException(String.format(Locale.US,
                        "SubscriptionUpgradeDialog does not support Subscription Upgrade action %1$s",
                        action));
        }
    }

    /*
        Error Handler
     */

    @Override
    protected void onLoadError() {
        // Reports the upgrade as failed to the listener.
        listener.onUpgradeFailed(purchaseData);
    }

    @Override
    public String getRequestAction() {
        // Constant labels for the base class; the request label "Purchase" is the same one
        // SubscriptionUpsellDialog returns.
        return "Purchase";
    }

    @Override
    public String getResultAction() {
        return "Subscription Upgrade Page";
    }

    /*
        Listener
     */

    public interface SubscriptionUpgradeListener {
        /**
         * Implemented by the host activity, which onAttach enforces; the purchase callbacks
         * receive the Purchase from this dialog's arguments, and onStaticContentRequested receives
         * the unknown action string.
         */
        void onUpgradeCancelled(Purchase purchase);
        void onUpgradeFailed(Purchase purchase);

        void onSubscribe(Purchase purchase);
        void onGenreRedirect(Purchase purchase, String genreId);

        void onTermsAndConditionsClicked4();
        void onTermsOfUseClicked4();
        void onPrivacyPolicyClicked4();
        void onStaticContentRequested(String url);
    }
}
