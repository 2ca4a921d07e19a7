/*
 * Shows the games of one developer through DeveloperGamesFragment, reached by a deep-link URI or
 * by a developer name. onCreate takes the name from the URI's last path segment when a URI is
 * present, and otherwise from the extra, then uses it as the toolbar title and passes it to the
 * fragment; with no connectivity, only the layout is set. The fragment reports through
 * onLoadingStateChanged, which shows an error on failure and tracks the screen either way.
 * PurchaseService is bound on resume, and message 5 is sent when the connection already exists and
 * again on connection.
 */
package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.quaravex.android.app.games.fragments.DeveloperGamesFragment;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.network.NetworkUtils;

import java.util.Locale;

import dz.ooredoo.android.app.store.R;

public class DeveloperDetailsActivity extends AbstractActivity implements DeveloperGamesFragment.Listener {
    /**
     * This single value is the toolbar title, the fragment argument, the error format argument and
     * the suffix of the analytics key.
     */
    private String developerName;

    /**
     * Create intent for this activity.
     */
    public static Intent createIntent(Context context, Uri uri, String developerName, String campaignId) {
        Intent intent = new Intent(context, DeveloperDetailsActivity.class);
        intent.setData(uri);
        intent.putExtra("developerName", developerName);
        intent.putExtra("campaignId", campaignId);

        return intent;
    }

    /**
     * Create intent for this activity when we know only the uri.
     */
    public static Intent createDeveloperIntent(Context context, Uri uri, String campaignId) {
        // The name is passed as null because onCreate reads it from the URI's last path segment.
        return createIntent(context, uri, null, campaignId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            getApp().setLaunchUri(getIntent().getData());
            SplashActivity.relaunchWithTarget(this, Destination.DEVELOPER_DETAILS);
        }

        setContentView(R.layout.activity_developer_details);

        if (NetworkUtils.checkConnectivity(this)) {
            setupToolbar(false);
            initDrawer();

            Uri data = getIntent().getData();
            // A URI takes precedence over the extra; for example, a URI ending in "/developer/foo"
            // gives the name "foo".
            if (data != null) {
                developerName = data.getLastPathSegment();
            } else {
                developerName = getIntent().getStringExtra("developerName");
            }

            sendCampaignId();

            setupActionBarTitle(developerName);

            DeveloperGamesFragment developerGamesFragment = DeveloperGamesFragment.newInstance(developerName);

            getSupportFragmentManager()//
                    .beginTransaction()//
                    .add(R.id.developerDetails_contentFragment, developerGamesFragment)//
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindToService(PurchaseService.class);

        if (serviceBound) {
            sendServiceMessage(5, (Object) null, (Bundle) null);
        }
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    protected void initDrawer() {
        // The drawer is never locked on this screen, unlike the single-category mode of the
        // category screen.
        setupDrawerWithLock(false);
    }

    // ************************************************************************/
    // Service //
    // ************************************************************************/

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // Sent here and also from onResume when serviceBound is already true, so it goes out
        // whether the connection is new or existing.
        sendServiceMessage(5, (Object) null, (Bundle) null);
    }

    // ************************************************************************/
    // Fragments //
    // ************************************************************************/

    @Override
    public void onLoadingStateChanged(boolean loaded) {
        // Unlike the category screen, a failed load still tracks the screen after showing the
        // error.
        if (!loaded) {
            showKnownError("Query_Data_Developer_Detail_%s", new Object[] { developerName });
        }
        trackScreen();
    }

    @Override
    public String getAdobePageName() {
        return "Developer";
    }

    @Override
    public String getAnalyticsKey() {
        // Locale.US keeps the key independent of the device locale; a null name gives "Developer
        // Detail null".
        return String.format(Locale.US, "Developer Detail %s", developerName);
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    public String getAnalyticsPath() {
        return null;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
