/*
 * Shows an alert for a string resource id passed as an extra and finishes when the alert closes.
 * createIntent adds NEW_TASK, which Android requires when an activity is started from a context
 * that is not an activity.
 */
package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.games.utils.dialog.AlertDialogs;

import dz.ooredoo.android.app.store.R;

/**
 * Activity that displays an error dialog and finishes once the dialog is closed.
 */
public class ErrorDialogActivity extends Activity {
    /**
     * Create new intent for this activity
     */
    public static Intent createIntent(Context context, int errorMessageId) {
        Intent result = new Intent(context, ErrorDialogActivity.class);
        result.putExtra("errorMessageId", errorMessageId);
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extra is missing, the generic install-failure message is shown.
        android.support.v7.app.AlertDialog dialog = AlertDialogs.showAlert(this, getIntent().getIntExtra("errorMessageId", R.string.downloadService_dialogMessage_install_failedUnknown));
        // Both the cancel and the dismiss listeners finish the activity, so it ends however the
        // dialog is closed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    };
}
