/*
 * Turns one page of a developer's catalog from JSON into a total count plus an array of Game
 * objects, and carries both through a Parcel. fromJson passes the offline-subscription flag to
 * every Game.fromJson call and keeps only the games that parse to non-null. The parcel methods
 * write and read the count before the games, and both must keep that order.
 */
package com.quaravex.android.store.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Developer extends ParcelableBase {

    public static Developer fromJson(JSONObject json, boolean hasOfflineSubscription) throws JSONException {
        Developer result = new Developer();
        // optInt gives 0 when the count is missing; the value is kept as sent and is not derived
        // from the games array.
        result.setNumberOfAllItems(json.optInt("numberOfAllItems"));

        // getJSONArray throws when items is missing or is not an array, so that key is required.
        JSONArray games = json.getJSONArray("items");
        List<Game> gamesList = new ArrayList<Game>(games.length());
        for (int i = 0; i < games.length(); i++) {
            // Game.fromJson returns null for an unknown content type; such games are left out.
            Game game = Game.fromJson(games.getJSONObject(i), hasOfflineSubscription);
            if (game != null) {
                gamesList.add(game);
            }
        }
        // Example: three items, one of which has an unknown content type, give a two-element
        // array, while numberOfAllItems keeps the server's value.
        result.setGames(gamesList.toArray(new Game[gamesList.size()]));
        return result;
    }

    protected int numberOfAllItems;
    private Game[] games;

    @Override
    public String toString() {
        return "DeveloperDTO(mNumberOfAllItems=" + this.getNumberOfAllItems() + ", mGames=" + Arrays.deepToString(this.getGames()) + ")";
    }

    public int getNumberOfAllItems() {
        return this.numberOfAllItems;
    }

    public void setNumberOfAllItems(int numberOfAllItems) {
        this.numberOfAllItems = numberOfAllItems;
    }

    public Game[] getGames() {
        return this.games;
    }

    public void setGames(Game[] games) {
        this.games = games;
    }

    public Developer() {
        // NO-OP
    }

    public void readFromParcel(Parcel source) {
        this.numberOfAllItems = source.readInt();
        this.games = source.createTypedArray(Game.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.numberOfAllItems);
        dest.writeTypedArray(this.games, flags);
    }

    public static final Parcelable.Creator<Developer> CREATOR = new Parcelable.Creator<Developer>() {
        public Developer createFromParcel(Parcel source) {
            return new Developer(source);
        }

        public Developer[] newArray(int size) {
            return new Developer[size];
        }
    };

    private Developer(Parcel in) {
        this.readFromParcel(in);
    }
}
