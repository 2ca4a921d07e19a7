/*
 * Shows an auto-login error dialog with retry and exit buttons, and also retries without user
 * action when a local mobileDataConnected broadcast arrives. Both retry paths give the host the
 * purchase and voucher that onCreate restored from the arguments, so the host can start the login
 * again with the same data. The receiver is registered in onResume and unregistered in onPause, so
 * automatic retries happen only while the fragment is resumed. Nothing in this class dismisses the
 * dialog, so closing it is left to the host's handling of onRetry and onExit.
 */
package com.quaravex.android.app.games.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.quaravex.android.app.games.model.Purchase;
import com.quaravex.android.app.games.model.Token;
import com.quaravex.android.app.games.utils.AppDisplayUtils;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

public class AutoLoginErrorDialogFragment extends ServiceFragment {


    private Purchase purchase;
    private Token voucher;
    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private AutoLoginErrorListener listener;

    /**
     * Kept in one final field so that the instance registered in onResume is the same one
     * unregistered in onPause.
     */
    private final BroadcastReceiver mobileDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };

    /**
     * Uses the same argument keys as the auto-login dialog, so both dialogs can be built from the
     * same purchase and voucher.
     */
    public static AutoLoginErrorDialogFragment newInstance(Purchase purchase, Token voucher) {
        AutoLoginErrorDialogFragment fragment = new AutoLoginErrorDialogFragment();

        //Supply purchase and voucher information as arguments.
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
            listener = (AutoLoginErrorListener) context;
        } catch (ClassCastException e) {
            // The hosting fragment or activity must implement the callback interface
            throw new ClassCastException(context.toString()
                    + " must implement " + AutoLoginErrorListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        purchase = args.getParcelable("purchaseData");
        voucher = args.getParcelable("voucherData");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_auto_login_error, null, false);

        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.autoLoginError_scroll);
        View topScrollIndicator = view.findViewById(R.id.autoLoginError_topScrollIndicator);
        View bottomScrollIndicator = view.findViewById(R.id.autoLoginError_bottomScrollIndicator);

        // Configure button behavior
        Button retryButton = (Button) view.findViewById(R.id.autoLoginError_retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the stored purchase and voucher so the host can run the auto-login
                // again.
                listener.onRetry(purchase, voucher);
            }
        });

        Button exitButton = (Button) view.findViewById(R.id.autoLoginError_exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit carries no data, and what it leads to is up to the host.
                listener.onExit();
            }
        });

        Dialog dialog = new Dialog(getContext(), R.style.Dialog);
        dialog.setContentView(view);

        // Sizing runs here and again on each configuration change, and the scroll indicators are
        // set up only after the content view is set.
        configureDialogSize(dialog);
        AppDisplayUtils.hideOnScrollEdges(scrollView, topScrollIndicator, bottomScrollIndicator);

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureDialogSize(getDialog());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register to mobile data connection event
        registerMobileDataReceiver();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause mirrors registering after super.onResume, so no
        // broadcast is handled while the fragment is paused.
        unregisterMobileDataReceiver();
        super.onPause();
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
        return "Error Auto Login Dialog";
    }

    private void configureDialogSize(Dialog dialog) {
        AppDisplayUtils.sizeDialog(dialog, false, 0, 0, 0);
    }

    private void registerMobileDataReceiver() {
        IntentFilter notificationIntentFilter = new IntentFilter("mobileDataConnected");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mobileDataReceiver, notificationIntentFilter);
    }

    private void unregisterMobileDataReceiver() {
        // Both kinds of exception are logged and swallowed, so onPause carries on even if
        // unregistering throws.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mobileDataReceiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(e, "AutoLoginErrorDialog.unregisterFromLocalBroadcasts: IllegalArgumentException occurred. There is no nice checker for registered receiver.");
        } catch (RuntimeException e) {
            Logger.error(e, "AutoLoginErrorDialog.unregisterFromLocalBroadcasts");
        }
    }

    public void onBroadcastReceived(Context context, Intent intent) {
        // Broadcasts that arrive when no dialog exists are ignored.
        if (getDialog() == null) {
            return;
        }

        String action = intent.getAction();

        // Retry all requests automatically
        // as soon as mobile connection is provided again.
        if ("mobileDataConnected".equals(action)) {
            // Each matching broadcast calls onRetry again, so several broadcasts while the dialog
            // stays open lead to several retries.
            listener.onRetry(purchase, voucher);
        }
    }

    /**
     * The host must implement this interface to get notified
     * about the retry or exit actions.
     */
    public interface AutoLoginErrorListener {
        /**
         * Receives the same purchase and voucher that were passed to newInstance.
         */
        void onRetry(Purchase purchase, Token voucher);
        void onExit();
    }
}
