/*
 * Models a dialog that shows terms text, a warning message and a flag for a terms check box,
 * parsed from JSON by fromJson and carried as a Parcelable. fromJson fills the fields through the
 * setters. writeToParcel and readFromParcel move six strings, then the flag, in one fixed order,
 * and CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.quaravex.android.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.JsonUtils;
import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable terms dialog model.
 */
public class TermsDialog extends ParcelableBase {

  private String title;
  private String imageUrl;
  private String description;
  private String help;
  private String terms;
  private String warningMessage;
  /**
   * Defaults to false, both for a new instance and when the JSON body lacks the termsCheckBox key.
   */
  private boolean termsCheckBox;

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

  public String getTerms() {
    return terms;
  }

  public void setTerms(String terms) {
    this.terms = terms;
  }

  public String getWarningMessage() {
    return warningMessage;
  }

  public void setWarningMessage(String warningMessage) {
    this.warningMessage = warningMessage;
  }

  public boolean isTermsCheckBox() {
    return termsCheckBox;
  }

  public void setTermsCheckBox(boolean termsCheckBox) {
    this.termsCheckBox = termsCheckBox;
  }

  public static final Parcelable.Creator<TermsDialog> CREATOR = new Parcelable.Creator<TermsDialog>() {
    public TermsDialog createFromParcel(Parcel in) {
      return new TermsDialog(in);
    }

    public TermsDialog[] newArray(int size) {
      return new TermsDialog[size];
    }

  };

  public TermsDialog() {
    super();
  }

  private TermsDialog(Parcel in) {
    readFromParcel(in);
  }

  /**
   * The order must mirror writeToParcel: the six strings first, then the int flag last.
   */
  @Override
  public void readFromParcel(Parcel in) {
    title = in.readString();
    imageUrl = in.readString();
    description = in.readString();
    help = in.readString();
    terms = in.readString();
    warningMessage = in.readString();
    // The flag travels as an int. Only 1 reads back as true, so 0 or any other value gives false.
    termsCheckBox = in.readInt() == 1;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(imageUrl);
    dest.writeString(description);
    dest.writeString(help);
    dest.writeString(terms);
    dest.writeString(warningMessage);
    dest.writeInt(termsCheckBox == true ? 1 : 0);
  }

  /**
   * Construct terms dialog from JSON body.
   * 
   * @param body JSON body
   * @return terms dialog
   * @throws JSONException JSON parsing error
   */
  public static TermsDialog fromJson(JSONObject body) throws JSONException {
    TermsDialog termsDialog = new TermsDialog();
    // title and imageUrl use getString and throw JSONException when absent. The four other strings
    // go through JsonUtils.optNullableString.
    termsDialog.setTitle(body.getString("title"));
    termsDialog.setImageUrl(body.getString("imageUrl"));
    termsDialog.setDescription(JsonUtils.optNullableString(body, "description"));
    termsDialog.setHelp(JsonUtils.optNullableString(body, "help"));
    termsDialog.setTerms(JsonUtils.optNullableString(body, "terms"));
    termsDialog.setWarningMessage(JsonUtils.optNullableString(body, "warningMessage"));
    // optBoolean returns false for a missing key and also for a value it cannot read as a boolean,
    // such as a number, so this flag never makes parsing fail.
    termsDialog.setTermsCheckBox(body.optBoolean("termsCheckBox"));
    return termsDialog;
  }

}
