/*
 * Shows search results for a query. For a tapped suggestion it forwards straight to the game
 * details screen instead. onCreate first tries handleSuggestionIntent: for ACTION_VIEW it parses
 * the suggestion JSON, starts GameDetailsActivity and finishes. Otherwise it checks connectivity,
 * saves and tracks an ACTION_SEARCH query, and adds a SearchResultsFragment. A new intent restarts
 * the activity, and the service bind and message follow the same pattern as the recommendation
 * screen.
 */
package com.quaravex.android.app.games.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.SearchRecentSuggestions;

import com.quaravex.android.app.games.fragments.SearchResultsFragment;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.android.app.games.utils.network.NetworkUtils;
import com.quaravex.android.store.catalog.Content;
import com.quaravex.android.logging.Logger;

import org.json.JSONException;

import dz.ooredoo.android.app.store.R;

public class SearchResultsActivity extends AbstractActivity implements SearchResultsFragment.SearchResultsListener {
    private String searchQuery;
    /**
     * Saved and restored across recreation under isSearchDetailsAlreadySent; it is false on a
     * fresh start.
     */
    private boolean searchDetailsSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // A suggestion intent ends setup here, because the activity has already finished itself.
        if (!handleSuggestionIntent()) {
            if (!NetworkUtils.checkConnectivity(this)) {
                return;
            }

            setupToolbar(false);
            setupActionBar();

            // Only ACTION_SEARCH supplies a query. For any other action searchQuery stays null and
            // the fragment is created with null.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
                Logger.debug("SearchResultsActivity: search query = %1$s", searchQuery);

                // save the search terms for future auto-complete use
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SearchResultsActivity.this,
                        "dz.ooredoo.android.app.store.database.contentprovider.SearchSuggestionsProvider", 3);
                // The mode 3 passed to SearchRecentSuggestions combines DATABASE_MODE_QUERIES (1)
                // and DATABASE_MODE_2LINES (2). The second line is saved as null.
                suggestions.saveRecentQuery(searchQuery, null);

                trackSearch();
            }

            SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance(searchQuery);
            getSupportFragmentManager().beginTransaction().add(R.id.searchResults_contentFragment, searchResultsFragment).commit();
        }
    }

    private boolean handleSuggestionIntent() {
        boolean isViewAction = Intent.ACTION_VIEW.equals(getIntent().getAction());
        if (isViewAction) {
            String searchSuggestionJson = getIntent().getStringExtra("intent_extra_data_key");
            Content content;

            try {
                // Malformed JSON throws JSONException, which is logged and rethrown as
                // IllegalArgumentException, so onCreate fails instead of showing a screen.
                content = Content.fromJsonString(searchSuggestionJson);
            } catch (JSONException e) {
                Logger.error(e, "%1$s cannot be parsed as JSON, searchSuggestionJson = %2$s", "intent_extra_data_key", searchSuggestionJson);
                throw new IllegalArgumentException(String.format("%1$s cannot be parsed as JSON (%2$s).", "intent_extra_data_key", searchSuggestionJson));
            }

            // Only the suggestion's id and title are passed on. finish removes this activity, so
            // back returns to the screen before it.
            startActivity(GameDetailsActivity.createIntent(SearchResultsActivity.this, null, content.getId(), null, content.getTitle(), false, false, null, null));
            this.finish();
        }

        return isViewAction;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the flag written in onSaveInstanceState; it defaults to false.
        searchDetailsSent = savedInstanceState.getBoolean("isSearchDetailsAlreadySent", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindToService(PurchaseService.class);
        // If the binding is not up yet, onServiceConnected sends the same message.
        if (serviceBound) {
            sendServiceMessage(5, null, null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        sendServiceMessage(5, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // restart the activity with the new search intent
        finish();
        // The old results screen is finished before the new intent is started, so it is not kept
        // underneath.
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persists the flag so onRestoreInstanceState can read it after recreation.
        outState.putBoolean("isSearchDetailsAlreadySent", searchDetailsSent);

        super.onSaveInstanceState(outState);
    }

    protected void setupActionBar() {
        setupDrawerWithLock(false);
    }

    @Override
    public void onLoadingStateChanged(boolean isLoading) {
        if (!isLoading) {
            // Runs only when loading has stopped, passing the search-result error key.
            showKnownError("Query_Data_Search_Result");
        }
    }

    @Override
    public String getAdobePageName() {
        return "Search";
    }

    @Override
    public String getAnalyticsKey() {
        return "Search Result";
    }

    @Override
    protected boolean usesAdobeTracking() {
        return false;
    }

    @Override
    public String getAnalyticsPath() {
        return "";
    }

    @Override
    public Bundle copyAdobeTrackingData() {
        // Built as a new bundle rather than from the superclass, and it carries the current query
        // as one of its values.
        Bundle extras = new Bundle();

        extras.putString("", "");
        extras.putString("", "");
        extras.putString("", searchQuery);

        return extras;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }

    private void trackSearch() {
        // Called once per ACTION_SEARCH in onCreate, right after the query is saved to recent
        // suggestions.
        Bundle contextData = new Bundle();

        contextData.putString("", "");
        contextData.putString("", searchQuery);

        getAdobeTracker().trackEvent("", contextData);
    }
}
