/*
 * Shared Parcelable base whose describeContents always returns zero, declaring no special
 * contents.
 */
package com.quaravex.android.app.games.model;

import android.os.Parcelable;

public abstract class BaseParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
