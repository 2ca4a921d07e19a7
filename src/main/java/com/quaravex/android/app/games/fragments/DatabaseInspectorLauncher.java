/*
 * Contract for opening a database inspector from a given Context.
 */
package com.quaravex.android.app.games.fragments;

import android.content.Context;

public interface DatabaseInspectorLauncher {
        void launch(Context context);
    }
