/*
 * Static helpers that build an AlertDialog, show it at once and return the dialog already on
 * screen. Each overload that takes int ids resolves them with Context.getString and delegates to
 * its String twin, so both forms behave the same. The single-button helpers label their button
 * with R.string.dialog_ok and, unless the caller passes a listener, only dismiss on click. Because
 * show() runs inside every call, the context must be able to host a dialog window, such as an
 * Activity.
 */
package com.quaravex.android.app.games.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import dz.ooredoo.android.app.store.R;

public final class AlertDialogs {

    /**
     * Only this pair passes styleId to the Builder as the dialog theme; the other helpers use the
     * context's default alert theme.
     */
    public static AlertDialog showDialog(final Context context, final int title, final int message, final int styleId) {
        return showDialog(context, context.getString(title), context.getString(message), styleId);
    }

    public static AlertDialog showMessage(final Context context, final int message) {
        return showMessage(context, context.getString(message));
    }

    public static AlertDialog showDialog(final Context context, final String title, final String message, final int styleId) {

        // This is the only helper here that sets a title as well as a message.
        return new AlertDialog.Builder(context, styleId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static AlertDialog showMessage(final Context context, final String message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * showAlert builds the same dialog as the listener-less showMessage: a message and an OK
     * button that dismisses.
     */
    public static AlertDialog showAlert(final Context context, final int message) {
        return showAlert(context, context.getString(message));
    }

    public static AlertDialog showAlert(final Context context, final String message) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static AlertDialog showMessage(final Context context, final int message,
                                          final DialogInterface.OnClickListener positiveButton) {
        return showMessage(context, context.getString(message), positiveButton);
    }

    /**
     * The caller's listener replaces the dismiss-only listener used by the two-argument overloads,
     * so any action on OK happens there.
     */
    public static AlertDialog showMessage(final Context context, final String message,
                                          final DialogInterface.OnClickListener positiveButton) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, positiveButton)
                .show();
    }

    /**
     * Button labels are plain strings, not resource ids, and neither button gets a default
     * listener, so each listener passed is the only action for its button.
     */
    public static AlertDialog showTwoChoiceDialog(final Context context, final String message,
                                                  final String positiveButtonName, final String negativeButtonName,
                                                  final DialogInterface.OnClickListener positiveButtonListener,
                                                  final DialogInterface.OnClickListener negativeButtonListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveButtonName, positiveButtonListener)
                .setNegativeButton(negativeButtonName, negativeButtonListener)
                .show();
    }

}
