package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.app.games.communication.services.CallbackResultReceiver;
import com.quaravex.android.app.games.communication.services.oe.GetShopConfigIntentService;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.config.dto.PaywallConfig;
import com.quaravex.android.config.dto.TutorialConfig;

import dz.ooredoo.android.app.store.R;

/**
 * Launcher. MyApplication has initialised the app by the time this runs. Every screen reads the
 * shop configuration, so on a first start (none stored yet) the splash waits for it; then it marks
 * the content ready and opens the home screen as the app entry. Screens opened cold from a push or
 * a link come back here through relaunchWithTarget; the home screen then forwards to the screen
 * named by "targetActivity", with the parked deep link as data and the original extras. The
 * first-start tutorial, when due, comes first and opens the home screen when it is left.
 */
public class SplashActivity extends AppCompatActivity implements CallbackResultReceiver.ResultListener {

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

        if (((MyApplication) getApplication()).getSession() != null) {
            openHome();
        } else if (NetworkUtils.checkConnectivity(this)) {
            Intent intent = GetShopConfigIntentService.newIntent(this);
            intent.putExtra("RESULT_RECEIVER", new CallbackResultReceiver(new Handler(), this));
            startService(intent);
        }
    }

    @Override
    public void onResult(int resultCode, Bundle extras, String sender) {
        if (resultCode == RESULT_OK) {
            ((MyApplication) getApplication()).setSession((PaywallConfig) extras.getParcelable("shopConfig"));
            openHome();
        } else {
            startActivity(NetworkErrorActivity.buildErrorIntent(this, "Query_Data_ShopConfig"));
            finish();
        }
    }

    private void openHome() {
        MyApplication app = (MyApplication) getApplication();
        app.setContentReady(true);

        // The deep link parked by the screen that relaunched the app goes on as data.
        Intent intent = getIntent();
        if (app.getLaunchUri() != null) {
            intent.setData(app.getLaunchUri());
            app.setLaunchUri(null);
        }

        // Home opens as the app entry, whatever the screen that relaunched the app was.
        intent.removeExtra("isAppEntry");
        Intent home = MainActivity.buildAppEntryIntent(this, false, intent);
        if (isTutorialDue(app)) {
            home = TutorialActivity.createIntent(this, home);
        }
        startActivity(home);
        finish();
    }

    /**
     * The tutorial is shown once: when the shop configuration has a tutorial configuration (see
     * shopConfig_tutorialConfig_available) that enables it and it was not displayed yet. Where it
     * depends on the subscription info, a logged-in user's subscription info must enable it too,
     * as for the share action.
     */
    private boolean isTutorialDue(MyApplication app) {
        TutorialConfig config = app.getSession().getTutorialConfig();
        if (config == null || !config.getTutorialEnabled() || app.getSettings().isTutorialAlreadyDisplayed()) {
            return false;
        }
        boolean subscriptionInfoDependent = config.getTutorialSubscriptionInfoDependent();
        if (subscriptionInfoDependent && !getResources().getBoolean(R.bool.subscriptionInfo_isTutorialEnabled_available)) {
            throw new UnsupportedOperationException(
                    "Checking the requirements of subscription info dependent tutorial can't be done because the controlling attribute is not available in subscription info!");
        }
        return !app.isLoggedIn() || !subscriptionInfoDependent || app.getSubscriptionInfo().isTutorialEnabled();
    }
}
