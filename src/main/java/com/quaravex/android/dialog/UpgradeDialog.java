/*
 * Models an upgrade dialog with its texts, three button labels and an HTML string for a popup,
 * parsed from JSON by fromJson and passed between Android components as a Parcelable.
 * writeToParcel and readFromParcel move all eight strings in the same fixed order. CREATOR
 * rebuilds instances through the private Parcel constructor. A new field must therefore be added
 * to both methods at the same position.
 */
package com.quaravex.android.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable upgrade dialog model.
 */
public class UpgradeDialog extends ParcelableBase {

  private String title;
  private String imageUrl;
  private String description;
  private String help;
  private String upgradeButton;
  private String unsubscribeButton;
  private String cancelButton;
  /**
   * Filled by optString, so it holds an empty string rather than null when the JSON has no such
   * key.
   */
  private String popupHtmlStructure;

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

  public String getUpgradeButton() {
    return upgradeButton;
  }

  public void setUpgradeButton(String upgradeButton) {
    this.upgradeButton = upgradeButton;
  }

  public void setUnsubscribeButton(String unsubscribeButton) {
    this.unsubscribeButton = unsubscribeButton;
  }

  public String getCancelButton() {
    return cancelButton;
  }

  public void setCancelButton(String cancelButton) {
    this.cancelButton = cancelButton;
  }

  public String getPopupHtmlStructure() {
    return popupHtmlStructure;
  }

  public void setPopupHtmlStructure(String popupHtmlStructure) {
    this.popupHtmlStructure = popupHtmlStructure;
  }

  public static final Parcelable.Creator<UpgradeDialog> CREATOR = new Parcelable.Creator<UpgradeDialog>() {
    public UpgradeDialog createFromParcel(Parcel in) {
      return new UpgradeDialog(in);
    }

    public UpgradeDialog[] newArray(int size) {
      return new UpgradeDialog[size];
    }

  };

  public UpgradeDialog() {
    super();
  }

  private UpgradeDialog(Parcel in) {
    readFromParcel(in);
  }

  /**
   * These eight reads follow the order of writeToParcel. Every field is a string, so a slip in the
   * order would not fail; it would show, for example, the cancel label on the upgrade button.
   */
  @Override
  public void readFromParcel(Parcel in) {
    title = in.readString();
    imageUrl = in.readString();
    description = in.readString();
    help = in.readString();
    upgradeButton = in.readString();
    unsubscribeButton = in.readString();
    cancelButton = in.readString();
    popupHtmlStructure = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(imageUrl);
    dest.writeString(description);
    dest.writeString(help);
    dest.writeString(upgradeButton);
    dest.writeString(unsubscribeButton);
    dest.writeString(cancelButton);
    dest.writeString(popupHtmlStructure);
  }

  /**
   * Construct upgrade dialog from JSON body.
   * 
   * @param body JSON body
   * @return upgrade dialog
   * @throws JSONException JSON parsing error
   */
  public static UpgradeDialog fromJson(JSONObject body) throws JSONException {
    UpgradeDialog upgradeDialog = new UpgradeDialog();
    // title, upgradeButton and cancelButton are required and raise JSONException when missing.
    // imageUrl, description, help and unsubscribeButton are read through
    // JsonUtils.optNullableString.
    upgradeDialog.setTitle(body.getString("title"));
    upgradeDialog.setImageUrl(JsonUtils.optNullableString(body, "imageUrl"));
    upgradeDialog.setDescription(JsonUtils.optNullableString(body, "description"));
    upgradeDialog.setHelp(JsonUtils.optNullableString(body, "help"));
    upgradeDialog.setUpgradeButton(body.getString("upgradeButton"));
    upgradeDialog.setUnsubscribeButton(JsonUtils.optNullableString(body, "unsubscribeButton"));
    upgradeDialog.setCancelButton(body.getString("cancelButton"));
    // optString returns "" for an absent key. For a non-string value it returns that value's text,
    // so {"popupHtmlStructure": 5} gives "5".
    upgradeDialog.setPopupHtmlStructure(body.optString("popupHtmlStructure"));
    return upgradeDialog;
  }

}
