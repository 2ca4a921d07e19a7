/*
 * Parcelable view model pairing a CMS collection with its display mode, navigation target, texts,
 * thumbnail, and download and install state, all mutable through setters. Only the collection,
 * display mode, navigation item, thumbnail, name, description and subtitle go into the parcel.
 * After a round trip, status comes back null and featured and installed come back false.
 */
package com.quaravex.android.app.games.model;

import android.os.Parcel;

import com.quaravex.android.cms.dto.CmsCollection;

import java.util.Locale;

public class WalletEntry extends BaseParcelable
{
    private CmsCollection walletItem;

    public CmsCollection getWalletItem()
    {
        return walletItem;
    }

    public void setWalletItem(CmsCollection pWalletItem)
    {
        walletItem = pWalletItem;
    }

    private DisplayMode displayMode;

    public DisplayMode getDisplayMode()
    {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode pDisplayMode)
    {
        displayMode = pDisplayMode;
    }

    private String subtitle;

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setThumbnailUrl(String pThumbnailUrl)
    {
        thumbnailUrl = pThumbnailUrl;
    }

    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String pName)
    {
        name = pName;
    }

    private String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String pDescription)
    {
        description = pDescription;
    }

    public void setSubtitle(String pSubtitle)
    {
        subtitle = pSubtitle;
    }

    private String thumbnailUrl;

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    private DownloadStatus status;

    public DownloadStatus getStatus()
    {
        return status;
    }

    public void setStatus(DownloadStatus pStatus)
    {
        status = pStatus;
    }

    private NavigationItem navigationItem;

    public NavigationItem getNavigationItem()
    {
        return navigationItem;
    }

    public void setNavigationItem(NavigationItem pNavigationItem)
    {
        navigationItem = pNavigationItem;
    }

    private boolean featured;

    public boolean isFeatured()
    {
        return featured;
    }

    public void setFeatured(boolean pFeatured)
    {
        featured = pFeatured;
    }

    private boolean installed;

    public boolean isInstalled()
    {
        return installed;
    }

    public void setInstalled(boolean pInstalled)
    {
        installed = pInstalled;
    }

    /**
     * Leaves every field null or false; display mode and navigation item must be set before
     * writeToParcel.
     */
    public WalletEntry()
    {
    }

    /**
     * Requires walletItem to be set, since its id and title are read, joined by one space.
     * Locale.US keeps the number in ASCII digits whatever the device locale.
     */
    @Override
    public String toString()
    {
        return String.format(Locale.US, "%1$d %2$s", walletItem.getId(), walletItem.getTitle());
    }

    private WalletEntry(Parcel pParcel)
    {
        readFromParcel(pParcel);
    }

    /**
     * Reads in the order writeToParcel writes. Display mode and navigation item are restored by
     * constant name through valueOf, which throws IllegalArgumentException for a name no longer in
     * the enum.
     */
    public void readFromParcel(Parcel pParcel)
    {
        walletItem = pParcel.readParcelable(CmsCollection.class.getClassLoader());
        displayMode = DisplayMode.valueOf(pParcel.readString());
        navigationItem = NavigationItem.valueOf(pParcel.readString());
        thumbnailUrl = pParcel.readString();
        name = pParcel.readString();
        description = pParcel.readString();
        subtitle = pParcel.readString();
    }

    public void writeToParcel(Parcel pParcel, int pFlags)
    {
        pParcel.writeParcelable(walletItem, pFlags);
        // name() is called on both displayMode and navigationItem, so either being null throws
        // NullPointerException here.
        pParcel.writeString(displayMode.name());
        pParcel.writeString(navigationItem.name());
        pParcel.writeString(thumbnailUrl);
        pParcel.writeString(name);
        pParcel.writeString(description);
        pParcel.writeString(subtitle);
    }

    /**
     * createFromParcel uses the private constructor, so all decoding lives in readFromParcel.
     */
    public static final Creator<WalletEntry> CREATOR = new Creator<WalletEntry>()
    {
        public WalletEntry createFromParcel(Parcel pParcel)
        {
            return new WalletEntry(pParcel);
        }

        public WalletEntry[] newArray(int pSize)
        {
            return new WalletEntry[pSize];
        }
    };
}
