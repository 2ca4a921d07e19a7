/*
 * Groups the home-screen sections, each one a CmsCollection, parsed from one JSON object and moved
 * between Android components as a Parcelable. fromJson looks up ten fixed keys and hands every
 * object it finds to CmsCollection.fromJson with the same restriction flag, leaving the field of
 * an absent key null. writeToParcel and readFromParcel handle the ten sections in one fixed order,
 * and both lists must be changed together.
 */
package com.quaravex.android.cms.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collections shown on the home screen.
 */
public class CmsHome extends ParcelableBase {

//region Properties

    private CmsCollection genres;
    private CmsCollection highlights;
    private CmsCollection topDownloads;
    private CmsCollection newArticles;
    private CmsCollection recommendedArticles;
    private CmsCollection gamesClub;
    private CmsCollection freeArticles;
    private CmsCollection editorialSelection;
    private CmsCollection teaserPopups;
    private CmsCollection banners;

    /**
     * Each getter returns null when its key was missing from the parsed JSON or its section was
     * written to the parcel as null.
     */
    public CmsCollection getGenres() {
        return genres;
    }
    public void setGenres(CmsCollection _genres) {
        genres = _genres;
    }

    public CmsCollection getHighlights() {
        return highlights;
    }
    public void setHighlights(CmsCollection _highlights) {
        highlights = _highlights;
    }

    public CmsCollection getTopDownloads() {
        return topDownloads;
    }
    public void setTopDownloads(CmsCollection topDownloads) {
        this.topDownloads = topDownloads;
    }

    public CmsCollection getNewArticles() {
        return newArticles;
    }
    public void setNewArticles(CmsCollection newArticles) {
        this.newArticles = newArticles;
    }

    public CmsCollection getRecommendedArticles() {
        return recommendedArticles;
    }
    public void setRecommendedArticles(CmsCollection recommendedArticles) {
        this.recommendedArticles = recommendedArticles;
    }

    public CmsCollection getGamesClub() {
        return gamesClub;
    }
    public void setGamesClub(CmsCollection gamesClub) {
        this.gamesClub = gamesClub;
    }

    public CmsCollection getFreeArticles() {
        return freeArticles;
    }
    public void setFreeArticles(CmsCollection freeArticles) {
        this.freeArticles = freeArticles;
    }

    public CmsCollection getEditorialSelection() {
        return editorialSelection;
    }
    public void setEditorialSelection(CmsCollection editorialSelection) {
        this.editorialSelection = editorialSelection;
    }

    public CmsCollection getTeaserPopups() {
        return teaserPopups;
    }

    public void setTeaserPopups(CmsCollection teaserPopups) {
        this.teaserPopups = teaserPopups;
    }

    public CmsCollection getBanners() {
        return banners;
    }

    public void setBanners(CmsCollection banners) {
        this.banners = banners;
    }

//endregion Properties

//region Other methods

    public CmsHome() {}

    /**
     * Any exception from a section propagates and discards the whole home object rather than only
     * that section, for example a JSONException for a missing required key or the
     * UnsupportedOperationException for a CATEGORY item.
     */
    public static CmsHome fromJson(JSONObject json, boolean _restrictToMapiSpecifications) throws JSONException {
        CmsHome home = new CmsHome();
        // optJSONObject returns null both for a missing key and for a value that is not an object,
        // so either case just leaves genres unset.
        JSONObject section = json.optJSONObject("genres");
        if (section != null) {
            home.setGenres(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("highlights");
        if (section != null) {
            home.setHighlights(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("topDownloads");
        if (section != null) {
            home.setTopDownloads(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("newArticles");
        if (section != null) {
            home.setNewArticles(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("recommendedArticles");
        if (section != null) {
            home.setRecommendedArticles(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("gamesClub");
        if (section != null) {
            home.setGamesClub(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("freeArticles");
        if (section != null) {
            home.setFreeArticles(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        section = json.optJSONObject("editorialSelection");
        if (section != null) {
            home.setEditorialSelection(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        // The "teaserPopups" section is parsed like the others, as a CmsCollection, so its entries
        // go through the same item-type dispatch.
        section = json.optJSONObject("teaserPopups");
        if (section != null) {
            home.setTeaserPopups(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        // Adding a section needs a field, a key lookup here, and matching lines at the same
        // position in both parcel methods.
        section = json.optJSONObject("banners");
        if (section != null) {
            home.setBanners(CmsCollection.fromJson(section, _restrictToMapiSpecifications));
        }
        // A JSON object with none of the ten keys yields a home whose getters all return null, not
        // an error.
        return home;
    }

    /**
     * Android finds this field by the name CREATOR; createFromParcel delegates to the private
     * constructor below.
     */
    public final static Parcelable.Creator<CmsHome> CREATOR = new Parcelable.Creator<CmsHome>() {
        @Override
        public CmsHome[] newArray(int _size) {
            return new CmsHome[_size];
        }

        @Override
        public CmsHome createFromParcel(Parcel _source) {
            return new CmsHome(_source);
        }
    };

    /**
     * Only CREATOR uses this constructor; it fills the fields by calling readFromParcel on the
     * fresh instance.
     */
    private CmsHome(Parcel _source) {
        readFromParcel(_source);
    }

    /**
     * Reads the sections in exactly the order writeToParcel wrote them; a swap would hand one
     * section's data to another field without any error, since all ten have the same type.
     */
    public void readFromParcel(Parcel _source) {
        // CmsCollection's class loader lets readParcelable resolve the class name written by
        // writeParcelable.
        genres = _source.readParcelable(CmsCollection.class.getClassLoader());
        highlights = _source.readParcelable(CmsCollection.class.getClassLoader());
        topDownloads = _source.readParcelable(CmsCollection.class.getClassLoader());
        newArticles = _source.readParcelable(CmsCollection.class.getClassLoader());
        recommendedArticles = _source.readParcelable(CmsCollection.class.getClassLoader());
        gamesClub = _source.readParcelable(CmsCollection.class.getClassLoader());
        freeArticles = _source.readParcelable(CmsCollection.class.getClassLoader());
        editorialSelection = _source.readParcelable(CmsCollection.class.getClassLoader());
        teaserPopups = _source.readParcelable(CmsCollection.class.getClassLoader());
        banners = _source.readParcelable(CmsCollection.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags) {
        // writeParcelable records the class name before each section, or a null marker for an
        // empty field, which is why readFromParcel can restore null sections.
        _dest.writeParcelable(genres, _flags);
        _dest.writeParcelable(highlights, _flags);
        _dest.writeParcelable(topDownloads, _flags);
        _dest.writeParcelable(newArticles, _flags);
        _dest.writeParcelable(recommendedArticles, _flags);
        _dest.writeParcelable(gamesClub, _flags);
        _dest.writeParcelable(freeArticles, _flags);
        _dest.writeParcelable(editorialSelection, _flags);
        _dest.writeParcelable(teaserPopups, _flags);
        _dest.writeParcelable(banners, _flags);
    }

//endregion Other methods

}
