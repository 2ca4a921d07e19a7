/*
 * Runs a subscription purchase inside a WebView dialog and reports the outcome to the host
 * activity. On first creation the dialog shows a placeholder and starts a service that fetches
 * REST call details. That answer arrives in onResult, which builds the subscribe URL from the
 * details and the purchase's package ID and loads it. The page's redirect query parameters reach
 * onQueryParameters, whose status picks success, cancellation or an error result, each passed to
 * the callback the host must implement. Web state saved in onPause lets a re-created dialog
 * restore the page instead of starting over.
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

import com.quaravex.android.auth.url.OptionalSubscriptionUrlBuilder;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.app.games.communication.services.oe.GetSubscribeDialogCallDetailsIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.util.Locale;
import java.util.Map;

/**
 * Shows a dialog for subscribing to a subscription, providing a subscription
 * purchase option.
 * 
 */
public class LcmSubscribeDialog extends LcmDialog {

	/**
	 * Bundle key under which newInstance stores the purchase and onCreate reads it back.
	 */
	private static final String STATE_KEY_PURCHASEDATA = "purchaseData";

	/**
	 * The purchase travels in the arguments bundle, which the framework hands back when it
	 * re-creates the fragment, so onCreate reads it from there rather than from a constructor.
	 */
	public static LcmSubscribeDialog newInstance(Purchase purchaseData) {
		LcmSubscribeDialog dialogFragment = new LcmSubscribeDialog();

		Bundle arguments = new Bundle();
		arguments.putParcelable(STATE_KEY_PURCHASEDATA, purchaseData);
		dialogFragment.setArguments(arguments);

		return dialogFragment;
	}

	/**
	 * Implemented by the host activity; onSubscribeFinished receives one of the codes listed at
	 * finish, while cancellation has its own method and no code.
	 */
	public interface LcmSubscribeDialogCallback {
		public void onSubscribeCancelled(Purchase purchaseData);
		public void onSubscribeFinished(int result, Purchase purchaseData);
	}

	private LcmSubscribeDialogCallback callback;

	private Purchase purchaseData;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity becomes the callback, so a host without the interface fails here, with
		// a message naming it, rather than at the first notification.
		try {
			callback = (LcmSubscribeDialogCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + LcmSubscribeDialogCallback.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The timeout comes from an integer resource and is handed to the base dialog in onCreate,
		// which runs before onCreateDialog starts any loading.
		setTimeout(getResources().getInteger(R.integer.lcmSubscribeDialog_timeout));

		Bundle arguments = getArguments();

		purchaseData = arguments.getParcelable(STATE_KEY_PURCHASEDATA);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.dialog_lcm_subscribe, null, false);
		setPlaceholderView(view.findViewById(R.id.lcmSubscribeDialog_progressBarContainer));
		setWebView((WebView) view.findViewById(R.id.lcmSubscribeDialog_webView));

		Dialog dialog = new Dialog(getActivity(), R.style.LcmSubscribeDialog);
		dialog.setContentView(view);
		configureDialogWindow(dialog);

		addJsBridge();
		// With saved web state the page is restored and no new call-details request is made;
		// otherwise the placeholder stays up until the service answers.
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

		// The window is sized again so the dialog follows the new screen configuration.
		configureDialogWindow(getDialog());
	}

