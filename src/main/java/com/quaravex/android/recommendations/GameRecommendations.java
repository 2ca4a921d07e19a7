/*
 * Holds an array of Game objects and a total count, parsed from JSON by fromJson and passed
 * between Android components as a Parcelable. fromJson turns each entry of the items array into a
 * Game and keeps only the non-null results. The count is stored as sent and is never derived from
 * the array. Both parcel methods move the count first, then the typed array.
 */
package com.quaravex.android.recommendations;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;
import com.quaravex.android.store.catalog.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecommendations extends ParcelableBase {

  protected int numberOfAllItems;

  private Game[] games;

  @Override
  public String toString() {
    // Arrays.deepToString prints each game through its own toString and prints "null" when the
    // games array is null.
    return "GameRecommendationsDTO(mNumberOfAllItems=" + this.getNumberOfAllItems() + ", mGames=" + Arrays.deepToString(this.getGames()) + ")";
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

  public GameRecommendations() {
    super();
  }

  private GameRecommendations(Parcel in) {
    readFromParcel(in);
  }

  public void readFromParcel(Parcel in) {
    numberOfAllItems = in.readInt();
    games = in.createTypedArray(Game.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(numberOfAllItems);
    dest.writeTypedArray(games, flags);
  }

  public static final Parcelable.Creator<GameRecommendations> CREATOR = new Parcelable.Creator<GameRecommendations>() {
    public GameRecommendations createFromParcel(Parcel in) {
      return new GameRecommendations(in);
    }

    public GameRecommendations[] newArray(int size) {
      return new GameRecommendations[size];
    }

  };

  public static GameRecommendations fromJson(JSONObject body, boolean full) throws JSONException {
    GameRecommendations gameRecommendations = new GameRecommendations();

    // optInt gives 0 when numberOfAllItems is absent or not numeric, so a missing count does not
    // fail the parse.
    int numberOfAllItems = body.optInt("numberOfAllItems");
    gameRecommendations.setNumberOfAllItems(numberOfAllItems);

    // getJSONArray throws JSONException when items is absent, so the whole parse fails in that
    // case.
    JSONArray gamesArray = body.getJSONArray("items");
    List<Game> games = new ArrayList<Game>(gamesArray.length());
    for (int i = 0; i < gamesArray.length(); i++) {
      Game game = Game.fromJson(gamesArray.getJSONObject(i), full);
      // Game.fromJson returns null for an unknown content type; such games are left out.
      if (game != null) {
        games.add(game);
      }
    }
    // For example, five JSON items of which one yields null give a games array of length four,
    // while numberOfAllItems keeps whatever the body sent.
    gameRecommendations.setGames(games.toArray(new Game[games.size()]));

    return gameRecommendations;
  }
}
