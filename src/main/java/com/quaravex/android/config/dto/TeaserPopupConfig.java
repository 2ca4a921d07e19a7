package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO representing the configuration of the teaser popup.
 */
public class TeaserPopupConfig extends ParcelableBase {

    /**
     * The number of seconds for showing the popup.
     */
    private int secondsToShow;

    /**
     * The number of hours before showing the popup a second time.
     */
    private int secondTimeHoursToShow;

    /**
     * How many times to show the popup in total.
     */
    private int numberOfTimesToShow;


    /**
     * Returns the number of seconds for showing the popup.
     *
     * @return the number of seconds for showing the popup
     */
    public int getSecondsToShow() {
        return secondsToShow;
    }

    /**
     * Sets the number of seconds for showing the popup. Default: <tt>0</tt>.
     *
     * @param secondsToShow the number of seconds for showing the popup
     */
    public void setSecondsToShow(int secondsToShow) {
        this.secondsToShow = secondsToShow;
    }

    /**
     * Returns the number of hours before showing the popup a second time.
     *
     * @return the number of hours before showing the popup a second time
     */
    public int getSecondTimeHoursToShow() {
        return secondTimeHoursToShow;
    }

    /**
     * Sets the number of hours before showing the popup a second time.
     * Default: <tt>0</tt>.
     *
     * @param secondTimeHoursToShow the number of hours before showing the popup a second time
     */
    public void setSecondTimeHoursToShow(int secondTimeHoursToShow) {
        this.secondTimeHoursToShow = secondTimeHoursToShow;
    }

    /**
     * Returns the number of times to show the popup in total.
     *
     * @return the number of times to show the popup in total.
     */
    public int getNumberOfTimesToShow() {
        return numberOfTimesToShow;
    }

    /**
     * Sets the number of times to show the popup in total. Default: <tt>0</tt>.
     *
     * @param numberOfTimesToShow the number of times to show the popup in total
     */
    public void setNumberOfTimesToShow(int numberOfTimesToShow) {
        this.numberOfTimesToShow = numberOfTimesToShow;
    }

    /**
     * All three counts start at 0.
     */
    public TeaserPopupConfig() {
    }

    private TeaserPopupConfig(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<TeaserPopupConfig> CREATOR =
            new Parcelable.Creator<TeaserPopupConfig>() {
                @Override
                public TeaserPopupConfig createFromParcel(Parcel in) {
                    return new TeaserPopupConfig(in);
                }

                @Override
                public TeaserPopupConfig[] newArray(int size) {
                    return new TeaserPopupConfig[size];
                }
            };

    /**
     * Three ints are read in the order writeToParcel writes them. Swapping two reads would
     * silently exchange the seconds, hours and count values.
     */
    public void readFromParcel(Parcel src) {
        secondsToShow = src.readInt();
        secondTimeHoursToShow = src.readInt();
        numberOfTimesToShow = src.readInt();
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // The order must stay secondsToShow, secondTimeHoursToShow, numberOfTimesToShow to match
        // readFromParcel.
        dst.writeInt(secondsToShow);
        dst.writeInt(secondTimeHoursToShow);
        dst.writeInt(numberOfTimesToShow);
    }

    /**
     * Returns this object as JSON.
     *
     * @return this object as JSON
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // These keys equal the field names and the keys fromJson reads, so the output parses back
        // unchanged.
        jsonObject.put("secondsToShow", secondsToShow);
        jsonObject.put("secondTimeHoursToShow", secondTimeHoursToShow);
        jsonObject.put("numberOfTimesToShow", numberOfTimesToShow);

        return jsonObject;
    }

    /**
     * Returns the object defined in the given JSON.
     * @param jsonObject JSONObject containing the TeaserPopupConfig configuration
     * @return the object defined in the given JSON
     * @throws JSONException
     */
    public static TeaserPopupConfig fromJson(JSONObject jsonObject) throws JSONException {
        TeaserPopupConfig obj = new TeaserPopupConfig();

        // All three keys are required, and getInt throws JSONException when one is missing or not
        // numeric. Fractional numbers are truncated, and no range check rejects values of 0 or
        // below.
        obj.setSecondsToShow(jsonObject.getInt("secondsToShow"));
        // This value is in hours, unlike the seconds value above.
        obj.setSecondTimeHoursToShow(jsonObject.getInt("secondTimeHoursToShow"));
        obj.setNumberOfTimesToShow(jsonObject.getInt("numberOfTimesToShow"));

        return obj;
    }

}
