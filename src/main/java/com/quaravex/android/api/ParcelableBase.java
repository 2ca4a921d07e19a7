package com.quaravex.android.api;

import android.os.Parcel;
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

    /**
     * Reads the fields back in the order writeToParcel wrote them. A subclass that writes fields
     * overrides this; the base class has none to read.
     */
    public void readFromParcel(Parcel in)
    {
    }
}
