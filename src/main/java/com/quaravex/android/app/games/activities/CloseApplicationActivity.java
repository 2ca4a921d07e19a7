/*
 * Clears the app's task. createIntent starts this activity with NEW_TASK and CLEAR_TASK, which
 * removes the other activities in that task, and onCreate finishes it at once, so nothing is left
 * open.
 */
package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CloseApplicationActivity extends Activity {
    /**
     * Create intent for this activity
     */
    public static Intent createIntent(Context context) {
        Intent result = new Intent(context, CloseApplicationActivity.class);
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
