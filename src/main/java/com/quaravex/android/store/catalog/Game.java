/*
 * Represents one catalog game, built from a server JSON object by fromJson and passed between
 * components as a Parcelable. fromJson requires contentType, id and isOnlineDelivery. It returns
 * null for a content type that GameFormat.parse does not know. Other fields get org.json defaults,
 * and nested objects stay null when absent. Artworks, Price, BinaryDetails, MarketingBadge and
 * LocalizedText parse their own sub-objects. writeToParcel and readFromParcel share one fixed
 * field order that both must follow.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.logging.Logger;
import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.store.api.model.billing.BinaryDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game extends ParcelableBase {

    public static Game fromJson(JSONObject json, boolean hasOfflineSubscription) throws JSONException {
        Game result = null;
        // getString throws when contentType is missing, so such a game fails the whole parse
        // instead of being skipped.
        String contentTypeString = json.getString("contentType");
        GameFormat contentType = GameFormat.parse(contentTypeString);
        if (contentType == null) {
            // do not process if this content type is unknown
            Logger.debug("Skipped GameDTO because of unknown ContentType %1$s", new Object[]{contentTypeString});
            return null;
        }
        result = new Game();
        // id is required; getLong throws when it is missing or not numeric.
        result.setId(json.getLong("id"));
        result.setContentType(contentType);
        // optString never returns null, so title, publisher, description and defaultImageUrl hold
        // an empty string rather than null when their keys are missing.
        result.setTitle(json.optString("title"));
        result.setPublisher(json.optString("publisher"));
        result.setDescription(json.optString("description"));
        result.setDefaultImageUrl(json.optString("defaultImageUrl"));
        // optLong gives 0 when the release date is missing.
        result.setReleaseDate(json.optLong("releaseDate"));
        // A missing grading becomes an empty string, which AgeRating.parse maps to null, as it
        // does any unknown rating.
        result.setGrading(AgeRating.parse(json.optString("grading")));
        // optDouble returns NaN when averageScore is missing, so the stored float is NaN rather
        // than 0, and every comparison against it is false.
        result.setAverageScore((float) json.optDouble("averageScore"));
        result.setNumberOfScores(json.optInt("numberOfScores"));

        JSONObject artworksJson = json.optJSONObject("artworks");
        if (artworksJson != null) {
            result.setArtworks(Artworks.fromJson(artworksJson));
        }
        // binarySize is read as an int and defaults to 0 when missing.
        result.setBinarySize(json.optInt("binarySize"));

        // Price, and likewise Artworks and BinaryDetails, is parsed only when its key holds an
        // object; otherwise the field stays null.
        JSONObject priceJsonObject = json.optJSONObject("price");
        if (priceJsonObject != null) {
            result.setPrice(Price.fromJson(priceJsonObject));
        }

        JSONObject binaryDetailsJsonObject = json.optJSONObject("binaryDetails");
        if (binaryDetailsJsonObject != null) {
            result.setBinaryDetails(BinaryDetails.fromJson(binaryDetailsJsonObject));
        }

        // getBoolean throws when isOnlineDelivery is missing, which makes it the third required
        // key.
        result.setOnlineDelivery(json.getBoolean("isOnlineDelivery"));
        // Example: with hasOfflineSubscription false, a game sent with isAvailableForDevice false
        // is still stored as available; with the flag true, a missing value becomes false.
        if (hasOfflineSubscription) {
            result.setAvailableForDevice(json.optBoolean("isAvailableForDevice"));
        } else {
            // mask if no offline subscription in use
            result.setAvailableForDevice(true);
        }

        JSONArray marketingBadgeArray = json.optJSONArray("marketingBadges");
        if (marketingBadgeArray != null) {
            // The array can end up shorter than the JSON array, because badges of an unknown type
            // come back null and are skipped. A missing key leaves marketingBadges null, while an
            // empty JSON array gives an empty one.
            List<MarketingBadge> marketingBadgeList = new ArrayList<MarketingBadge>(marketingBadgeArray.length());
            for (int i = 0; i < marketingBadgeArray.length(); i++) {
                MarketingBadge marketingBadge = MarketingBadge.fromJson(marketingBadgeArray.getJSONObject(i));
                if (marketingBadge != null) {
                    marketingBadgeList.add(marketingBadge);
                }
            }
            result.setMarketingBadges(marketingBadgeList.toArray(new MarketingBadge[marketingBadgeList.size()]));
        }
        JSONObject marketingMessageJson = json.optJSONObject("marketingMessage");
        if(marketingMessageJson != null){
            result.setMarketingMessage(LocalizedText.fromJson(marketingMessageJson));
        }
        return result;
    }

    /**
     * Fields keep whatever fromJson or readFromParcel put in them; grading and the nested objects
     * may be null.
     */
    private long id;
    private GameFormat contentType;
    private String title;
    private String publisher;
    private String defaultImageUrl;
    private String description;
    private long releaseDate;
    private AgeRating grading;
    private Artworks artworks;
    private int binarySize;
    /**
     * Null when the JSON had no price object; hasPrice checks exactly that.
     */
    protected Price price;
    private float averageScore;
    private int numberOfScores;
    private BinaryDetails binaryDetails;
    private boolean onlineDelivery;
    private boolean availableForDevice;
    private MarketingBadge[] marketingBadges;
    private LocalizedText marketingMessage;

    /**
     * True only if a Price object was parsed or set, whatever its content.
     */
    public boolean hasPrice() {
        return this.price != null;
    }

    @Override
    public String toString() {
        // Badges go through Arrays.deepToString so that their contents print rather than the
        // array's identity hash.
        return "GameDTO(mId=" + this.getId() + ", mContentType=" + this.getContentType() + ", mTitle=" + this.getTitle() + ", mPublisher=" + this.getPublisher() + ", mDefaultImageUrl=" + this.getDefaultImageUrl()
                + ", mDescription=" + this.getDescription() + ", mReleaseDate=" + this.getReleaseDate() + ", mGrading=" + this.getGrading() + ", mArtworks=" + this.getArtworks() + ", mBinarySize="
                + this.getBinarySize() + ", mAverageScore=" + this.getAverageScore() + ", mNumberOfScores=" + this.getNumberOfScores() + ", mPrice=" + this.getPrice() + ", mBinaryDetails="
                + this.getBinaryDetails() + ", mIsOnlineDelivery=" + this.isOnlineDelivery() + ", mIsAvailableForDevice=" + this.isAvailableForDevice() + ", mMarketingBadges="
                + Arrays.deepToString(this.getMarketingBadges()) + ", mMarketingMessage=" + this.getMarketingMessage() + ")";
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public GameFormat getContentType() {
        return this.contentType;
    }

    public void setContentType(GameFormat contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getDefaultImageUrl() {
        return this.defaultImageUrl;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getReleaseDate() {
        return this.releaseDate;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public AgeRating getGrading() {
        return this.grading;
    }

    public void setGrading(AgeRating grading) {
        this.grading = grading;
    }

    public Artworks getArtworks() {
        return this.artworks;
    }

    public void setArtworks(Artworks artworks) {
        this.artworks = artworks;
    }

    public int getBinarySize() {
        return this.binarySize;
    }

    public void setBinarySize(int binarySize) {
        this.binarySize = binarySize;
    }

    public float getAverageScore() {
        return this.averageScore;
    }

    public void setAverageScore(float averageScore) {
        this.averageScore = averageScore;
    }

    public int getNumberOfScores() {
        return this.numberOfScores;
    }

    public void setNumberOfScores(int numberOfScores) {
        this.numberOfScores = numberOfScores;
    }

    public Price getPrice() {
        return this.price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public BinaryDetails getBinaryDetails() {
        return this.binaryDetails;
    }

    public void setBinaryDetails(BinaryDetails binaryDetails) {
        this.binaryDetails = binaryDetails;
    }

    public boolean isOnlineDelivery() {
        return this.onlineDelivery;
    }

    public void setOnlineDelivery(boolean onlineDelivery) {
        this.onlineDelivery = onlineDelivery;
    }

    public boolean isAvailableForDevice() {
        return this.availableForDevice;
    }

    public void setAvailableForDevice(boolean availableForDevice) {
        this.availableForDevice = availableForDevice;
    }

    public MarketingBadge[] getMarketingBadges() {
        return this.marketingBadges;
    }

    public void setMarketingBadges(MarketingBadge[] marketingBadges) {
        this.marketingBadges = marketingBadges;
    }

    public LocalizedText getMarketingMessage() {
        return this.marketingMessage;
    }

    public void setMarketingMessage(LocalizedText marketingMessage) {
        this.marketingMessage = marketingMessage;
    }

    public Game() {
        // nothing to do
    }

    /**
     * Must read in exactly the order writeToParcel writes; a single shifted field misaligns every
     * later read.
     */
    public void readFromParcel(Parcel source) {
        // valueOf throws unless the parcel holds a GameFormat constant name, which writeToParcel
        // stores here.
        this.contentType = GameFormat.valueOf(source.readString());
        this.id = source.readLong();
        this.title = source.readString();
        this.publisher = source.readString();
        this.description = source.readString();
        this.defaultImageUrl = source.readString();
        this.releaseDate = source.readLong();
        // A null grading was written as a null string, which parse turns back into null.
        this.grading = AgeRating.parse(source.readString());
        this.artworks = source.readParcelable(Artworks.class.getClassLoader());
        this.binarySize = source.readInt();
        this.price = source.readParcelable(Price.class.getClassLoader());
        this.averageScore = source.readFloat();
        this.numberOfScores = source.readInt();
        this.binaryDetails = source.readParcelable(BinaryDetails.class.getClassLoader());
        // Booleans travel as ints, 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        this.onlineDelivery = source.readInt() != 0;
        this.availableForDevice = source.readInt() != 0;
        this.marketingBadges = source.createTypedArray(MarketingBadge.CREATOR);
        this.marketingMessage = source.readParcelable(LocalizedText.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // contentType must be set before writing, since name() is called on it; fromJson always
        // sets it, and a Game made with the public constructor needs setContentType first.
        dest.writeString(this.contentType.name());
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.publisher);
        dest.writeString(this.description);
        dest.writeString(this.defaultImageUrl);
        dest.writeLong(this.releaseDate);
        // Grading is optional, so null is written instead of calling name() on it.
        dest.writeString(this.grading == null ? null : this.grading.name());
        dest.writeParcelable(this.artworks, flags);
        dest.writeInt(this.binarySize);
        // writeParcelable records the object's class so that the matching readParcelable can
        // rebuild it; a null value reads back as null.
        dest.writeParcelable(this.price, flags);
        dest.writeFloat(this.averageScore);
        dest.writeInt(this.numberOfScores);
        dest.writeParcelable(this.binaryDetails, flags);
        dest.writeInt(this.onlineDelivery ? 1 : 0);
        dest.writeInt(this.availableForDevice ? 1 : 0);
        dest.writeTypedArray(this.marketingBadges, flags);
        dest.writeParcelable(this.marketingMessage, flags);
    }

    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel source) {
            return new Game(source);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    private Game(Parcel in) {
        this.readFromParcel(in);
    }
}
