/*
 * Shows the activation details for one purchase in a cancelable dialog, with the content fetched
 * by a background service. newInstance puts the Purchase in the arguments, and onCreate reads it
 * along with a boolean resource that selects custom dialog sizing. onCreateDialog builds the
 * views, tags the continue button with the purchase and calls loadContent, which picks the request
 * reference from the payment option's purchase flow type. onResult passes matching replies to
 * handleResult. On success it fills in the title, image, description and optional help text; on
 * failure it asks the host to retry the purchase. The host Context must implement
 * SubscriptionActivationListener, which receives cancellation, retry and link callbacks.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionActivationIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.payment.DialogType;
import com.quaravex.android.dialog.InfoDialog;

import dz.ooredoo.android.app.store.R;

import java.util.Locale;

public class SubscriptionActivationDialog extends ServiceFragment {
	/**
	 * Sent as the second argument of sizeDialog each time sizing is applied.
	 */
	private boolean customMetricsEnabled;
	private Purchase purchaseData;

	private View rootView;
	private NestedScrollView scrollView;
	private View topScrollIndicator;
	private View bottomScrollIndicator;
	private TextView titleView;
	private ImageView imageView;
	private TextView descriptionView;
	private TextView helpView;
	private ProgressBar progressBar;

	public interface SubscriptionActivationListener {
		/**
		 * Called from onCancel with the same purchase this dialog was created for.
		 */
		void onDismissed3(Purchase purchaseData);
		/**
		 * Called when the activation request returns anything other than RESULT_OK.
		 */
		void onRetryPurchase2(Purchase purchaseData);

		void onTermsAndConditionsClicked6();
		void onTermsOfUseClicked6();
		void onPrivacyPolicyClicked6();
		void onMySubscriptionsClicked();
		void onLinkClicked2(String link);
	}
	private SubscriptionActivationListener listener;

	/**
	 * Stores the purchase under "purchaseData", the key onCreate reads back.
	 */
	public static SubscriptionActivationDialog newInstance(Purchase purchaseData) {
		SubscriptionActivationDialog fragment = new SubscriptionActivationDialog();
		Bundle args = new Bundle();
		args.putParcelable("purchaseData", purchaseData);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity is the listener; the rethrown exception names the interface it
			// lacks.
			listener = (SubscriptionActivationListener) context;
		} catch (ClassCastException ex) {
			throw new ClassCastException(context.toString() + " must implement " + SubscriptionActivationListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customMetricsEnabled = getResources().getBoolean(R.bool.subscriptionActivation_customDialogMetrics_enabled);
		purchaseData = getArguments().getParcelable("purchaseData");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getContext();

		View layout = LayoutInflater.from(context).inflate(
				R.layout.dialog_subscription_activation, null, false);
		rootView = layout.findViewById(R.id.subscriptionActivation_root);
		scrollView = (NestedScrollView) layout.findViewById(R.id.subscriptionActivation_scroll);
		topScrollIndicator = layout.findViewById(R.id.subscriptionActivation_topScrollIndicator);
		bottomScrollIndicator = layout.findViewById(R.id.subscriptionActivation_bottomScrollIndicator);
		titleView = (TextView) layout.findViewById(R.id.subscriptionActivation_title);
		imageView = (ImageView) layout.findViewById(R.id.subscriptionActivation_image);
		helpView = (TextView) layout.findViewById(R.id.subscriptionActivation_help);
		descriptionView = (TextView) layout.findViewById(R.id.subscriptionActivation_description);
		progressBar = (ProgressBar) layout.findViewById(R.id.subscriptionActivation_progressBar);
		Button continueButton = (Button) layout.findViewById(R.id.subscriptionActivation_continueButton);
		// The purchase is attached to the button under TAG_PURCHASE_DATA, so code that handles its
		// click can read the purchase from the view itself.
		continueButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);

		Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(layout);
		// A cancel, such as the back key, reaches onCancel, which reports the dismissal to the
		// host.
		dialog.setCancelable(true);
		applyDialogStyle(dialog);
		// The request starts each time the dialog is built, so a recreated dialog fetches again.
		loadContent();

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sizing is reapplied after rotation and other configuration changes.
		applyDialogStyle(getDialog());
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		listener.onDismissed3(purchaseData);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String requestName) {
		// Replies that arrive while no dialog exists are dropped, and only those tagged with the
		// activation service's TAG are handled.
		if(getDialog() != null) {
			if (GetSubscriptionActivationIntentService.TAG.equals(requestName)) {
				handleResult(resultCode, resultData);
			}
		}
	}

	private void applyDialogStyle(Dialog dialog) {
		// Passes 0 as the third argument where SubscriptionConfirmationDialog passes its
		// max-height dimension, followed by the vertical and horizontal padding dimensions.
		AppDisplayUtils.sizeDialog(dialog, customMetricsEnabled,
				0, R.dimen.subscriptionActivation_dialog_paddingVertical,
				R.dimen.subscriptionActivation_dialog_paddingHorizontal);
	}

	private void loadContent() {
		String reference;

		// The reference to request depends on the purchase flow type.
		DialogType paymenyType= purchaseData.getPaymentOption().getPurchaseFlowType();
		// OE_NATIVE requests by the payment option's package id and LCM_DIALOG by the purchase
		// reference; any other type throws, with a message such as "PurchaseFlowType.X is not
		// supported!", and a null type makes the switch itself throw NullPointerException.
		switch (paymenyType) {
			case OE_NATIVE:
				reference = purchaseData.getPaymentOption().getPackageId();
				break;
			case LCM_DIALOG:
				reference = purchaseData.getReference();
				break;
			default:
				throw new UnsupportedOperationException(
						String.format(Locale.US, "PurchaseFlowType.%1$s is not supported!",
								paymenyType));
		}

		startServiceWithResult(GetSubscriptionActivationIntentService.newIntent(getContext(), reference));
	}

	private void handleResult(int resultCode, Bundle data) {
		if (resultCode != Activity.RESULT_OK) {
			// On failure the progress bar stays and the content stays hidden; the host decides
			// what happens next.
			listener.onRetryPurchase2(purchaseData);
		} else {
			InfoDialog dialogDetails = data.getParcelable("subscriptionActivation");

			if(dialogDetails == null) {
				// A successful reply without the "subscriptionActivation" entry throws instead of
				// showing an empty dialog.
				throw AppUtils.newDidNotReturnException(
						GetSubscriptionActivationIntentService.TAG, "subscriptionActivation");
			}

			titleView.setText(AppDisplayUtils.fromHtml(dialogDetails.getTitle()));

			// A relative image URL is made absolute, and Glide shows the placeholder drawable
			// until the image loads.
			String imageUrl = AppUtils.toAbsoluteUrl(dialogDetails.getImageUrl());
			Drawable emptyDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.placeholder);
			Glide.with(getActivity())
					.load(imageUrl)
					.placeholder(emptyDrawable)
					.into(imageView);

			AppDisplayUtils.setHtmlText(descriptionView,
					dialogDetails.getDescription(), resultListener);
			// Help text is optional; when it is null or empty the view is removed from the layout
			// with GONE.
			if (!TextUtils.isEmpty(dialogDetails.getHelp())) {
				AppDisplayUtils.setHtmlText(helpView, dialogDetails.getHelp(), resultListener);
			} else {
				helpView.setVisibility(View.GONE);
			}

			// Content is revealed only after every view has been filled in.
			progressBar.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);
			AppDisplayUtils.hideOnScrollEdges(scrollView,
					topScrollIndicator, bottomScrollIndicator);
		}
	}

	@Override
	protected void onTermsAndConditionsClicked() {
		listener.onTermsAndConditionsClicked6();
	}

	@Override
	protected void onTermsOfUseClicked() {
		listener.onTermsOfUseClicked6();
	}

	@Override
	protected void onPrivacyPolicyClicked() {
		listener.onPrivacyPolicyClicked6();
	}

	@Override
	protected void onMySubscriptionsClicked() {
		listener.onMySubscriptionsClicked();
	}

	@Override
	protected void onUnknownAction(String url) {
		listener.onLinkClicked2(url);
	}

	@Override
	public String getRequestAction() {
		// Fixed action strings, unlike StaticContentDialog, which takes them from its options.
		return "Purchase";
	}

	@Override
	public String getResultAction() {
		return "Subscription Activation Page";
	}
}
