/*
 * Database inspector launcher whose launch method does nothing.
 */
package com.quaravex.android.app.games.fragments;

import android.content.Context;

public class DefaultDatabaseInspectorLauncher implements DatabaseInspectorLauncher {

        @Override
        public void launch(Context context) {}
    }
