/*
 * Runs unsubscription from an existing subscription in a WebView dialog and reports the outcome to
 * the host activity. On first creation it shows a placeholder and starts a service for REST call
 * details; onResult turns those details and the subscription's ID into the unsubscribe URL and
 * loads it. Redirect query parameters reach onQueryParameters, whose status becomes success,
 * cancellation or an error result sent through the host's callback. Unlike the subscribe flow, the
 * callback carries only a result code, never the subscription. Web state saved in onPause lets a
 * re-created dialog restore the page rather than repeat the request.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.quaravex.android.auth.url.SubscriptionUrlBuilder;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.wallet.model.Subscription;
import com.quaravex.android.app.games.communication.services.oe.GetUnsubscribeDialogCallDetailsIntentService;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.util.Locale;
import java.util.Map;

/**
 * Shows a dialog for unsubscribing from a subscription.
 * 
 */
public class LcmUnsubscribeDialog extends LcmDialog {

	/**
	 * Bundle key shared by newInstance, which stores the subscription, and onCreate, which reads
	 * it.
	 */
	private static final String STATE_KEY_SUBSCRIPTION = "subscription";

	/**
	 * Keeping the subscription in the arguments bundle lets it survive the fragment being
	 * re-created by the framework.
	 */
	public static LcmUnsubscribeDialog newInstance(Subscription subscription) {
		LcmUnsubscribeDialog dialogFragment = new LcmUnsubscribeDialog();

		Bundle arguments = new Bundle();
		arguments.putParcelable(STATE_KEY_SUBSCRIPTION, subscription);
		dialogFragment.setArguments(arguments);

		return dialogFragment;
	}

	/**
	 * Implemented by the host activity; onUnsubscribeFinished receives one of the codes listed at
	 * finish.
	 */
	public interface LcmUnsubscribeDialogCallback {
		public void onUnsubscribeCancelled();
		public void onUnsubscribeFinished(int result);
	}

	private LcmUnsubscribeDialogCallback callback;

	private Subscription subscription;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A host that does not implement the callback fails on attach with a message naming both
		// the context and the interface.
		try {
			callback = (LcmUnsubscribeDialogCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + LcmUnsubscribeDialogCallback.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The timeout is read from its own integer resource, separate from the subscribe dialog's.
		setTimeout(getResources().getInteger(R.integer.lcmUnsubscribeDialog_timeout));

		Bundle arguments = getArguments();

		subscription = arguments.getParcelable(STATE_KEY_SUBSCRIPTION);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.dialog_lcm_unsubscribe, null, false);
		setPlaceholderView(view.findViewById(R.id.lcmUnsubscribeDialog_progressBarContainer));
		setWebView((WebView) view.findViewById(R.id.lcmUnsubscribeDialog_webView));

		Dialog dialog = new Dialog(getActivity(), R.style.LcmUnsubscribeDialog);
		dialog.setContentView(view);
		configureDialogWindow(dialog);

		addJsBridge();
		// Restored web state brings back the page and skips the call-details request; a first
		// start shows the placeholder until the service answers.
		if (getWebState() != null) { // Activity and WebView state was restored, restore dialog state
			getWebView().restoreState(getWebState());
		} else { // Starting for the first time, prepare dialog
			showPlaceholder();
			applyTimeout();
		}

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The window is resized whenever the configuration changes.
		configureDialogWindow(getDialog());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Each pause replaces the saved bundle, so only the latest WebView state is kept for
		// onCreateDialog.
		setWebState(new Bundle());
		getWebView().saveState(getWebState());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A user cancel is reported without a result code.
		notifyCancelled();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		callback = null;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String tag) {
		// Results are ignored while no dialog exists; only the call-details tag is handled.
		if (getDialog() == null) {
			return; // Dialog is not shown
		}

		if (GetUnsubscribeDialogCallDetailsIntentService.TAG.equals(tag)) {
			handleCallDetailsResult(resultCode, resultData);
		}
	}

	private void configureDialogWindow(Dialog dialog) {
		AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
	}

