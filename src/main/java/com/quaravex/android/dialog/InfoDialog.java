/*
 * Holds the title, image URL, description and help text of an informational dialog, parsed from a
 * JSON object by fromJson and passed between Android components as a Parcelable. writeToParcel and
 * readFromParcel move the four strings in the same order, and CREATOR rebuilds instances through
 * the private Parcel constructor.
 */
package com.quaravex.android.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable info dialog model.
 */
public class InfoDialog extends ParcelableBase {

  private String title;
  private String imageUrl;
  private String description;
  private String help;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getHelp() {
    return help;
  }

  public void setHelp(String help) {
    this.help = help;
  }

  public static final Parcelable.Creator<InfoDialog> CREATOR = new Parcelable.Creator<InfoDialog>() {
    public InfoDialog createFromParcel(Parcel in) {
      return new InfoDialog(in);
    }

    public InfoDialog[] newArray(int size) {
      return new InfoDialog[size];
    }

  };

  public InfoDialog() {
    super();
  }

  private InfoDialog(Parcel in) {
    readFromParcel(in);
  }

  /**
   * The read order must match writeToParcel line for line. A Parcel stores values by position, so
   * a mismatch silently shifts texts between fields.
   */
  @Override
  public void readFromParcel(Parcel in) {
    title = in.readString();
    imageUrl = in.readString();
    description = in.readString();
    help = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(imageUrl);
    dest.writeString(description);
    dest.writeString(help);
  }

  /**
   * Construct info dialog from JSON body.
   * 
   * @param body JSON body
   * @return info dialog
   * @throws JSONException JSON parsing error
   */
  public static InfoDialog fromJson(JSONObject body) throws JSONException {
    // Unlike ConfirmDialog, this reads imageUrl with getString, so title and imageUrl are both
    // required here. If either key is missing, JSONException is raised and no dialog is returned.
    // description and help go through JsonUtils.optNullableString.
    InfoDialog infoDialog = new InfoDialog();
    infoDialog.setTitle(body.getString("title"));
    infoDialog.setImageUrl(body.getString("imageUrl"));
    infoDialog.setDescription(JsonUtils.optNullableString(body, "description"));
    infoDialog.setHelp(JsonUtils.optNullableString(body, "help"));
    return infoDialog;
  }

}
