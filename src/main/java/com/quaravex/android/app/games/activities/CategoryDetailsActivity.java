/*
 * Shows one catalog category through CategoryDetailsFragment, reached by a deep-link URI, by a
 * category id, or in a single-category mode that clears the task. onCreate first sends the user
 * through SplashActivity when app content is not ready, or when this screen is the task root
 * outside single-category mode. Otherwise, with connectivity, it resolves categoryId and caption
 * from the URI or the extras and adds the fragment. The fragment reports back through
 * onCategoryLoaded, which fills a missing caption from the teaser and then tracks the screen; the
 * caption feeds the title, the analytics key and the analytics path.
 */
package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.quaravex.android.app.games.listeners.session.GameSession;
import com.quaravex.android.app.games.fragments.CategoryDetailsFragment;
import com.quaravex.android.app.games.model.Destination;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.store.catalog.Teaser;

import dz.ooredoo.android.app.store.R;

public class CategoryDetailsActivity extends AbstractActivity implements CategoryDetailsFragment.Listener {
    /**
     * Falls back to 0 both when the URI's last segment cannot be parsed and when the extra is
     * missing; search hiding compares against this value.
     */
    private long categoryId;
    /**
     * Null for URI launches until the teaser supplies one; while it is empty, opening the drawer
     * is not tracked and the analytics key ends in "null".
     */
    private String caption;
    /**
     * Set from the intent; it keeps a task-root launch from being sent to the splash screen, and
     * it locks the drawer.
     */
    private boolean isSingleCategoryMode;

    /**
     * Create intent for this activity
     */
    public static Intent createIntent(Context context, Uri uri, long categoryId, String campaignId, String caption, boolean isSingleCategoryMode,
            boolean isOpenedWithPushNotification, Bundle trackingContextData, GameSession tacker, int flags) {
        Intent intent = new Intent(context, CategoryDetailsActivity.class);
        intent.setData(uri);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("campaignId", campaignId);
        intent.putExtra("caption", caption);
        intent.putExtra("isSingleCategoryModeEntry", isSingleCategoryMode);
        intent.putExtra("isOpenedWithPushNotification", isOpenedWithPushNotification);
        intent.putExtra("adobeTrackingContextData", trackingContextData);
        intent.putExtra("adobeTrackingOptions", tacker);
        intent.setFlags(flags);

        return intent;
    }

    /**
     * Create intent for this activity only with category id
     */
    public static Intent createCategoryIntent(Context context, long categoryId, String campaignId) {
        // Marks the launch as opened from a push notification, with no caption and not in
        // single-category mode.
        return createIntent(context, null, categoryId, campaignId, null, false, true, null, null, 0);
    }

    /**
     * Create intent for this activity only with URI
     */
    public static Intent createUriIntent(Context context, Uri uri, String campaignId, Bundle trackingContextData, GameSession tacker) {
        // The id is passed as 0 because onCreate takes the id from the URI's last path segment
        // whenever a URI is present.
        return createIntent(context, uri, 0L, campaignId, null, false, false, trackingContextData, tacker, 0);
    }

