/*
 * Shows a cancelable alert that reminds the user about repurchasing a subscription and reports the
 * user's choice to the hosting context. newInstance stores the Purchase in the arguments bundle,
 * onCreate reads it back, and onAttach requires the context to implement
 * RepurchaseReminderListener. Pressing the positive button passes that same Purchase to
 * onContinue, and cancelling the dialog passes it to onDismissed.
 */
package com.quaravex.android.app.games.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import dz.ooredoo.android.app.store.R;

public class RepurchaseReminderDialog extends ServiceFragment {

    /**
     * Null until onCreate reads it from the arguments; both listener callbacks hand this object
     * back unchanged.
     */
    private com.quaravex.android.app.games.model.Purchase purchaseData;
    private RepurchaseReminderListener listener;

    /**
     * The "purchaseData" key must match the one read back in onCreate.
     */
    public static RepurchaseReminderDialog newInstance(com.quaravex.android.app.games.model.Purchase purchaseData) {
        RepurchaseReminderDialog dialog = new RepurchaseReminderDialog();

        Bundle args = new Bundle();
        args.putParcelable("purchaseData", purchaseData);

        dialog.setArguments(args);
        return dialog;
    }

    public RepurchaseReminderDialog() {
        setStyle(1, R.style.Dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast is the only check that the host implements the callbacks; a host that does
            // not implement them makes attaching fail with a ClassCastException naming the
            // required interface.
            listener = (RepurchaseReminderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + RepurchaseReminderListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        purchaseData = getArguments().getParcelable("purchaseData");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button is the only button, so the only other way out is cancelling, which
        // reaches onCancel and reports the purchase as dismissed.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.subscriptionRepurchaseReminder_message))
                .setPositiveButton(R.string.subscriptionRepurchaseReminder_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        listener.onContinue(purchaseData);
                    }
                })
                .setCancelable(true)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onDismissed(purchaseData);
    }

    @Override
    public String getRequestAction() {
        return "Purchase";
    }

    @Override
    public String getResultAction() {
        return "Subscription Repurchase Reminder Page";
    }

    public interface RepurchaseReminderListener {
        void onContinue(com.quaravex.android.app.games.model.Purchase purchase);

        void onDismissed(com.quaravex.android.app.games.model.Purchase purchase);
    }
}
