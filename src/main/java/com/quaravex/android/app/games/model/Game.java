/*
 * Parcelable game model filled from one of three sources, each through its own static factory:
 * catalog details, a CMS game reference or a wallet item. Fields are plain mutable properties.
 * Parcelling writes and reads them in one fixed sequence, and CREATOR rebuilds instances through
 * the private Parcel constructor. hasPrice and containsType answer questions about the attached
 * price.
 */
package com.quaravex.android.app.games.model;

import android.os.Parcel;

import com.quaravex.android.app.games.database.wallet.WalletItem;
import com.quaravex.android.store.catalog.GameFormat;
import com.quaravex.android.store.catalog.PurchaseType;
import com.quaravex.android.cms.dto.GameReference;
import com.quaravex.android.store.api.model.billing.BinaryDetails;
import com.quaravex.android.store.catalog.Price;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Game extends BaseParcelable
{
    private long id;

    public long getId()
    {
        return id;
    }

    public void setId(long pId)
    {
        id = pId;
    }

    /**
     * Parcelled by its constant name rather than its ordinal.
     */
    private GameFormat contentType;

    public GameFormat getContentType()
    {
        return contentType;
    }

    public void setContentType(GameFormat pContentType)
    {
        contentType = pContentType;
    }

    private String title;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String pTitle)
    {
        title = pTitle;
    }

    private String publisher;

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String pPublisher)
    {
        publisher = pPublisher;
    }

    private String imageUrl;

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String pImageUrl)
    {
        imageUrl = pImageUrl;
    }

    private int binarySize;

    public int getBinarySize()
    {
        return binarySize;
    }

    public void setBinarySize(int pBinarySize)
    {
        binarySize = pBinarySize;
    }

    private float averageScore;

    public float getAverageScore()
    {
        return averageScore;
    }

    public void setAverageScore(float pAverageScore)
    {
        averageScore = pAverageScore;
    }

    private int numberOfScores;

    public int getNumberOfScores()
    {
        return numberOfScores;
    }

    public void setNumberOfScores(int pNumberOfScores)
    {
        numberOfScores = pNumberOfScores;
    }

    /**
     * Null when no price is known, as for games built by fromWalletItem; containsType dereferences
     * it.
     */
    protected Price price;

    public Price getPrice()
    {
        return price;
    }

    public void setPrice(Price pPrice)
    {
        price = pPrice;
    }

    private BinaryDetails binaryDetails;

    public BinaryDetails getBinaryDetails()
    {
        return binaryDetails;
    }

    public void setBinaryDetails(BinaryDetails pBinaryDetails)
    {
        binaryDetails = pBinaryDetails;
    }

    private boolean onlineDelivery;

    public boolean isOnlineDelivery()
    {
        return onlineDelivery;
    }

    public void setOnlineDelivery(boolean pOnlineDelivery)
    {
        onlineDelivery = pOnlineDelivery;
    }

    private long releaseDate;

    public long getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(long pReleaseDate)
    {
        releaseDate = pReleaseDate;
    }

    public Game()
    {
    }

    /**
     * Used only by CREATOR; all decoding is delegated to readFromParcel.
     */
    private Game(Parcel pParcel)
    {
        readFromParcel(pParcel);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side but not the other shifts every later read, giving wrong values or an
     * exception. Price and BinaryDetails are read with their own class loaders so their nested
     * creators can be found.
     */
    public void readFromParcel(Parcel pParcel)
    {
        id = pParcel.readLong();
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // GameFormat constant.
        contentType = GameFormat.valueOf(pParcel.readString());
        title = pParcel.readString();
        publisher = pParcel.readString();
        imageUrl = pParcel.readString();
        binarySize = pParcel.readInt();
        averageScore = pParcel.readFloat();
        numberOfScores = pParcel.readInt();
        price = pParcel.readParcelable(Price.class.getClassLoader());
        binaryDetails = pParcel.readParcelable(BinaryDetails.class.getClassLoader());
        // Booleans travel as ints; only 1 reads back as true, and writeToParcel emits only 1 or 0.
        onlineDelivery = pParcel.readInt() == 1;
        releaseDate = pParcel.readLong();
    }

    public void writeToParcel(Parcel pParcel, int flags)
    {
        pParcel.writeLong(id);
        // name() throws NullPointerException when contentType is null, so a Game made with the
        // no-arg constructor needs setContentType before it is parcelled.
        pParcel.writeString(contentType.name());
        pParcel.writeString(title);
        pParcel.writeString(publisher);
        pParcel.writeString(imageUrl);
        pParcel.writeInt(binarySize);
        pParcel.writeFloat(averageScore);
        pParcel.writeInt(numberOfScores);
        pParcel.writeParcelable(price, flags);
        pParcel.writeParcelable(binaryDetails, flags);
        pParcel.writeInt(onlineDelivery ? 1 : 0);
        pParcel.writeLong(releaseDate);
    }

    /**
     * Built from the getters by string concatenation, so null fields appear as the text null.
     */
    @Override
    public String toString()
    {
        return "Game(mId=" + getId() + ", mContentType=" + getContentType() + ", mTitle=" + getTitle() +
            ", mPublisher=" + getPublisher() + ", mImageUrl=" + getImageUrl() +
            ", mBinarySize=" + getBinarySize() + ", mAverageScore=" + getAverageScore() +
            ", mNumberOfScores=" + getNumberOfScores() + ", mPrice=" + getPrice() +
            ", mBinaryDetails=" + getBinaryDetails() + ", mIsOnlineDelivery=" + isOnlineDelivery() +
            ", mReleaseDate=" + getReleaseDate() + ")";
    }

    /**
     * Required by the Parcelable contract; createFromParcel goes through the private constructor,
     * so readFromParcel does all the decoding.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>()
    {
        public Game createFromParcel(Parcel pParcel)
        {
            return new Game(pParcel);
        }

        public Game[] newArray(int pSize)
        {
            return new Game[pSize];
        }
    };

    /**
     * Copies each field one to one from the catalog Game of the same simple name, taking the image
     * from its default image URL; pGame must be non-null.
     */
    public static Game fromDetails(com.quaravex.android.store.catalog.Game pGame)
    {
        Game game = new Game();
        game.setId(pGame.getId());
        game.setContentType(pGame.getContentType());
        game.setTitle(pGame.getTitle());
        game.setPublisher(pGame.getPublisher());
        game.setImageUrl(pGame.getDefaultImageUrl());
        game.setBinarySize(pGame.getBinarySize());
        game.setAverageScore(pGame.getAverageScore());
        game.setNumberOfScores(pGame.getNumberOfScores());
        game.setPrice(pGame.getPrice());
        game.setBinaryDetails(pGame.getBinaryDetails());
        game.setOnlineDelivery(pGame.isOnlineDelivery());
        game.setReleaseDate(pGame.getReleaseDate());

        return game;
    }

    /**
     * Converts in input order into a list presized to the input size. An empty list gives an empty
     * list, and a null list throws NullPointerException.
     */
    public static List<Game> fromDetailsList(List<com.quaravex.android.store.catalog.Game> pGames)
    {
        List<Game> games = new ArrayList<Game>(pGames.size());
        for (com.quaravex.android.store.catalog.Game game : pGames)
        {
            Game newGame = Game.fromDetails(game);
            games.add(newGame);
        }

        return games;
    }

    /**
     * Maps a CMS reference: the id comes from getMapiId, the title from the caption and the image
     * from the thumbnail. Binary size is set to 0 rather than read from the reference.
     */
    public static Game fromTransaction(GameReference pTransaction)
    {
        Game game = new Game();
        game.setId(pTransaction.getMapiId());
        game.setContentType(pTransaction.getContentType());
        game.setTitle(pTransaction.getCaption());
        game.setPublisher(pTransaction.getPublisherName());
        game.setImageUrl(pTransaction.getThumbnailUrl());
        game.setBinarySize(0);
        game.setAverageScore(pTransaction.getAverageScore());
        game.setNumberOfScores(pTransaction.getNumberOfScores());
        game.setPrice(pTransaction.getPrice());
        game.setBinaryDetails(pTransaction.getBinaryDetails());
        game.setOnlineDelivery(pTransaction.getOnlineDelivery());
        game.setReleaseDate(pTransaction.getReleaseDate());

        return game;
    }

    /**
     * Builds a reduced Game. Only id, content type, title, publisher, thumbnail, delivery flag and
     * date are filled. Binary size, average score and score count stay 0, and price and binary
     * details stay null, so hasPrice returns false for the result.
     */
    public static Game fromWalletItem(WalletItem pWalletItem)
    {
        Game game = new Game();
        game.setId(pWalletItem.getArticleId());

        // Only GAME and HTML5_GAME map to a format. Any other wallet item type throws
        // UnsupportedOperationException naming that type, before the remaining fields are copied.
        switch (pWalletItem.getWalletItemType())
        {
            case GAME:
            {
                game.setContentType(GameFormat.GAME);
                break;
            }
            case HTML5_GAME:
            {
                game.setContentType(GameFormat.HTML5_GAME);
                break;
            }
            default:
            {
                throw new UnsupportedOperationException(String.format(
                    Locale.US, "WalletItemType.%1$s is not supported!", pWalletItem.getWalletItemType()));
            }
        }
        game.setTitle(pWalletItem.getName());
        game.setPublisher(pWalletItem.getPublisher());
        game.setImageUrl(pWalletItem.getThumbnailUrl());
        game.setOnlineDelivery(pWalletItem.getOnlineDelivery());
        // For wallet items the purchase date fills the release-date field.
        game.setReleaseDate(pWalletItem.getPurchaseDate());

        return game;
    }

    public boolean hasPrice()
    {
        return price != null;
    }

    // Checks whether the price's purchase type is one of the given types
    public boolean containsType(PurchaseType[] ptypes)
    {
        // PurchaseType here is the catalog type imported from store.catalog, not the enum in this
        // package. The scan stops at the first match, and an empty array returns false without
        // touching the price. With a non-empty array the price must be set, because
        // getPrice().getPurchaseType() is read on each pass. Example: for {A, B} and a price of
        // type B, the first pass fails, and the second sets true and breaks.
        boolean isPurchType =false;
        for(PurchaseType ptype : ptypes)
        {
            if(ptype.equals(getPrice().getPurchaseType())){
                isPurchType = true;
                break;
            }

        }
        return isPurchType;
    }
}