    /**
     * Create intent for this activity
     */
    public static Intent createCaptionIntent(Context context, long categoryId, String campaignId, String caption) {
        // NEW_TASK together with CLEAR_TASK makes this screen the root of a fresh task, and the
        // single-category flag is what lets onCreate keep it instead of relaunching through the
        // splash screen.
        return createIntent(context, null, categoryId, campaignId, caption, true, false, null, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static Intent createForwardIntent(Context context, Intent source) {
        return createPromotionIntent(context, source, CategoryDetailsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSingleCategoryMode = getIntent().getBooleanExtra("isSingleCategoryModeEntry", false);
        // Example: a URI launch from outside the app arrives as task root with
        // isSingleCategoryMode false, so the URI is stored on the app and SplashActivity
        // relaunches toward CATEGORY_DETAILS; the return skips the layout and fragment setup.
        if (!getApp().getContentReady() || (isTaskRoot() && !isSingleCategoryMode)) {
            getApp().setLaunchUri(getIntent().getData());
            SplashActivity.relaunchWithTarget(this, Destination.CATEGORY_DETAILS);

            return;
        }

        setContentView(R.layout.activity_category_details);

        // Without connectivity the layout is set, but no fragment is added and categoryId stays 0.
        if (NetworkUtils.checkConnectivity(this)) {
            if (!isFinishing()) {
                Uri data = getIntent().getData();
                // A URI takes precedence over the extras, and the caption is cleared so that it
                // comes from the loaded teaser instead.
                if (data != null) {
                    categoryId = AppUtils.parseLastPathSegmentLong(data, 0L);
                    caption = null;
                } else {
                    categoryId = getIntent().getLongExtra("categoryId", 0L);
                    caption = getIntent().getStringExtra("caption");
                }

                sendCampaignId();

                setupToolbar(false);

                // An empty caption leaves the title as it is until onCategoryLoaded sets one.
                if (!TextUtils.isEmpty(caption)) {
                    setupActionBarTitle(caption);
                }

                initDrawer();

                CategoryDetailsFragment categoryDetailsFragment = CategoryDetailsFragment.newInstance(categoryId);

                getSupportFragmentManager()//
                        .beginTransaction()//
                        .add(R.id.categoryDetails_contentFragment, categoryDetailsFragment)//
                        .commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindToService(PurchaseService.class);

        // Message 5 is sent here when serviceBound is already true and again from
        // onServiceConnected, so it goes out on both an existing and a new connection.
        if (serviceBound) {
            sendServiceMessage(5, (Object) null, (Bundle) null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The current instance is not reused: a fresh activity is started with either the new URI
        // or, when there is none, all of the new extras, and this one finishes, so onCreate
        // resolves everything again.
        Intent reincarnateIntent = new Intent(this, CategoryDetailsActivity.class);

        if (intent.getData() != null) {
            reincarnateIntent.setData(intent.getData());
        } else {
            reincarnateIntent.putExtras(intent);
        }

        startActivity(reincarnateIntent);
        finish();
    }

    @Override
    protected boolean isSearchVisible(boolean atLaunch, boolean storeDataLoaded) {
        boolean showSearch = true;
        // Search is hidden when the flag is on and categoryId matches any promo id; with promo ids
        // {12, 40} and categoryId 40, showSearch becomes false. Each int is widened to long before
        // the comparison.
        if (getResources().getBoolean(R.bool.toolbar_hideSearchInCategoryDetails_enabled)) {
            int categoryIds[] = getResources().getIntArray(R.array.promo_categoryIds);
            for (int categoryId : categoryIds) {
                if (categoryId == this.categoryId) {
                    showSearch = false;
                }
            }
        }

        // Both checks have to pass, so the superclass can still hide search even when this screen
        // allows it.
        return showSearch && super.isSearchVisible(atLaunch, storeDataLoaded);
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    protected void initDrawer() {
        // The drawer is locked only in single-category mode.
        setupDrawerWithLock(isSingleCategoryMode);
    }

    // ************************************************************************/
    // Service //
    // ************************************************************************/

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        sendServiceMessage(5, (Object) null, (Bundle) null);
    }

    // ************************************************************************/
    // Fragments //
    // ************************************************************************/

    @Override
    public void onCategoryLoaded(Teaser teaser) {
        // A null teaser shows the error with the caption, or an empty string, as format argument;
        // the screen is not tracked.
        if (teaser == null) {
            if(TextUtils.isEmpty(this.caption)) {
                showKnownError("Query_Data_Category_Teaser_Detail_%s", new Object[] { "" });
            } else {
                showKnownError("Query_Data_Category_Teaser_Detail_%s", new Object[] { this.caption });
            }
        } else {
            // A caption that came with the intent is kept; only a missing one is taken from the
            // teaser and set as the title.
            if (TextUtils.isEmpty(caption)) {
                caption = teaser.getCaption();
                setupActionBarTitle(caption);
            }

            this.trackScreen();
            this.trackAdobeState();
        }
    }

    @Override
    public String getAdobePageName() {
        return "Category";
    }

    @Override
    public String getAnalyticsKey() {
        // Without a caption this formats to "Category Detail null".
        return String.format("Category Detail %s", this.caption);
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    protected void trackDrawerOpen() {
        // The drawer opening is tracked only once a caption, the analytics path, is known.
        if (!TextUtils.isEmpty(caption)) {
            super.trackDrawerOpen();
        }
    }

    @Override
    public String getAnalyticsPath() {
        String path = null;

        // A session id is used as a format pattern with the caption as its argument; for example
        // "Games/%s" with caption "Arcade" gives "Games/Arcade". With no session, or an empty id,
        // the caption alone is returned.
        GameSession sessionInfo = this.getAdobeTrackingOptions();
        if (sessionInfo != null) {
            path = sessionInfo.getSessionId();
        }

        return !TextUtils.isEmpty(path) ? String.format(path, caption) : caption;
    }

    @Override
    public Bundle getAdobeTrackingData() {
        Bundle response = super.getAdobeTrackingData();
        
        response.putString("", this.caption);

        return response;
    }

    @Override
    public Bundle copyAdobeTrackingData() {
        Bundle response = super.copyAdobeTrackingData();
        boolean hasCategory = response.containsKey("");

        if (this.getAdobeTrackingOptions() != null && this.getAdobeTrackingOptions().getActive()) {
            response.putString("", this.getAnalyticsPath());
        } else if (!hasCategory) {
            response.putString("", this.caption);
        }

        response.putString("", caption);

        return response;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
