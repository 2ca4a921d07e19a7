package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dz.ooredoo.android.app.store.R;

/** The rows of "My games" as the tests of the wallet's jobs read them. */
public final class MyGames {

    private MyGames() {
    }

    /** The shown row of the game in the wallet list of the screen, or null. */
    public static View row(Activity activity, String name) {
        View list = activity.findViewById(R.id.list);
        for (int i = 0; list instanceof ViewGroup && i < ((ViewGroup) list).getChildCount(); i++) {
            View child = ((ViewGroup) list).getChildAt(i);
            TextView title = child.findViewById(R.id.gameName);
            if (title != null && name.contentEquals(title.getText())) {
                return child;
            }
        }
        return null;
    }

    /** Whether the row of the game shows the action button. */
    public static boolean shows(Activity activity, String name, int button) {
        View row = row(activity, name);
        return row != null && row.findViewById(button).isShown();
    }
}