	@Override
	public void onPause() {
		super.onPause();

		// A fresh bundle on every pause keeps only the latest WebView state, which onCreateDialog
		// checks to skip the initial request.
		setWebState(new Bundle());
		getWebView().saveState(getWebState());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog, for example with the back key, reports a cancellation for the
		// same purchase.
		notifyCancelled();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// No reference to the detached activity is kept.
		callback = null;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String tag) {
		// Results arriving while no dialog exists are dropped, and only the call-details service's
		// tag is acted on.
		if (getDialog() == null) {
			return; // Dialog is not shown
		}

		if (GetSubscribeDialogCallDetailsIntentService.TAG.equals(tag)) {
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
		// The answer comes back through onResult tagged with the service's TAG.
		startServiceWithResult(GetSubscribeDialogCallDetailsIntentService.newIntent(getActivity()));
	}

	private void handleCallDetailsResult(int resultCode, Bundle resultData) {
		// Only a code of 0 counts as failure and ends with result 3; any other code, such as
		// RESULT_OK (-1), is read as success and must carry restCallDetails.
		if (resultCode == 0) {
			finish(3);
		} else {
			RestCallDetails restCallDetails = resultData.getParcelable("restCallDetails");

			loadSubscribeUrl(restCallDetails);
		}
	}

	private void loadSubscribeUrl(RestCallDetails restCallDetails) {
		String baseUrl = restCallDetails.getBaseUrl();
		String relativePath = restCallDetails.getPath();
		String developerToken = restCallDetails.getAccessToken();
		// The subscription is identified by the package ID of the purchase's payment option, so
		// purchaseData must already be read in onCreate.
		String subscriptionTypeId = purchaseData.getPaymentOption().getPackageId();

		String subscribeUrl = new OptionalSubscriptionUrlBuilder(baseUrl, relativePath, developerToken, subscriptionTypeId).build();

		Logger.info("LcmSubscribeDialog: loading %1$s", subscribeUrl);

		// The WebView replaces the placeholder before loading so the page shows as it arrives.
		showWebView();
		getWebView().loadUrl(subscribeUrl);
	}

	/**
	 * Page load errors and load failures both end the flow as failed (3).
	 */
	@Override
	protected void onLoadError() {
		finish(3);
	}

	@Override
	protected void onLoadFailed() {
		finish(3);
	}

	@Override
	protected void onQueryParameters(Map<String, String> queryParameters) {
		/*
		 * The redirect should only occur with a subscribe status and the
		 * subscription type ID.
		 *
		 * Status can be:
		 * - SUCCESS
		 * - CANCEL or CANCELLED
		 * - ERROR (with the error code as given by the API)
		 */

		String status = queryParameters.get("status");

		// A redirect with no status, or an empty one, is reported as failure instead of reaching
		// the switch.
		if (TextUtils.isEmpty(status)) {
			Logger.warn("LcmSubscribeDialog: LCM subscribe failed, %1$s is missing", "status");

			finish(3);
			return;
		}

		switch (status) {
			case "SUCCESS":
				String subscriptionCode = queryParameters.get("subscriptionTypeId");
				String reference = queryParameters.get("subscriptionTypeId");

				Logger.info("LcmSubscribeDialog: LCM subscribe succeeded with subscription id %1$s, subscription type id %2$s", subscriptionCode, reference);

				// The redirect values are written into the purchase so the host receives them with
				// the success notification.
				purchaseData.setCode(subscriptionCode);
				purchaseData.setReference(reference);

				notifySuccess();
				break;
			case "CANCEL":
			case "CANCELLED":
				Logger.info("LcmSubscribeDialog: LCM subscribe cancelled with status %1$s", status);

				notifyCancelled();
				break;
			case "ERROR":
				String errorCode = queryParameters.get("errorCode");

				Logger.warn("LcmSubscribeDialog: LCM subscribe failed, %1$s = %2$s", "errorCode", errorCode);

				// An ERROR without an error code cannot be classified and ends as a plain failure.
				if (TextUtils.isEmpty(errorCode)) {
					finish(3);
					break;
				}

				switch (errorCode) {
					// Only this code maps to result 2; any other error code gives 3.
					case "SUBSCRIPTION_ALREADY_SUBSCRIBED": {
						finish(2);
						break;
					}
					default:
						finish(3);
						break;
				}
				break;
			default:
				// A status outside the four known values, such as PENDING, throws instead of
				// reporting a result.
				throw new UnsupportedOperationException(
						String.format(Locale.US, "LcmSubscribeDialog does not support LCM status %1$s", status));
		}
	}

	private void notifyCancelled() {
		callback.onSubscribeCancelled(purchaseData);
	}

	// result: 1 succeeded, 2 already subscribed, 3 failed
	private void finish(int result) {
		callback.onSubscribeFinished(result, purchaseData);
	}

	private void notifySuccess() {
		callback.onSubscribeFinished(1, purchaseData);
	}

	/**
	 * Fixed labels returned for this dialog's request and result actions.
	 */
	@Override
	public String getRequestAction() {
		return "Purchase";
	}

	@Override
	public String getResultAction() {
		return "LCM Subscribe Page";
	}
}
