/*
 * Shows the confirmation details for one purchase in a dialog fetched by a background service, and
 * enables the confirm button only after a delay. newInstance puts the Purchase in the arguments,
 * and onCreate reads it along with a boolean resource for custom sizing. onCreateDialog builds the
 * views, tags both buttons with the purchase and starts the request with the package id. onResult
 * passes matching replies to handleResult, which fills in the content and then schedules
 * enableConfirmRunnable, or asks the host to retry on failure. The host Context must implement
 * SubscriptionConfirmationListener for dismissal, retry and link callbacks.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.quaravex.android.app.games.communication.services.oe.GetSubscriptionConfirmationIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.dialog.InfoDialog;

import dz.ooredoo.android.app.store.R;

public class SubscriptionConfirmationDialog extends ServiceFragment {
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
	/**
	 * Kept as a field because enableConfirmRunnable enables it after the delay.
	 */
	private Button confirmButton;
	private ProgressBar progressBar;

	public interface SubscriptionConfirmationListener {
		void onDismissed2(Purchase purchaseData);
		/**
		 * Called when the confirmation request returns anything other than RESULT_OK.
		 */
		void onRetryPurchase(Purchase purchaseData);

		void onTermsAndConditionsClicked5();
		void onTermsOfUseClicked5();
		void onPrivacyPolicyClicked5();
		void onLinkClicked(String link);
	}
	private SubscriptionConfirmationListener listener;

	/**
	 * Stores the purchase under "purchaseData", the key onCreate reads back.
	 */
	public static SubscriptionConfirmationDialog newInstance(Purchase purchaseData) {
		SubscriptionConfirmationDialog fragment = new SubscriptionConfirmationDialog();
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
			listener = (SubscriptionConfirmationListener) context;
		} catch (ClassCastException ex) {
			throw new ClassCastException(context.toString() + " must implement " + SubscriptionConfirmationListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customMetricsEnabled = getResources().getBoolean(R.bool.subscriptionConfirmation_customDialogMetrics_enabled);
		purchaseData = getArguments().getParcelable("purchaseData");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getContext();

		View layout = LayoutInflater.from(context).inflate(
				R.layout.dialog_subscription_confirmation, null, false);
		rootView = layout.findViewById(R.id.subscriptionConfirmation_root);
		scrollView = (NestedScrollView) layout.findViewById(R.id.subscriptionConfirmation_scroll);
		topScrollIndicator = layout.findViewById(R.id.subscriptionConfirmation_topScrollIndicator);
		bottomScrollIndicator = layout.findViewById(R.id.subscriptionConfirmation_bottomScrollIndicator);
		titleView = (TextView) layout.findViewById(R.id.subscriptionConfirmation_title);
		imageView = (ImageView) layout.findViewById(R.id.subscriptionConfirmation_image);
		descriptionView = (TextView) layout.findViewById(R.id.subscriptionConfirmation_description);
		helpView = (TextView) layout.findViewById(R.id.subscriptionConfirmation_help);
		progressBar = (ProgressBar) layout.findViewById(R.id.subscriptionConfirmation_progressBar);
		confirmButton = (Button) layout.findViewById(R.id.subscriptionConfirmation_confirmButton);
		// Both confirm and cancel carry the purchase under TAG_PURCHASE_DATA, so click handling
		// can read it from either view.
		confirmButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);
		Button cancelButton = (Button) layout.findViewById(R.id.subscriptionConfirmation_cancelButton);
		cancelButton.setTag(R.id.TAG_PURCHASE_DATA, purchaseData);

		Dialog dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(layout);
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
		// Reports the cancel together with the purchase this dialog was created for.
		listener.onDismissed2(purchaseData);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String requestName) {
		// Replies that arrive while no dialog exists are dropped, and only those tagged with the
		// confirmation service's TAG are handled.
		if(getDialog() != null) {
			if (GetSubscriptionConfirmationIntentService.TAG.equals(requestName)) {
				handleResult(resultCode, resultData);
			}
		}
	}

	private void applyDialogStyle(Dialog dialog) {
		// Unlike the activation dialog, this passes a max-height dimension as well as the vertical
		// and horizontal padding.
		AppDisplayUtils.sizeDialog(dialog, customMetricsEnabled,
				R.dimen.subscriptionConfirmation_dialog_maxHeight,
				R.dimen.subscriptionConfirmation_dialog_paddingVertical,
				R.dimen.subscriptionConfirmation_dialog_paddingHorizontal);
	}

	private void loadContent() {
		// The request always uses the payment option's package id, whatever the purchase flow
		// type.
		startServiceWithResult(GetSubscriptionConfirmationIntentService.newIntent(getContext(),
				purchaseData.getPaymentOption().getPackageId()));
	}

	private void handleResult(int resultCode, Bundle data) {
		if (resultCode != Activity.RESULT_OK) {
			// On failure the progress bar stays, the content stays hidden and the confirm delay is
			// never scheduled.
			listener.onRetryPurchase(purchaseData);
		} else {
			InfoDialog dialogDetails = data.getParcelable("subscriptionConfirmation");

			if(dialogDetails == null) {
				// A successful reply without the "subscriptionConfirmation" entry throws instead
				// of showing an empty dialog.
				throw AppUtils.newDidNotReturnException(
						GetSubscriptionConfirmationIntentService.TAG, "subscriptionConfirmation");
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

			progressBar.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);

			// The delay is scheduled only after the content is visible, so it counts from when the
			// user can read it.
			enableConfirmAfterDelay();
			AppDisplayUtils.hideOnScrollEdges(scrollView,
					topScrollIndicator, bottomScrollIndicator);
		}
	}

	@Override
	protected void onTermsAndConditionsClicked() {
		listener.onTermsAndConditionsClicked5();
	}

	@Override
	protected void onTermsOfUseClicked() {
		listener.onTermsOfUseClicked5();
	}

	@Override
	protected void onPrivacyPolicyClicked() {
		listener.onPrivacyPolicyClicked5();
	}

	@Override
	protected void onUnknownAction(String url) {
		listener.onLinkClicked(url);
	}

	// The confirm button is enabled only after the delay given by the purchase data.
	private void enableConfirmAfterDelay() {
		// postDelayed takes milliseconds, so a getQuantity() of 3000 enables the button about
		// three seconds later; new Handler() posts to the calling thread's Looper.
		new Handler().postDelayed(enableConfirmRunnable, purchaseData.getQuantity());
	}

	/**
	 * Enables the confirm button; it is posted only by enableConfirmAfterDelay.
	 */
	private Runnable enableConfirmRunnable = new Runnable() {
		@Override
		public void run() {
			confirmButton.setEnabled(true);
		}
	};

	@Override
	public String getRequestAction() {
		return "Purchase";
	}

	@Override
	public String getResultAction() {
		return "Subscription Confirmation Page";
	}
}
