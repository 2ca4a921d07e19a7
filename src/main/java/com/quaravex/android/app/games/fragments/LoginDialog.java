/*
 * Signs a user in through a web login page hosted in a dialog and hands tokens or a session to the
 * host activity. On first creation it requests either full login dialog details or just the login
 * URL, chosen by a boolean resource; both answers reach onResult, and loadLoginUrl clears cookies
 * and wraps the URL with client and network parameters before loading it. The redirect status
 * picks success, cancellation or failure. On success with loginToOE set, the refresh token is
 * exchanged through a login service whose session goes to onLoginSuccess; otherwise the raw tokens
 * go to onLoginTokens. The cancelOnDismiss flag, set before each dismiss, tells onDismiss whether
 * the close counts as a cancellation.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quaravex.android.client.lcm.types.ClientPlatform;
import com.quaravex.android.auth.url.AuthUrlBuilder;
import com.quaravex.android.api.ApiClient;
import com.quaravex.android.config.dto.LoginDialogDetails;
import com.quaravex.android.config.dto.SessionToken;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.oe.GetLoginDialogUrlIntentService;
import com.quaravex.android.app.games.communication.services.oe.LoginDialogDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.LoginIntentService;
import com.quaravex.android.app.games.config.Constants.Settings2;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.model.Token;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.util.Locale;
import java.util.Map;

public class LoginDialog extends LcmDialog {

	private static final String STATE_KEY_PURCHASEDATA = "purchaseData";
	private static final String STATE_KEY_VOUCHERDATA = "voucherData";
	private static final String STATE_KEY_LOGINTOOE = "loginToOE";

	/**
	 * Defaults authenticate to true, so a successful login exchanges the refresh token for a
	 * session.
	 */
	public static LoginDialog newInstance(Purchase purchaseData, Token voucherData) {
		return newInstance(purchaseData, voucherData, true);
	}

	public static LoginDialog newInstance(Purchase purchaseData, Token voucherData, boolean authenticate) {
		LoginDialog dialogFragment = new LoginDialog();

		Bundle arguments = new Bundle();
		arguments.putParcelable(STATE_KEY_PURCHASEDATA, purchaseData);
		arguments.putParcelable(STATE_KEY_VOUCHERDATA, voucherData);
		arguments.putBoolean(STATE_KEY_LOGINTOOE, authenticate);
		dialogFragment.setArguments(arguments);

		return dialogFragment;
	}

	public interface LoginDialogCallback {
		public void onLoginFailed();

		public void onLoginSuccess(SessionToken loginInfo, Purchase purchaseData, Token voucherData);

		public void onLoginDismissed(boolean cancelled);

		public void onLoginTokens(String sessionToken, String refreshToken);
	}

	private LoginDialogCallback callback;

	private Purchase purchaseData;
	private Token voucherData;
	private boolean loginToOE;
	/**
	 * Starts true and is set false only by the failure and success paths; onDismiss passes it to
	 * onLoginDismissed and clears the WebView only when true, so a close with no reported result
	 * counts as cancelled.
	 */
	private boolean cancelOnDismiss = true;
	/**
	 * Both read from boolean resources in onCreate: the first switches custom metrics in window
	 * sizing, the second chooses the details request over the plain URL request.
	 */
	private boolean customMetricsEnabled;
	private boolean loginDetailsAvailable;

	/**
	 * The window is measured around this view; it is set in onCreateDialog, before any
	 * configureDialogWindow call.
	 */
	private ViewGroup contentContainer;
	private final ContentContainer content = new ContentContainer();

	/**
	 * What the dialog shows as the login ends: the WebView page gives way to the placeholder, and
	 * a cancelled login leaves no page history behind.
	 */
	private class ContentContainer {
		/**
		 * Runs from onDismiss only when cancelOnDismiss is true.
		 */
		void clear() {
			getWebView().stopLoading();
			getWebView().clearHistory();
		}

		/**
		 * The three outcome methods all show the same placeholder and differ only in where they
		 * are called.
		 */
		void showLoadError() {
			showPlaceholder();
		}

		void showLoginError() {
			showPlaceholder();
		}

		void showSuccess() {
			showPlaceholder();
		}
	}

	private ContentContainer getContentContainer() {
		return content;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			callback = (LoginDialogCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + LoginDialogCallback.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimeout(getResources().getInteger(R.integer.loginDialog_timeout));

		customMetricsEnabled = getResources().getBoolean(R.bool.loginDialog_customDialogMetrics_enabled);
		loginDetailsAvailable = getResources().getBoolean(R.bool.loginDialogDetails_available);

		Bundle arguments = getArguments();

		purchaseData = arguments.getParcelable(STATE_KEY_PURCHASEDATA);
		voucherData = arguments.getParcelable(STATE_KEY_VOUCHERDATA);
		loginToOE = arguments.getBoolean(STATE_KEY_LOGINTOOE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.dialog_login, null, false);
		contentContainer = (ViewGroup) view.findViewById(R.id.loginDialog_contentContainer);
		setPlaceholderView(view.findViewById(R.id.loginDialog_progressBarContainer));
		setWebView((WebView) view.findViewById(R.id.loginDialog_webView));

		Dialog dialog = new Dialog(getActivity(), R.style.LoginDialog);
		dialog.setContentView(view);
		configureDialogWindow(dialog);

		addJsBridge();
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

		configureDialogWindow(getDialog());
	}

	@Override
	public void onPause() {
		super.onPause();

		setWebState(new Bundle());
		getWebView().saveState(getWebState());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// isAdded keeps a dismissal after the fragment has left its activity from touching the
		// WebView or host; callback is null after onDetach, hence the second check.
		if (isAdded()) {
			if (cancelOnDismiss) {
				getContentContainer().clear();
			}
			if (callback != null) {
				callback.onLoginDismissed(cancelOnDismiss);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		callback = null;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData, String tag) {
		if (getDialog() == null) {
			return; // Dialog is not shown
		}

		if (GetLoginDialogUrlIntentService.TAG.equals(tag)) {
			handleLoginUrlResult(resultCode, resultData);
		} else if (LoginDialogDetailsIntentService.TAG.equals(tag)) {
			handleLoginDetailsResult(resultCode, resultData);
		} else if (LoginIntentService.TAG.equals(tag)) {
			handleLoginResult(resultCode, resultData);
		}
	}

	private void configureDialogWindow(Dialog dialog) {
		// The window is sized from dimension resources around contentContainer, using custom
		// metrics only when enabled.
		AppDisplayUtils.sizeDialogWithView(
				dialog, customMetricsEnabled,
				R.dimen.loginDialog_maxHeight,
				R.dimen.loginDialog_paddingVertical,
				false, contentContainer,
				R.dimen.loginDialog_paddingHorizontal);
	}

	@Override
	protected void setDialogSize(Dialog dialog, int width, int height) {
		// The vertical padding resource fills both padding slots.
		AppDisplayUtils.sizeDialogWithMargins(dialog, width, height, customMetricsEnabled, R.dimen.loginDialog_paddingVertical, false, R.dimen.loginDialog_paddingVertical);
	}

	@Override
	protected boolean shouldRetry() {
		// Returns false, so the base dialog's retry decision is always negative for login.
		return false;
	}

	private void applyTimeout() {
		// Either request leads through onResult to loadLoginUrl.
		if (loginDetailsAvailable) {
			requestLoginDetails();
		} else {
			requestLoginUrl();
		}
	}

	private void requestLoginUrl() {
		startServiceWithResult(GetLoginDialogUrlIntentService.buildIntent(getActivity()));
	}

	private void handleLoginUrlResult(int resultCode, Bundle resultData) {
		// A code of 0 reports onLoginFailed and closes the dialog; any other code must carry
		// loginDialogUrl.
		if (resultCode == 0) {
			getContentContainer().showLoadError();
			notifyFailed();
		} else {
			String loginDialogUrl = resultData.getString("loginDialogUrl");

			loadLoginUrl(loginDialogUrl);
		}
	}

	private void requestLoginDetails() {
		startServiceWithResult(LoginDialogDetailsIntentService.createIntent(getActivity()));
	}

	private void handleLoginDetailsResult(int resultCode, Bundle resultData) {
		if (resultCode == 0) {
			getContentContainer().showLoadError();
			notifyFailed();
		} else {
			LoginDialogDetails loginDialogDetails = resultData.getParcelable("loginDialogDetails");

			// A success code without details throws rather than loading nothing.
			if (loginDialogDetails == null) {
				throw AppUtils.newDidNotReturnException(LoginDialogDetailsIntentService.TAG, "loginDialogDetails");
			}

			String loginDialogUrl = loginDialogDetails.getLoginDialogUrl();

			loadLoginUrl(loginDialogUrl);
		}
	}

	private void loadLoginUrl(String loginDialogUrl) {
		// Clear cookies
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are removed before every load so no earlier web session carries into the new
		// login.
		cookieManager.removeAllCookie();

		String exitUrl = Uri.parse(loginDialogUrl).getQueryParameter("redirect");
		decodeUrl(exitUrl);

		// The launch URI is turned into text only when present; otherwise null is passed.
		AuthUrlBuilder urlBuilder = new AuthUrlBuilder(loginDialogUrl,
				Settings2.locale.getLanguage(), "com.example.android.app.store", "1.0.0", 21,
				NetworkUtils.isMobileConnected(getActivity()), NetworkUtils.getNetworkGeneration(getActivity()), NetworkUtils.getNetworkType(getActivity()),
				ClientPlatform.APP,
				MyApplication.getInstance().getDefaultPortal(), MyApplication.getInstance().getLaunchUri() != null ? MyApplication.getInstance().getLaunchUri().toString() : null);
		// The built URL carries the locale language, app identity, network state, platform and
		// default portal alongside the login URL.
		String loginUrl = urlBuilder.build();

		Logger.info("LoginDialog: loading %1$s", loginUrl);

		showWebView();
		getWebView().loadUrl(loginUrl);
	}

	@Override
	protected void onLoadError() {
		// Load errors and load failures dismiss with different messages and do not call the host
		// themselves; onDismiss then reports the close as cancelled, since cancelOnDismiss is
		// still true.
		finishWithError(R.string.login_error);
	}

	@Override
	protected void onLoadFailed() {
		finishWithError(R.string.login_errorLcmDialogTimeout);
	}

	@Override
	protected void onQueryParameters(Map<String, String> queryParameters) {
		String status = queryParameters.get("status");

		// A missing or empty status counts as failure, not cancellation.
		if (TextUtils.isEmpty(status)) {
			Logger.warn("LoginDialog: login failed, %1$s is missing", "status");

			notifyFailed();
			return;
		}

		switch (status) {
			case "SUCCESS":
				// Both tokens come from the redirect; completeLogin decides whether they go
				// straight to the host.
				String userToken = queryParameters.get("userToken");
				String refreshToken = queryParameters.get("refreshToken");

				Logger.info("LoginDialog: LCM login succeeded");

				completeLogin(userToken, refreshToken);
				break;
			case "CANCEL":
			case "CANCELLED":
				Logger.info("LoginDialog: LCM login cancelled with status %1$s", status);

				notifyCancelled();
				break;
			case "ERROR":
				String errorCode = queryParameters.get("errorCode");

				Logger.warn("LoginDialog: LCM login failed, %1$s = %2$s", "errorCode", errorCode);

				// Unlike the subscription dialogs, every error code here is the same failure.
				notifyFailed();
				break;
			default:
				// Unknown statuses throw instead of being treated as failure.
				throw new UnsupportedOperationException(
						String.format(Locale.US, "LoginDialog does not support LCM status %1$s", status));
		}
	}

	private void completeLogin(String userToken, String refreshToken) {
		// With loginToOE the host hears only after the exchange finishes in handleLoginResult;
		// without it both tokens are passed on at once.
		if (loginToOE) {
			exchangeRefreshToken(refreshToken);
		} else {
			notifyLoggedIn(userToken, refreshToken);
		}
	}

	private void exchangeRefreshToken(String refreshToken) {
		// The login service gets a REFRESH_TOKEN grant with the token from the redirect, and its
		// answer returns through onResult under LoginIntentService.TAG.
		startServiceWithResult(LoginIntentService.createIntent(getActivity(), "unknown", ApiClient.GrantType.REFRESH_TOKEN, refreshToken));
	}

	private void handleLoginResult(int resultCode, Bundle resultData) {
		// Here only RESULT_OK (-1) counts as success, unlike the URL and details results, where
		// only 0 fails.
		if (resultCode != Activity.RESULT_OK) {
			getContentContainer().showLoginError();
			notifyFailed();
		} else {
			SessionToken loginInfo = resultData.getParcelable("loginInfo");

			if (loginInfo == null) {
				throw AppUtils.newDidNotReturnException(LoginIntentService.TAG, "loginInfo");
			}

			notifyLoginSuccess(loginInfo);
		}
	}

	private void notifyCancelled() {
		// Cancellation does not call the host directly: dismiss leads to onDismiss, which reports
		// onLoginDismissed(true) and clears the WebView.
		cancelOnDismiss = true;
		dismiss();
	}

	// A message of 0 dismisses without showing anything
	private void finishWithError(int errorMessage) {
		dismiss();

		// Both callers pass nonzero messages, so every load error and load failure ends with a
		// snackbar.
		if (errorMessage != 0) {
			showSnackbar(errorMessage);
		}
	}

	private void notifyFailed() {
		// Clearing the flag before dismiss makes onDismiss report false and keep the WebView
		// history, since onLoginFailed has already told the host.
		cancelOnDismiss = false;
		callback.onLoginFailed();
		dismiss();
	}

	private void notifyLoggedIn(String sessionToken, String refreshToken) {
		cancelOnDismiss = false;
		callback.onLoginTokens(sessionToken, refreshToken);
		// The flag is cleared first, so the dismissal that follows is reported as
		// onLoginDismissed(false).
		getContentContainer().showSuccess();
		dismiss();
	}

	private void notifyLoginSuccess(SessionToken loginInfo) {
		cancelOnDismiss = false;
		callback.onLoginSuccess(loginInfo, purchaseData, voucherData);
		getContentContainer().showSuccess();
		dismiss();
		// Only the exchanged-session path shows the success snackbar, not notifyLoggedIn.
		showSnackbar(R.string.login_success);
	}

	@Override
	public String getRequestAction() {
		return "Event Login";
	}

	@Override
	public String getResultAction() {
		// Login has no result action label, so null is returned.
		return null;
	}
}