	@Override
	protected void setDialogSize(Dialog dialog, int width, int height) {
		AppDisplayUtils.sizeDialogWithMargins(dialog, width, height, false, 0, false, 0);
	}

	private void applyTimeout() {
		startServiceWithResult(GetUnsubscribeDialogCallDetailsIntentService.createIntent(getActivity()));
	}

	private void handleCallDetailsResult(int resultCode, Bundle resultData) {
		// A code of 0 fails with result 3; every other code is taken as success and must carry
		// restCallDetails.
		if (resultCode == 0) {
			finish(3);
		} else {
			RestCallDetails restCallDetails = resultData.getParcelable("restCallDetails");

			loadUnsubscribeUrl(restCallDetails);
		}
	}

	private void loadUnsubscribeUrl(RestCallDetails restCallDetails) {
		String baseUrl = restCallDetails.getBaseUrl();
		String relativePath = restCallDetails.getPath();
		String developerToken = restCallDetails.getAccessToken();
		// The subscription's own ID fills the builder's subscription type slot, so subscription
		// must have been read in onCreate first.
		String subscriptionTypeId = subscription.getSubscriptionId();

		String unsubscribeUrl = new SubscriptionUrlBuilder(baseUrl, relativePath, developerToken, subscriptionTypeId).build();

		Logger.info("LcmUnsubscribeDialog: loading %1$s", unsubscribeUrl);

		// The placeholder gives way to the WebView before the load starts.
		showWebView();
		getWebView().loadUrl(unsubscribeUrl);
	}

	@Override
	protected void onLoadError() {
		// Load errors and load failures both end as failed (3).
		finish(3);
	}

	@Override
	protected void onLoadFailed() {
		finish(3);
	}

	@Override
	protected void onQueryParameters(Map<String, String> queryParameters) {
		/*
		 * The redirect should only occur with an unsubscribe status.
		 *
		 * Status can be:
		 * - SUCCESS
		 * - CANCEL or CANCELLED
		 * - ERROR (with the error code as given by the API)
		 */

		String status = queryParameters.get("status");

		// Missing or empty status is reported as failure before the switch.
		if (TextUtils.isEmpty(status)) {
			Logger.warn("LcmUnsubscribeDialog: LCM unsubscribe failed, %1$s is missing", "status");

			finish(3);
			return;
		}

		switch (status) {
			case "SUCCESS":
				// Success reads nothing further from the redirect and reports result 1.
				Logger.debug("LcmUnsubscribeDialog: LCM unsubscribe succeeded");

				notifySuccess();
				break;
			case "CANCEL":
			case "CANCELLED":
				Logger.info("LcmUnsubscribeDialog: LCM unsubscribe cancelled with status %1$s", status);

				notifyCancelled();
				break;
			case "ERROR":
				String errorCode = queryParameters.get("errorCode");

				Logger.warn("LcmUnsubscribeDialog: LCM unsubscribe failed, %1$s = %2$s", "errorCode", errorCode);

				// An ERROR without an error code is reported as a plain failure.
				if (TextUtils.isEmpty(errorCode)) {
					finish(3);
					break;
				}

				switch (errorCode) {
					// Only NOT_SUBSCRIBED maps to result 2; every other code gives 3.
					case "NOT_SUBSCRIBED":
						finish(2);
						break;
					default:
						finish(3);
						break;
				}
				break;
			default:
				// Any other status, such as PENDING, throws rather than reporting a result.
				throw new UnsupportedOperationException(
						String.format(Locale.US, "LcmUnsubscribeDialog does not support LCM status %1$s", status));
		}
	}

	private void notifyCancelled() {
		callback.onUnsubscribeCancelled();
	}

	// result: 1 succeeded, 2 not subscribed, 3 failed
	private void finish(int result) {
		callback.onUnsubscribeFinished(result);
	}

	private void notifySuccess() {
		callback.onUnsubscribeFinished(1);
	}

	@Override
	public String getRequestAction() {
		return "Purchase";
	}

	@Override
	public String getResultAction() {
		return "LCM Unsubscribe Page";
	}
}
