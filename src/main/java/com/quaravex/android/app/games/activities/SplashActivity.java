package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.model.Destination;

/**
 * Launcher. MyApplication has initialised the app by the time this runs; the splash marks the
 * content ready and opens the home screen as the app entry. Screens opened cold from a link or a
 * push come back here through relaunchWithTarget; the home screen then forwards to the screen
 * named by "targetActivity", with the parked deep link as data and the original extras.
 */
public class SplashActivity extends AppCompatActivity {

    public static Intent createSplashIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static void relaunchWithTarget(Activity activity, Destination target) {
        Intent intent = createSplashIntent(activity);
        intent.putExtras(activity.getIntent());
        intent.putExtra("targetActivity", target.name());
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication app = (MyApplication) getApplication();
        app.setContentReady(true);

        // The deep link parked by the screen that relaunched the app goes on as data.
        Intent intent = getIntent();
        if (app.getLaunchUri() != null) {
            intent.setData(app.getLaunchUri());
            app.setLaunchUri(null);
        }

        startActivity(MainActivity.buildAppEntryIntent(this, false, intent));
        finish();
    }
}
