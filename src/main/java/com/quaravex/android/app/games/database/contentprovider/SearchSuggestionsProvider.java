/*
 * Merges two sources into one suggestion cursor. The framework's saved recent queries are copied
 * row by row into a MatrixCursor that has two extra intent columns, followed by one row per game
 * that the app's service returns for the typed prefix. Recent rows leave those two columns empty,
 * so they fall back to the searchable's default intent, while game rows carry ACTION_VIEW and the
 * game's JSON. A server failure is logged and the recent rows are still returned.
 */
package com.quaravex.android.app.games.database.contentprovider;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quaravex.android.api.ApiException;
import com.quaravex.android.app.games.application.MyApplication;
import com.quaravex.android.logging.Logger;
import com.quaravex.android.store.catalog.Content;

import org.json.JSONException;

import java.util.Arrays;

/**
 * Suggestions of the app bar's search box (xml/searchable): the recent queries that
 * SearchResultsActivity saves, followed by the server's games for the typed prefix. A game row
 * opens SearchResultsActivity with ACTION_VIEW and the game as Content JSON in the intent's
 * extra data. ClearSearchHistoryPreference clears the recent queries.
 */
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "dz.ooredoo.android.app.store.database.contentprovider.SearchSuggestionsProvider";

    // Queries database mode combined with two-line mode (3), as the callers pass it.
    public static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    public SearchSuggestionsProvider() {
        // Runs in the constructor, before the first query, so the base class has the authority and
        // mode it builds its URIs and columns from. SearchRecentSuggestions must be given the same
        // authority and mode when saving queries.
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor recent = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String prefix = selectionArgs == null || selectionArgs.length == 0 ? null : selectionArgs[0];
        // Without typed text (null, no arguments, or only spaces), the base cursor is returned as
        // it is and no server request is made.
        if (recent == null || prefix == null || prefix.trim().isEmpty()) {
            return recent;
        }

        // Example: if the base cursor has five columns, the copy has seven, and the intent action
        // and extra data take indexes five and six.
        String[] columns = Arrays.copyOf(recent.getColumnNames(), recent.getColumnCount() + 2);
        columns[columns.length - 2] = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
        columns[columns.length - 1] = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;
        MatrixCursor suggestions = new MatrixCursor(columns);
        while (recent.moveToNext()) {
            MatrixCursor.RowBuilder row = suggestions.newRow();
            for (int i = 0; i < recent.getColumnCount(); i++) {
                row.add(recent.getString(i));
            }
        }
        recent.close();

        // A missing limit parameter is passed on as 0.
        String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        try {
            for (Content game : MyApplication.getInstance().getOeService()
                    .getSearchSuggestions(prefix, limit == null ? 0 : Integer.parseInt(limit))) {
                suggestions.newRow()
                        .add(BaseColumns._ID, game.getId())
                        .add(SearchManager.SUGGEST_COLUMN_TEXT_1, game.getTitle())
                        .add(SearchManager.SUGGEST_COLUMN_TEXT_2, game.getPublisher())
                        .add(SearchManager.SUGGEST_COLUMN_QUERY, game.getTitle())
                        .add(SearchManager.SUGGEST_COLUMN_INTENT_ACTION, Intent.ACTION_VIEW)
                        .add(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, game.toJson());
            }
        } catch (ApiException | JSONException e) {
            Logger.error(e, "SearchSuggestionsProvider: no server suggestions for %1$s", prefix);
        }
        return suggestions;
    }
}
