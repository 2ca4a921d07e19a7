/*
 * Shows a subscription-upsell offer for a Purchase passed in the arguments, and reports to a host
 * that implements SubscriptionUpsellListener. onCreateDialog builds the dialog and starts
 * GetSubscriptionUpsellIntentService with the payment option's upsell id. onResult passes the
 * reply to handleUpsellResult, which fills the native title, image, description, help and button
 * texts and swaps the progress bar for the content. A failed service call and a user cancel both
 * report onUpsellCancelled, and links in the HTML text reach the listener through the page-handler
 * overrides.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.dialog.ConfirmDialog;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionUpsellIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;

import dz.ooredoo.android.app.store.R;

public class SubscriptionUpsellDialog extends ServiceFragment {

    /**
     * Creates and returns a new instance of {@link SubscriptionUpsellDialog}.
     *
     * @param purchaseData The data about the purchase that demands a subscription upsell.
     * @return A SubscriptionUpsellDialog instance.
     */
    public static SubscriptionUpsellDialog newInstance(Purchase purchaseData) {
        // The Purchase is stored under "purchaseData", the key onCreate reads back, so it survives
        // the fragment being recreated.
        SubscriptionUpsellDialog dialog = new SubscriptionUpsellDialog();
        Bundle bundle = new Bundle();

        bundle.putParcelable("purchaseData", purchaseData);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Host activity, cast in onAttach and cleared in onDetach; every outcome goes through it.
     */
    private SubscriptionUpsellListener listener;
    private boolean metricsEnabled;
    private Purchase purchaseData;

    private View rootView;
    private NestedScrollView scrollView;
    private View topScrollIndicator;
    private View bottomScrollIndicator;
    private TextView titleView;
    private ImageView imageView;
    private TextView descriptionView;
    private TextView helpView;
    private Button confirmButton;
    private Button cancelButton;
    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails at attach time with a
            // ClassCastException naming the context and the interface.
            listener = (SubscriptionUpsellListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement "
                    + SubscriptionUpsellListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        metricsEnabled = getResources().getBoolean(R.bool.subscriptionUpsell_customDialogMetrics_enabled);
        // Requires the arguments set by newInstance; getArguments() is null otherwise.
        purchaseData = getArguments().getParcelable("purchaseData");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null parent, because the view becomes the content of a plain Dialog below.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_subscription_upsell,
                null,
                false);

        rootView = view.findViewById(R.id.subscriptionUpsell_root);
        scrollView = (NestedScrollView)view.findViewById(R.id.subscriptionUpsell_scroll);
        topScrollIndicator = view.findViewById(R.id.subscriptionUpsell_topScrollIndicator);
        bottomScrollIndicator = view.findViewById(R.id.subscriptionUpsell_bottomScrollIndicator);
        titleView = (TextView)view.findViewById(R.id.subscriptionUpsell_title);
        imageView = (ImageView)view.findViewById(R.id.subscriptionUpsell_image);
        descriptionView = (TextView)view.findViewById(R.id.subscriptionUpsell_description);
        helpView = (TextView)view.findViewById(R.id.subscriptionUpsell_help);
        progressBar = (ProgressBar)view.findViewById(R.id.subscriptionUpsell_progressBar);
        confirmButton = (Button)view.findViewById(R.id.subscriptionUpsell_confirmButton);
        cancelButton = (Button)view.findViewById(R.id.subscriptionUpsell_cancelButton);

        // Keyed tags let a click handler that only has the View find the purchase.
        confirmButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);
        cancelButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);

        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(view);
        applyDialogSizing(dialog);

        // Requested after sizing; the inflated views stay as they are until handleUpsellResult
        // fills them.
        loadUpsellContent();

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-sizes the dialog with the same dimension resources after a configuration change.
        applyDialogSizing(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or outside touch reports a cancel with the dialog's Purchase.
        listener.onUpsellCancelled(purchaseData);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference so the fragment keeps nothing of the detached activity.
        listener = null;
    }

    /**
     * Replies from services other than GetSubscriptionUpsellIntentService are skipped too.
     */
    @Override
    public void onResult(int resultCode, Bundle data, String action) {
        //If there is no dialog, ignore the service result.
        if (getDialog() != null && GetSubscriptionUpsellIntentService.TAG.equals(action)) {
            handleUpsellResult(resultCode, data);
        }
    }

    private void applyDialogSizing(Dialog dialog) {
        AppDisplayUtils.sizeDialog(dialog,
                metricsEnabled,
                R.dimen.subscriptionUpsell_dialog_maxHeight,
                R.dimen.subscriptionUpsell_dialog_paddingVertical,
                R.dimen.subscriptionUpsell_dialog_paddingHorizontal);
    }

    /*
        Service
     */
    private void loadUpsellContent() {
        Intent intent = GetSubscriptionUpsellIntentService.newIntent(
                getActivity(),
                purchaseData.getPaymentOption().getUpsellPaymentOptionId());

        startServiceWithResult(intent);
    }

    private void handleUpsellResult(int resultCode, Bundle data) {
        //The service was unable to get data, cancel the process.
        if (resultCode != Activity.RESULT_OK) {
            // A non-OK result is reported through onUpsellCancelled, the same call a user cancel
            // makes.
            listener.onUpsellCancelled(purchaseData);
            return;
        }

        ConfirmDialog upsell = data.getParcelable("subscriptionUpsell");

        if (upsell == null) {
            // An OK reply missing "subscriptionUpsell" is thrown as an exception rather than
            // reported to the listener.
            throw AppUtils.newDidNotReturnException(GetSubscriptionUpsellIntentService.TAG, "subscriptionUpsell");
        }

        titleView.setText(AppDisplayUtils.fromHtml(upsell.getTitle()));

        // A null or empty image URL hides the image view instead of leaving the placeholder
        // showing.
        if (!TextUtils.isEmpty(upsell.getImageUrl())) {
            String absoluteImageUrl = AppUtils.toAbsoluteUrl(upsell.getImageUrl());
            Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);

            Glide.with(getContext())
                .load(absoluteImageUrl)
                .placeholder(placeholder)
                .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // HTML text is set with the base class's resultListener so its links reach the
        // page-handler overrides.
        AppDisplayUtils.setHtmlText(descriptionView, upsell.getDescription(), resultListener);

        if (!TextUtils.isEmpty(upsell.getHelp())) {
            AppDisplayUtils.setHtmlText(helpView, upsell.getHelp(), resultListener);
        } else {
            helpView.setVisibility(View.GONE);
        }

        confirmButton.setText(upsell.getConfirmButton());
        cancelButton.setText(upsell.getCancelButton());

        // The purchase is now also the buttons' default tag, alongside the keyed tag from
        // onCreateDialog, so both getTag() and getTag(TAG_PURCHASE_DATA) return it.
        confirmButton.setTag(purchaseData);
        cancelButton.setTag(purchaseData);

        progressBar.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);

        // Hooked up after the content is set, so the indicators reflect what was actually loaded.
        AppDisplayUtils.hideOnScrollEdges(scrollView, topScrollIndicator, bottomScrollIndicator);
    }

    /*
        Page Handler
     */

    @Override
    protected void onTermsAndConditionsClicked() {
        // These overrides forward base-class link events to the host listener.
        listener.onTermsAndConditionsClicked3();
    }

    @Override
    protected void onTermsOfUseClicked() {
        listener.onTermsOfUseClicked3();
    }

    @Override
    protected void onPrivacyPolicyClicked() {
        listener.onPrivacyPolicyClicked3();
    }

    @Override
    protected void onUnknownAction(String action) {
        listener.onContentRequested(action);
    }

    @Override
    public String getRequestAction() {
        // Constant labels for the base class; "Purchase" is shared with SubscriptionUpgradeDialog.
        return "Purchase";
    }

    @Override
    public String getResultAction() {
        return "Subscription Upsell Page";
    }

    /*
        Listener
     */

    public interface SubscriptionUpsellListener {
        /**
         * Implemented by the host activity, which onAttach checks; onContentRequested receives the
         * unknown action string.
         */
        void onUpsellCancelled(Purchase purchase);
        void onUpsellConfirmed(Purchase purchase);

        void onTermsAndConditionsClicked3();
        void onTermsOfUseClicked3();
        void onPrivacyPolicyClicked3();
        void onContentRequested(String url);
    }
}
