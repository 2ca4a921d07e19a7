package com.quaravex.android.app.games.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.quaravex.android.app.games.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import dz.ooredoo.android.app.store.R;

/**
 * A query typed into the app bar's search box shows the server's results and is kept as a
 * recent search; typing again suggests it and the server's games, and a game suggestion opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PostingResultReceiver.class, AppHost.ManifestSearchManager.class})
public class SearchJobTest {

    @Test
    public void searchShowsResultsRemembersTheQueryAndSuggestsGames() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && host.shownTexts().contains("Desert Racer"), 60000));

        searchBox(host.current()).setQuery("desert", true);
        assertTrue(host.runUntil(() -> host.current() instanceof SearchResultsActivity
                && host.shownTexts().contains("Desert Racer"), 60000));
        assertTrue(host.shownTexts().contains("Game Store"));

        SearchView searchView = searchBox(host.current());
        // The search box asks for suggestions only in a visible window, and Robolectric's windows
        // report GONE; the test lets it see its window as visible while it types.
        Object window = ReflectionHelpers.getField(searchView, "mAttachInfo");
        ReflectionHelpers.setField(window, "mWindowVisibility", View.VISIBLE);
        AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        text.setText("des");
        assertTrue(host.runUntil(() -> searchView.getSuggestionsAdapter().getCount() == 2, 60000));
        ReflectionHelpers.setField(window, "mWindowVisibility", View.GONE);
        Cursor rows = searchView.getSuggestionsAdapter().getCursor();
        rows.moveToFirst();
        assertEquals("desert", rows.getString(rows.getColumnIndex("suggest_text_1")));
        rows.moveToNext();
        assertEquals("Desert Racer", rows.getString(rows.getColumnIndex("suggest_text_1")));

        text.getOnItemClickListener().onItemClick(null, null, 1, 0);
        assertTrue(host.runUntil(() -> host.current() instanceof GameDetailsActivity
                && host.shownTexts().contains("Sahara Studios"), 60000));
    }

    private static SearchView searchBox(Activity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.appBar_toolbar)).getMenu().findItem(R.id.appBar_action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }
}
