/*
 * Shows a teaser popup whose HTML arrives with a SubscriptionTeaserPopup argument, renders that
 * HTML in a WebView and turns the page's actions into calls on the host's TeaserPopupListener.
 * onCreate reads the resource defaults, the stored show count and the argument. onCreateDialog
 * builds a dialog that touches outside do not cancel, registers the web client and JS bridge,
 * restores any saved WebView state and loads the content as base64 data. The web client shows a
 * placeholder and runs a timeout around each page load, and onQueryParameters turns the page's
 * action parameter into subscribe, cancel or static-content handling.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionTeaserPopupIntentService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppPreferences;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.payment.PaymentOption;
import com.quaravex.android.cms.dto.SubscriptionTeaserPopup;

import dz.ooredoo.android.app.store.R;

import java.util.Locale;
import java.util.Map;

public class TeaserPopupDialog extends LcmDialogFragment {
    private TeaserPopupListener listener;
    private SubscriptionTeaserPopup teaserData;
    /**
     * Set from the teaser's selected payment option when the content loads, and handed to the
     * listener on both subscribe and cancel.
     */
    private PaymentOption teaserResult;
    private AppPreferences settings;
    /**
     * Starts from the count stored in preferences and is increased on each cancel action before
     * being passed to onCancelled; this class does not write it back.
     */
    private int cancelCount = 0;
    /**
     * Default from an integer resource, given to postTimeout each time a page starts loading.
     */
    private int timeoutSeconds;
    /**
     * Default from a string resource, used both to decide redirects and to ignore load errors on
     * URLs that start with it.
     */
    private String redirectUrl;

    public static TeaserPopupDialog newInstance(SubscriptionTeaserPopup subscriptionTeaserPopup) {
        TeaserPopupDialog dialog = new TeaserPopupDialog();

        Bundle args = new Bundle();
        args.putParcelable("subscriptionTeaserData", subscriptionTeaserPopup);
        dialog.setArguments(args);

        return dialog;
    }

    private class TeaserJsBridge {
    }

    public void setTeaserResult(PaymentOption teaserResult) {
        this.teaserResult = teaserResult;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (TeaserPopupListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TeaserPopupListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeoutSeconds = getResources().getInteger(R.integer.teaser_defaultTimeout);
        redirectUrl = getString(R.string.teaser_defaultRedirectUrl);
        settings = MyApplication.getInstance().getSettings();
        cancelCount = settings.getNumberOfTimesShowed();

        teaserData = getArguments().getParcelable("subscriptionTeaserData");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup rootContainer = null;
        View contentView = inflater.inflate(R.layout.dialog_subscription_teaser, rootContainer, false);
        setPlaceholderView(contentView.findViewById(R.id.teaserSubscribeDialog_progressBarContainer));
        setWebView((WebView) contentView.findViewById(R.id.teaserSubscribeDialog_webView));
        Dialog dialog = new Dialog(getActivity(), R.style.subscription_teaser_popup_dialog);
        dialog.setContentView(contentView);
        applyDialogMetrics(dialog);
        // Touches outside the window do not cancel the popup.
        dialog.setCanceledOnTouchOutside(false);

        // The web client and JS bridge are set in both branches. The content is reloaded
        // in both branches.
        if (getWebState() != null) {
            // Restore the saved web state
            addJsInterface();
            getWebView().restoreState(getWebState());
        } else {
            // Otherwise start fresh
            addJsInterface();
            showPlaceholder();
        }

        loadTeaserContent();
        // Transparent, so the dialog style shows behind the page.
        getWebView().setBackgroundColor(Color.TRANSPARENT);
        return dialog;
    }

    protected void addJsInterface() {
        // The bridge is exposed to the page under the name SubscriptionTeaserInterface, and
        // webViewClient below handles navigation and load events.
        setupWebView(new TeaserJsBridge(), webViewClient, "SubscriptionTeaserInterface");
    }

    private void startTimeout() {
        postTimeout(timeoutSeconds);
    }

    @Override
    protected void onLoadError() {
        // Both a load error and a load failure ask the host to dismiss the popup rather than
        // showing an error inside it.
        listener.onDismissRequested();
    }

    @Override
    protected void onLoadFailed() {
        listener.onDismissRequested();
    }

    @Override
    protected void onTermsAndConditionsClicked() {
        listener.onTermsAndConditionsRequested();
    }

    @Override
    protected void onTermsOfUseClicked() {
        listener.onTermsOfUseRequested();
    }

    @Override
    protected void onPrivacyPolicyClicked() {
        listener.onPrivacyPolicyRequested();
    }

    @Override
    public boolean shouldRetry() {
        return true;
    }

    @Override
    protected void onQueryParameters(Map<String, String> queryParams) {
        // For example, action=cancel raises cancelCount from 2 to 3 and reports 3 together with
        // teaserResult, and action=showStaticContent passes the content parameter to handleAction.
        // A missing or empty action logs a warning and dismisses the dialog, and any other value
        // throws UnsupportedOperationException.
        String action = queryParams.get("action");
        String content = queryParams.get("content");

        if (TextUtils.isEmpty(action)) {
            Logger.warn("TeaserSubscribeDialog: TEASER subscribe failed, %1$s is missing", "action");
            getDialog().dismiss();
        } else {
            switch (action) {
                case "subscribe":
                    listener.onSubscribeRequested(teaserResult);
                    break;
                case "cancel":
                    cancelCount++;
                    listener.onCancelled(cancelCount, teaserResult);
                    break;
                case "showStaticContent":
                    handleAction(content);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format(Locale.US, "TeaserSubscribeDialog does not support TEASER action %1$s", action));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyDialogMetrics(getDialog());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Explicitly saving state here
        setWebState(new Bundle());
        getWebView().saveState(getWebState());
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Once the dialog is gone, every navigation is overridden so nothing more loads.
            // Otherwise handleRedirect decides, using redirectUrl and the "action" parameter.
            return !(getDialog() != null) || handleRedirect(url, redirectUrl, "action");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start posts a timeout of timeoutSeconds and covers the WebView with the
            // placeholder; onPageFinished cancels the timeout and reveals the page. Both steps are
            // skipped once the dialog is gone.
            if (getDialog() != null) {
                super.onPageStarted(view, url, favicon);
                startTimeout();
                showPlaceholder();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getDialog() != null) {
                super.onPageFinished(view, url);
                cancelTimeout();
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (getDialog() != null) {
                Logger.info("SubscriptionTeaserPopupDialog: WebView.onReceivedError");
                // Errors on the redirect callback URL are ignored
                if (!failingUrl.startsWith(redirectUrl)) {
                    onLoadError();
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (getDialog() == null) {
                return;
            }
            // Authentication requests are always refused while the dialog exists, so no page
            // inside the popup can prompt for HTTP credentials; once the dialog is gone, the
            // request is left unanswered.
            handler.cancel();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void applyDialogMetrics(Dialog dialog) {
        // Sizing uses the flag false and zero resource ids, unlike the promotion dialog, which
        // reads its dimension resources.
        boolean customDialogMetrics = false;
        AppDisplayUtils.sizeDialog(dialog, customDialogMetrics, 0, 0, 0);
    }

    private void loadTeaserContent() {
        // Missing argument data is reported the same way as if the teaser service had not returned
        // teaserPopup.
        if (teaserData == null) {
            throw AppUtils.newDidNotReturnException(GetSubscriptionTeaserPopupIntentService.TAG, "teaserPopup");
        }

        setTeaserResult(teaserData.getSelectedPaymentOption());
        if (teaserData.getSubscriptionTeaserPopupContent() != null) {
            // The HTML string is turned into bytes with the platform default charset and then
            // base64 encoded. loadData therefore receives it as base64 with a UTF-8 mime type, so
            // characters such as '#' or '%' in the markup are not read as URL syntax. When the
            // content is null, nothing is loaded and the placeholder stays.
            String encoded = Base64.encodeToString(teaserData.getSubscriptionTeaserPopupContent().getBytes(), Base64.DEFAULT);
            getWebView().loadData(encoded, "text/html; charset=utf-8", "base64");
        }
    }

    @Override
    public String getRequestAction() {
        return "Event Popup";
    }

    @Override
    public String getResultAction() {
        return "Teaser Popup Overlay";
    }

    /**
     * Implemented by the host context, as onAttach requires.
     */
    public interface TeaserPopupListener {
        void onSubscribeRequested(PaymentOption paymentOption);

        void onCancelled(int cancelCount, PaymentOption paymentOption);

        void onDismissRequested();

        void onTermsAndConditionsRequested();

        void onTermsOfUseRequested();

        void onPrivacyPolicyRequested();
    }
}
