package com.quaravex.android.app.games.database.wallet;

/**
 * State of the wallet item.
 */
public enum ItemState {
    /**
     * Marks an invalid/nonExisting item.
     */
    INVALID(false),
    // New items
    NEW(false),
    // Update needed
    UPDATE(false),
    /**
     * Item is being installed.
     */
    IN_PROGRESS(true),
    /**
     * PAUSED and FAILED count as active like IN_PROGRESS; only these three return true from
     * isActive.
     */
    PAUSED(true),
    FAILED(true),
    DONE(false);

    /**
     * Whether the item is shown as active.
     */
    private boolean active;

    public boolean isActive() {
        return active;
    }

    ItemState(boolean active) {
        this.active = active;
    }
}
