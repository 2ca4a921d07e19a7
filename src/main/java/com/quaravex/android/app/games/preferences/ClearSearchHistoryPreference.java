/*
 * Adds a settings entry whose confirmation dialog erases the saved search suggestions, reporting
 * each opening, confirmation and cancellation to the auto-login helper taken from MyApplication.
 */
package com.quaravex.android.app.games.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

import com.quaravex.android.app.games.application.MyApplication;

public class ClearSearchHistoryPreference extends DialogPreference {
    public ClearSearchHistoryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClearSearchHistoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The superclass builds and shows the dialog first; the opening is tracked only once that
        // call returns.
        super.showDialog(state);
        MyApplication.getInstance().getAutoLoginHelper().trackClearSearchHistory();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // positiveResult is true only when the positive button closed the dialog; every other way
        // of closing it is tracked as a No.
        if (positiveResult) {
            // The authority and mode given to SearchRecentSuggestions below must match the
            // suggestions provider's own setup, or clearHistory does not reach the stored queries.
            MyApplication.getInstance().getAutoLoginHelper().trackClearSearchHistoryYes();
            // mode 3 = queries database mode combined with two-line mode
            new SearchRecentSuggestions(getContext(), "dz.ooredoo.android.app.store.database.contentprovider.SearchSuggestionsProvider", 3).clearHistory();
        }
        else
            MyApplication.getInstance().getAutoLoginHelper().trackClearSearchHistoryNo();
    }
}
