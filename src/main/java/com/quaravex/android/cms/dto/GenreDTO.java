/*
 * Describes a genre entry in a CMS collection, adding a genre id, an optional banner, a
 * description and an optional page of games to the base item fields. fromJson fills the base
 * fields through CmsItemDTO.fillFromJson, and the parcel methods likewise run the base class
 * before the genre fields.
 */
package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.store.catalog.BannerImage;
import com.quaravex.android.store.catalog.ItemPage;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreDTO extends CmsItemDTO {

//region Fields

    private String genreId;
    private BannerImage banner;
    private String description;
    private ItemPage gameList;

//endregion Fields

//region Properties

    public String getGenreId() {
        return genreId;
    }
    public void setGenreId(String _genreId) {
        genreId = _genreId;
    }

    public BannerImage getBanner() {
        return banner;
    }
    public void setBanner(BannerImage _banner) {
        banner = _banner;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String _description) {
        description = _description;
    }

    public ItemPage getGameList() {
        return gameList;
    }
    public void setGameList(ItemPage _gameList) {
        gameList = _gameList;
    }

//endregion Properties

//region Other methods

    public GenreDTO() {
    }

    public static GenreDTO fromJson(JSONObject json, boolean _restrictToMapiSpecifications) throws JSONException {
        GenreDTO genreDto = new GenreDTO();
        // Requires "collectionItemType"; a missing "genreId" becomes an empty string through
        // optString.
        CmsItemDTO.fillFromJson(json, genreDto);
        genreDto.setGenreId(json.optString("genreId"));
        JSONObject section = json.optJSONObject("banner");
        if (section != null) {
            genreDto.setBanner(BannerImage.fromJson2(section));
        }
        genreDto.setDescription(JsonUtils.optNullableString(json, "description"));
        // The game list lives under the key "gameDTOList" and is parsed with the same restriction
        // flag passed down from the collection.
        section = json.optJSONObject("gameDTOList");
        if (section != null) {
            genreDto.setGameList(ItemPage.fromJson(section, _restrictToMapiSpecifications));
        }
        return genreDto;
    }

    /**
     * Like the other item subclasses, this CREATOR expects CmsItemDTO.CREATOR to have consumed the
     * first item-type copy.
     */
    public final static Parcelable.Creator<GenreDTO> CREATOR = new Parcelable.Creator<GenreDTO>() {
        @Override
        public GenreDTO[] newArray(int _size) {
            return new GenreDTO[_size];
        }

        @Override
        public GenreDTO createFromParcel(Parcel _source) {
            return new GenreDTO(_source);
        }
    };

    /**
     * Used only by CREATOR; it reads via readFromParcel so the override chain applies.
     */
    private GenreDTO(Parcel _source) {
        readFromParcel(_source);
    }

    @Override
    public void readFromParcel(Parcel _source) {
        // The base fields come first, starting at the second type copy, matching the order
        // writeToParcel writes them.
        super.readFromParcel(_source);
        genreId = _source.readString();
        banner = _source.readParcelable(BannerImage.class.getClassLoader());
        description = _source.readString();
        gameList = _source.readParcelable(ItemPage.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        // Field order must mirror readFromParcel: base part, genre id, banner, description, game
        // list.
        super.writeToParcel(_dest, _flags);
        _dest.writeString(genreId);
        _dest.writeParcelable(banner, _flags);
        _dest.writeString(description);
        _dest.writeParcelable(gameList, _flags);
    }

//endregion Other methods

}
