/*
 * Runs a three-step auto-login behind a dialog. Building the dialog requests the call details, an
 * OK details result starts the LCM auto-login request, and the access token response from that
 * request supplies a refresh token for the final login request. Each result arrives through
 * onResult and is routed by the reporting service's tag, so each step starts only after the
 * previous step returned OK. A non-OK result at any step logs, tracks and ends the flow through
 * notifyLoginFailed, and the last OK result ends it through completeLogin. The host activity gets
 * the outcome together with the purchase and voucher passed to newInstance.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.quaravex.android.app.games.communication.services.lcm.AutoLoginIntentService;
import com.quaravex.android.app.games.communication.services.oe.GetAutoLoginCallDetailsIntentService;
import com.quaravex.android.app.games.communication.services.oe.LoginIntentService;
import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.model.Token;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.auth.model.AccessTokenResponse;
import com.quaravex.android.client.lcm.types.ClientPlatform;
import com.quaravex.android.api.ApiClient;
import com.quaravex.android.config.dto.RestCallDetails;
import com.quaravex.android.config.dto.SessionToken;

import dz.ooredoo.android.app.store.R;

/**
 * Handles the auto-login and any errors that may occur on the way.
 */
public class AutoLoginDialogFragment extends ServiceFragment {

    /**
     * Stays true until notifyLoginFailed or completeLogin clears it; onDismiss reads it to tell a
     * dismissal before any outcome from one that ends a finished flow.
     */
    private boolean cancelOnDismiss = true;
    private Purchase purchase;
    private Token voucher;
    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private AutoLoginListener listener;

    /**
     * The purchase and voucher go into the argument bundle, which the framework keeps when it
     * recreates the fragment, and onCreate reads them back under the same keys.
     */
    public static AutoLoginDialogFragment newInstance(Purchase purchase, Token voucher) {
        AutoLoginDialogFragment fragment = new AutoLoginDialogFragment();

        // Supply purchase and voucher as arguments
        Bundle args = new Bundle();
        args.putParcelable("purchaseData", purchase);
        args.putParcelable("voucherData", voucher);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (AutoLoginListener) context;
        } catch (ClassCastException e) {
            // The hosting fragment or activity must implement the callback interface
            throw new ClassCastException(context.toString()
                    + " must implement " + AutoLoginListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Purchase and voucher handed back to the listener after auto-login
        purchase = getArguments().getParcelable("purchaseData");
        voucher = getArguments().getParcelable("voucherData");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog, not a view hierarchy, becomes the view's
        // container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_auto_login, null, false);

        Dialog dialog = new Dialog(getContext(), R.style.Dialog);
        dialog.setContentView(view);

        // The first request is sent as soon as the dialog is built, so each call to onCreateDialog
        // starts the flow again.
        configureDialogSize(dialog);
        // Get the auto-login details
        requestAutoLoginCallDetails();

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureDialogSize(getDialog());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The isAdded check skips tracking and the callback when the dismissal arrives after the
        // fragment has left its activity.
        if (isAdded()) {
            if (cancelOnDismiss) {
                getAppServices().trackAutoLoginCancelled();
            }

            if (listener != null) {
                // Passes true when the dialog closed before any outcome and false after success or
                // failure.
                listener.onDismissed(cancelOnDismiss);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String getRequestAction() {
        return "Event Login";
    }

    @Override
    public String getResultAction() {
        return null;
    }

    /**
     * Never retry.
     */
    @Override
    protected boolean shouldRetry() {
        return false;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData, String tag) {

        // Results that arrive when the dialog no longer exists are dropped, and a tag that matches
        // none of the three services is ignored.
        if (getDialog() != null) {
            if (GetAutoLoginCallDetailsIntentService.TAG.equals(tag)) {
                handleCallDetailsResult(resultCode, resultData);
            } else if (AutoLoginIntentService.TAG.equals(tag)) {
                handleLcmResult(resultCode, resultData);
            } else if (LoginIntentService.TAG.equals(tag)) {
                handleLoginResult(resultCode, resultData);
            }
        }
    }

    private void configureDialogSize(Dialog dialog) {
        AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
    }

    private void requestAutoLoginCallDetails() {
        startServiceWithResult(GetAutoLoginCallDetailsIntentService.createIntent(getContext()));
    }

    private void handleCallDetailsResult(int resultCode, Bundle resultData) {
        // Any code other than RESULT_OK, including a canceled result, counts as a failure.
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Auto-login: could not retrieve auto-login call details");
            getAppServices().trackAutoLoginGetUrlFailed();
            notifyLoginFailed();
        } else {
            requestAutoLogin((RestCallDetails) resultData.getParcelable("restCallDetails"));
        }
    }

    private void requestAutoLogin(RestCallDetails restCallDetails) {
        // Besides the call details, the request carries fixed app identity values, whether mobile
        // data is connected, the network generation and type, the platform, the app's default
        // portal and the launch URI as a string, or null when there is no launch URI.
        startServiceWithResult(AutoLoginIntentService.createIntent(getContext(),
                restCallDetails,
                "com.example.android.app.store",
                "1.0.0",
                21,
                NetworkUtils.isMobileConnected(getContext()),
                NetworkUtils.getNetworkGeneration(getContext()),
                NetworkUtils.getNetworkType(getContext()),
                ClientPlatform.APP,
                getApp().getDefaultPortal(),
                getApp().getLaunchUri() != null ? getApp().getLaunchUri().toString() : null));
    }

    private void handleLcmResult(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Auto-login: could not auto-login with LCM");
            getAppServices().trackAutoLoginLcmTokenFailed();
            notifyLoginFailed();
        } else {
            // The access token response stored under accessTokenResponse provides the refresh
            // token for the next step.
            requestLoginWithRefreshToken((AccessTokenResponse) resultData.getParcelable("accessTokenResponse"));
        }
    }

    private void requestLoginWithRefreshToken(AccessTokenResponse accessTokenResponse) {
        String refreshToken = accessTokenResponse.getRefreshToken();
        // Logs in with the refresh-token grant, and the login service's reply comes back to
        // handleLoginResult.
        startServiceWithResult(LoginIntentService.createIntent(getContext(), "unknown", ApiClient.GrantType.REFRESH_TOKEN, refreshToken));
    }

    private void handleLoginResult(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_OK) {
            Logger.error("Auto-login: could not login into OE");
            getAppServices().trackAutoLoginOeTokenFailed();
            notifyLoginFailed();
        } else {
            completeLogin((SessionToken) resultData.getParcelable("loginInfo"));
        }
    }

    private void notifyLoginFailed() {
        // Cleared before dismiss, because the dismissal reaches onDismiss, which would otherwise
        // track a cancellation and report canceled as true.
        cancelOnDismiss = false;
        listener.onLoginFailed(purchase, voucher);
        dismiss();
    }

    private void completeLogin(SessionToken loginInfo) {
        cancelOnDismiss = false;
        // The host hears of success before it is tracked and before the dialog closes, and
        // onDismissed then follows with false.
        listener.onLoginSuccess(loginInfo, purchase, voucher);
        getAppServices().trackAutoLoginSuccess();
        dismiss();
    }

    // Notified about the outcome of the auto-login.
    public interface AutoLoginListener {
        /**
         * Receives the session token from the final login step.
         */
        void onLoginSuccess(SessionToken loginInfo, Purchase purchase, Token voucher);

        void onLoginFailed(Purchase purchase, Token voucher);

        /**
         * canceled is true only when the dialog closed before the flow reached success or failure.
         */
        void onDismissed(boolean canceled);
    }
}
