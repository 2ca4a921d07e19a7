package com.quaravex.android.app.games.utils;

/**
 * Simple interface to perform a task as callback.
 */
public interface Callback {
    /**
     * Takes no arguments and returns nothing, so the task uses its own fields or captured values.
     */
    void invoke();
}
