package com.quaravex.android.api;

import android.os.Parcelable;

/**
 * Reports no special contents; a subclass that parcels file descriptors must override this.
 */
public abstract class ParcelableBase implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }
}
