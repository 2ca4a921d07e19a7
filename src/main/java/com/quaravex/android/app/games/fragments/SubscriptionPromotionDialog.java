/*
 * Shows a subscription promotion for a Purchase and fills it in once a background service returns
 * the promotion content. newInstance stores the Purchase in the arguments, and onCreateDialog
 * inflates the layout, keeps references to its views, sizes the dialog and starts
 * GetSubscriptionPromotionIntentService for the purchase's package id. The service result arrives
 * in onResult: a failure goes to the listener, while a success fills the title, image, texts,
 * optional terms checkbox and warning, then swaps the progress bar for the content. Link taps and
 * cancellation are forwarded to the SubscriptionPromotionListener supplied by the host context.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionPromotionIntentService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;

import dz.ooredoo.android.app.store.R;

public class SubscriptionPromotionDialog extends ServiceFragment {
    private com.quaravex.android.app.games.model.Purchase purchaseData;
    private SubscriptionPromotionListener listener;
    private View rootView;
    private NestedScrollView scrollView;
    private View topScrollIndicator;
    private View bottomScrollIndicator;
    private TextView titleView;
    private ImageView imageView;
    private TextView descriptionView;
    private TextView helpView;
    private ProgressBar progressBar;
    private LinearLayout termsAndConditionsContainer;
    private CheckBox termsAndConditionsCheckBox;
    private TextView termsAndConditionsCheckBoxText;
    private LinearLayout warningMessageContainer;
    private TextView warningMessageText;
    private Button subscribeButton;
    /**
     * Read from a boolean resource in onCreate and passed to sizeDialog both when the dialog is
     * created and on every configuration change.
     */
    private boolean customDialogMetrics;

    public static SubscriptionPromotionDialog newInstance(com.quaravex.android.app.games.model.Purchase purchaseData) {
        SubscriptionPromotionDialog dialog = new SubscriptionPromotionDialog();

        Bundle args = new Bundle();
        args.putParcelable("purchaseData", purchaseData);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (SubscriptionPromotionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + SubscriptionPromotionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customDialogMetrics = getResources().getBoolean(R.bool.subscriptionPromotion_customDialogMetrics_enabled);
        purchaseData = getArguments().getParcelable("purchaseData");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent and attachToRoot false, because the view is attached to the
        // dialog later by setContentView.
        ViewGroup rootContainer = null;
        View contentView = inflater.inflate(R.layout.dialog_subscription_promotion, rootContainer, false);

        rootView = contentView.findViewById(R.id.subscriptionPromotion_root);
        scrollView = (NestedScrollView) contentView.findViewById(R.id.subscriptionPromotion_scroll);
        topScrollIndicator = contentView.findViewById(R.id.subscriptionPromotion_topScrollIndicator);
        bottomScrollIndicator = contentView.findViewById(R.id.subscriptionPromotion_bottomScrollIndicator);
        titleView = (TextView) contentView.findViewById(R.id.subscriptionPromotion_title);
        imageView = (ImageView) contentView.findViewById(R.id.subscriptionPromotion_image);
        descriptionView = (TextView) contentView.findViewById(R.id.subscriptionPromotion_description);
        helpView = (TextView) contentView.findViewById(R.id.subscriptionPromotion_help);
        progressBar = (ProgressBar) contentView.findViewById(R.id.subscriptionPromotion_progressBar);
        termsAndConditionsContainer = (LinearLayout) contentView.findViewById(R.id.subscriptionPromotion_termsAndConditionsView);
        termsAndConditionsCheckBox = (CheckBox) contentView.findViewById(R.id.subscriptionPromotion_termsAndConditionsCheckBox);
        termsAndConditionsCheckBoxText = (TextView) contentView.findViewById(R.id.subscriptionPromotion_termsAndConditionsCheckBoxText);
        warningMessageContainer = (LinearLayout) contentView.findViewById(R.id.subscriptionPromotion_warningMessage_View);
        warningMessageText = (TextView) contentView.findViewById(R.id.subscriptionPromotion_warningMessageText);
        subscribeButton = (Button) contentView.findViewById(R.id.subscriptionPromotion_subscribeButton);

        Button cancelButton = (Button) contentView.findViewById(R.id.subscriptionPromotion_cancelButton);

        // Both buttons carry the Purchase under TAG_PURCHASE_DATA, so code handling their clicks
        // can read it from the view itself.
        subscribeButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);
        cancelButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);

        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(contentView);
        applyDialogMetrics(dialog);

        // purchaseData must be non-null here, because its payment option supplies the package id;
        // the request is sent each time the dialog is created.
        requestSubscriptionPromotion();

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the dialog that is already shown when a configuration change reaches this
        // fragment, using the same dimension resources as at creation.
        applyDialogMetrics(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onPurchaseDismissed(purchaseData);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference to the host so the fragment no longer holds it after detaching.
        listener = null;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String serviceTag) {
        // Only handle results of the promotion service while the dialog still exists
        if (getDialog() != null && GetSubscriptionPromotionIntentService.TAG.equals(serviceTag)) {
            handleResult(resultCode, resultData);
        }
    }

    private void applyDialogMetrics(Dialog dialog) {
        AppDisplayUtils.sizeDialog(dialog, customDialogMetrics,
                R.dimen.subscriptionPromotion_dialog_maxHeight,
                R.dimen.subscriptionPromotion_dialog_paddingVertical,
                R.dimen.subscriptionPromotion_dialog_paddingHorizontal);
    }

    private void requestSubscriptionPromotion() {
        startServiceWithResult(
                GetSubscriptionPromotionIntentService.newIntent(getActivity(), purchaseData.getPaymentOption().getPackageId())
        );
    }

    private void handleResult(int resultCode, Bundle resultData) {
        // Any result code other than RESULT_OK counts as a failure, and in that case the dialog
        // content is never filled in.
        if (resultCode != Activity.RESULT_OK) {
            handleFailure();
        } else {
            handleSuccess(resultData);
        }
    }

    private void handleFailure() {
        listener.onPurchaseFailed(purchaseData);
    }

    private void handleSuccess(Bundle resultData) {
        // A RESULT_OK without a subscriptionPromotion parcelable breaks the service contract, so
        // it is thrown rather than shown as an empty dialog.
        com.quaravex.android.dialog.TermsDialog subscriptionPromotion = resultData.getParcelable("subscriptionPromotion");
        if (subscriptionPromotion == null) {
            throw AppUtils.newDidNotReturnException(GetSubscriptionPromotionIntentService.TAG, "subscriptionPromotion");
        }

        titleView.setText(AppDisplayUtils.fromHtml(subscriptionPromotion.getTitle()));
        // The promotion's image path is made absolute before Glide loads it, and the placeholder
        // drawable shows until the image arrives.
        String imageUrl = AppUtils.toAbsoluteUrl(subscriptionPromotion.getImageUrl());
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.placeholder);
        Glide.with(getContext()).load(imageUrl).placeholder(drawable).into(imageView);
        // The description is always set, while the help view is hidden when the help text is null
        // or empty.
        AppDisplayUtils.setHtmlText(descriptionView, subscriptionPromotion.getDescription(), resultListener);
        if (!TextUtils.isEmpty(subscriptionPromotion.getHelp())) {
            AppDisplayUtils.setHtmlText(helpView, subscriptionPromotion.getHelp(), resultListener);
        } else {
            helpView.setVisibility(View.GONE);
        }

        // The terms block appears only when the session's promo config exists and is enabled, and
        // the promotion has non-empty terms text.
        if (getApp().getSession().getSubscriptionsPromoConfig() != null && getApp().getSession().getSubscriptionsPromoConfig().getSubscriptionsPromoCheckBoxEnabled()) {
            if (!TextUtils.isEmpty(subscriptionPromotion.getTerms())) {
                termsAndConditionsContainer.setVisibility(View.VISIBLE);
                AppDisplayUtils.setHtmlText(termsAndConditionsCheckBoxText, subscriptionPromotion.getTerms(), resultListener);
                // The checkbox takes its initial state from the promotion, and the listener is
                // attached only afterwards. Because of that order, this setChecked does not run
                // termsCheckedListener and does not change the subscribe button or the warning
                // visibility.
                termsAndConditionsCheckBox.setChecked(subscriptionPromotion.isTermsCheckBox());
                termsAndConditionsCheckBox.setOnCheckedChangeListener(termsCheckedListener);
            }
        }

        if (!TextUtils.isEmpty(subscriptionPromotion.getWarningMessage())) {
            // Only the text is set here; the warning container becomes visible only through
            // termsCheckedListener, when the box is unchecked.
            warningMessageText.setText(subscriptionPromotion.getWarningMessage());
        }

        // The content becomes visible only on success; on failure the listener is told and the
        // progress bar is left as it is.
        progressBar.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);

        // Set up after the content is filled in, using the indicator views at the top and bottom
        // edges of the scroll view.
        AppDisplayUtils.hideOnScrollEdges(scrollView, topScrollIndicator, bottomScrollIndicator);
    }

    /**
     * Each link hook only forwards to the host listener, and any unrecognised action is passed to
     * openLink as the URL.
     */
    @Override
    protected void onTermsAndConditionsClicked() {
        listener.onTermsAndConditionsRequested2();
    }

    @Override
    protected void onTermsOfUseClicked() {
        listener.onTermsOfUseRequested2();
    }

    @Override
    protected void onPrivacyPolicyClicked() {
        listener.onPrivacyPolicyRequested2();
    }

    @Override
    protected void onUnknownAction(String action) {
        listener.openLink(action);
    }

    /**
     * Keeps the subscribe button and the warning in step with the box: unchecking disables
     * subscribing and shows the warning, and checking enables subscribing and hides the warning.
     * For example, unticking a pre-ticked box turns the button off and reveals the warning text
     * set in handleSuccess.
     */
    protected CompoundButton.OnCheckedChangeListener termsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (!b) {
                subscribeButton.setEnabled(false);
                warningMessageContainer.setVisibility(View.VISIBLE);
            } else {
                subscribeButton.setEnabled(true);
                warningMessageContainer.setVisibility(View.GONE);
            }

        }
    };

    @Override
    public String getRequestAction() {
        return "Purchase";
    }

    @Override
    public String getResultAction() {
        return "Subscription Promotion Page";
    }

    /**
     * Implemented by the host context, as onAttach requires; the Purchase callbacks receive the
     * same object that newInstance stored.
     */
    public interface SubscriptionPromotionListener {
        void onTermsAndConditionsRequested2();

        void onTermsOfUseRequested2();

        void onPrivacyPolicyRequested2();

        void openLink(String url);

        void onPurchaseDismissed(com.quaravex.android.app.games.model.Purchase purchase);

        void onPurchaseFailed(com.quaravex.android.app.games.model.Purchase purchase);
    }
}
