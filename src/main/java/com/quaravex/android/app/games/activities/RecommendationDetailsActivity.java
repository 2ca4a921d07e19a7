/*
 * Hosts a GameRecommendationsFragment for the article id passed in the intent, but only after a
 * connectivity check. While resumed it binds to PurchaseService and sends message 5. The message
 * goes out at once when the service is already bound, or from onServiceConnected once the binding
 * completes. When the fragment reports that loading has stopped, a known-error check runs for this
 * id and the screen is tracked.
 */
package com.quaravex.android.app.games.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.quaravex.android.app.games.fragments.GameRecommendationsFragment;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.network.NetworkUtils;

import java.util.Locale;

import dz.ooredoo.android.app.store.R;

public class RecommendationDetailsActivity extends AbstractActivity implements GameRecommendationsFragment.ListLoadingListener {

    private long recommendationId;

    /**
     * The id is read back in onCreate, with 0 as the default.
     */
    public static Intent createIntent(Context context, long articleId) {
        Intent intent = new Intent(context, RecommendationDetailsActivity.class);
        intent.putExtra("articleId", articleId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation_details);

        // Without connectivity, setup stops here, so the title, toolbar and fragment are never set
        // up.
        if (!NetworkUtils.checkConnectivity(this)) {
            return;
        }

        setTitle(R.string.recommendationDetailsActivity_title);
        setupToolbar(false);
        setupActionBar();
        recommendationId = getIntent().getLongExtra("articleId", 0L);

        GameRecommendationsFragment articleDetailsFragment = GameRecommendationsFragment.newInstance(recommendationId);

        getSupportFragmentManager().beginTransaction().add(R.id.recommendationDetails_contentFragment, articleDetailsFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindToService(PurchaseService.class);
        // If the binding is not up yet, onServiceConnected sends the same message instead.
        if (serviceBound) {
            sendServiceMessage(5, null, null);
        }
    }

    @Override
    protected boolean canNavigateUp() {
        return false;
    }

    protected void setupActionBar() {
        setupDrawerWithLock(false);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Runs when the bind from onResume completes, covering the case where serviceBound was
        // still false.
        sendServiceMessage(5, null, null);
    }

    @Override
    public void onLoadingStateChanged(boolean isLoading) {
        if (!isLoading) {
            // The error key is formatted with the recommendation id.
            showKnownError("Query_Data_Recommendation_Detail_%s", recommendationId);
        }
        trackScreen();
    }

    @Override
    public String getAdobePageName() {
        return "Recommendation";
    }

    @Override
    public String getAnalyticsKey() {
        // For example, id 42 gives "Recommendation Detail 42"; Locale.US keeps the digits in
        // ASCII.
        return String.format(Locale.US, "Recommendation Detail %d", recommendationId);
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
