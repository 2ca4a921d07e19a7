/*
 * Parcelable wrapper around a single string value, which is the only thing written to and read
 * from the parcel.
 */
package com.quaravex.android.app.games.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Token extends BaseParcelable
{
    private String value;

    public String getValue()
    {
        return value;
    }

    public Token(String pValue)
    {
        value = pValue;
    }

    private Token(Parcel pParcel)
    {
        readFromParcel(pParcel);
    }

    /**
     * A null value round-trips as null, because Parcel string writes encode null.
     */
    public void readFromParcel(Parcel pParcel)
    {
        value = pParcel.readString();
    }

    public void writeToParcel(Parcel pParcel, int pFlags)
    {
        pParcel.writeString(value);
    }

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>()
    {
        public Token createFromParcel(Parcel pParcel)
        {
            return new Token(pParcel);
        }

        // A negative requested size yields an empty array instead of throwing
        // NegativeArraySizeException.
        public Token[] newArray(int pSize)
        {
            return new Token[Math.max(pSize, 0)];
        }
    };
}
