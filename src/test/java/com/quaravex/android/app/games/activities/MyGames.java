package com.quaravex.android.app.games.activities;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravex.android.app.games.AppHost;
import com.quaravex.android.app.games.model.MenuAction;
import com.quaravex.android.app.games.model.MenuEntry;

import dz.ooredoo.android.app.store.R;

/** "My games" as a person reaches it in the tests of the wallet's jobs. */
public final class MyGames {

    private MyGames() {
    }

    /** Opens "My games" from the drawer of the current screen, once the drawer offers it. */
    public static boolean open(AppHost host) throws InterruptedException {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        if (!host.runUntil(() -> position(host.current().findViewById(R.id.drawer)) >= 0, 10000)) {
            return false;
        }
        ListView drawer = host.current().findViewById(R.id.drawer);
        int position = position(drawer);
        return drawer.performItemClick(null, position, position);
    }

    private static int position(ListView drawer) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MenuEntry) drawer.getAdapter().getItem(i)).getAction() == MenuAction.WALLET) {
                return i;
            }
        }
        return -1;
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
