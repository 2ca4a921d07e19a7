/*
 * Holds the texts of a dialog with a confirm and a cancel button, built from a JSON object by
 * fromJson and carried between Android components as a Parcelable. fromJson fills the six string
 * fields through the setters. writeToParcel and readFromParcel copy the same six fields in one
 * fixed order. CREATOR rebuilds an instance through the private Parcel constructor, which
 * delegates to readFromParcel.
 */
package com.quaravex.android.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable confirm dialog model.
 */
public class ConfirmDialog extends ParcelableBase {

  private String title;
  private String imageUrl;
  private String description;
  private String help;
  private String confirmButton;
  private String cancelButton;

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

  public String getConfirmButton() {
    return confirmButton;
  }

  public void setConfirmButton(String confirmButton) {
    this.confirmButton = confirmButton;
  }

  public String getCancelButton() {
    return cancelButton;
  }

  public void setCancelButton(String cancelButton) {
    this.cancelButton = cancelButton;
  }

  /**
   * Android looks up this public static field by name when unparcelling the class, so it must keep
   * this exact name and modifiers.
   */
  public static final Parcelable.Creator<ConfirmDialog> CREATOR = new Parcelable.Creator<ConfirmDialog>() {
    public ConfirmDialog createFromParcel(Parcel in) {
      return new ConfirmDialog(in);
    }

    public ConfirmDialog[] newArray(int size) {
      return new ConfirmDialog[size];
    }

  };

  public ConfirmDialog() {
    super();
  }

  private ConfirmDialog(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Reads must follow the exact order of writeToParcel. Every field is a string, so swapping two
   * lines would raise no error but would silently put, say, the help text into description.
   */
  @Override
  public void readFromParcel(Parcel in) {
    title = in.readString();
    imageUrl = in.readString();
    description = in.readString();
    help = in.readString();
    confirmButton = in.readString();
    cancelButton = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(imageUrl);
    dest.writeString(description);
    dest.writeString(help);
    dest.writeString(confirmButton);
    dest.writeString(cancelButton);
  }

  /**
   * Construct confirm dialog from JSON body.
   * 
   * @param body JSON body
   * @return confirm dialog
   * @throws JSONException JSON parsing error
   */
  public static ConfirmDialog fromJson(JSONObject body) throws JSONException {
    // title, confirmButton and cancelButton use JSONObject.getString, which throws JSONException
    // when the key is absent, so a body lacking any of them yields no dialog at all. imageUrl,
    // description and help are read through JsonUtils.optNullableString instead.
    ConfirmDialog infoDialog = new ConfirmDialog();
    infoDialog.setTitle(body.getString("title"));
    infoDialog.setImageUrl(JsonUtils.optNullableString(body, "imageUrl"));
    infoDialog.setDescription(JsonUtils.optNullableString(body, "description"));
    infoDialog.setHelp(JsonUtils.optNullableString(body, "help"));
    infoDialog.setConfirmButton(body.getString("confirmButton"));
    infoDialog.setCancelButton(body.getString("cancelButton"));
    return infoDialog;
  }

}
