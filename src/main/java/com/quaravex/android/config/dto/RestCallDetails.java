package com.quaravex.android.config.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaravex.android.api.ParcelableBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO holding the details needed to perform REST backend calls.
 */
public class RestCallDetails extends ParcelableBase {

  /**
   * The base url of the backend service.
   */
  private String baseUrl;

  /**
   * The path of the backend service.
   */
  private String path;

  /**
   * The client access token returned from the backend service.
   * @deprecated Use {@link #accessToken}.
   */
  @Deprecated
  private String clientAccessToken;

  /**
   * The access token returned from the backend service.
   */
  private String accessToken;

  /**
   * Returns the base url of the backend service.
   * @return the base url of the backend service
   */
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Sets the base url of the backend service.
   * @param baseUrl the base url of the backend service
   */
  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * Returns the path of the backend service.
   * @return the path of the backend service
   */
  public String getPath() {
    return path;
  }

  /**
   * Sets the path of the backend service.
   * @param path the path of the backend service
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Returns the client access token returned from the backend service.
   * @return the client access token returned from the backend service
   * @deprecated Use {@link #getAccessToken()}.
   */
  @Deprecated
  public String getClientAccessToken() {
    return clientAccessToken;
  }

  /**
   * Sets the client access token returned from the backend service.
   * @param clientAccessToken the client access token returned from the backend service
   * @deprecated Use {@link #setAccessToken(String)}.
   */
  @Deprecated
  public void setClientAccessToken(String clientAccessToken) {
    this.clientAccessToken = clientAccessToken;
  }

  /**
   * Returns the access token returned from the backend service.
   * @return the access token returned from the backend service
   */
  public String getAccessToken() {
    return accessToken;
  }

  /**
   * Sets the access token returned from the backend service.
   * @param accessToken the access token returned from the backend service
   */
  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * Returns the object defined in the given JSON.
   *
   * @param jsonObject JSONObject containing the RestCallDetailsDTO configuration
   * @param isAccessTokenRequired whether {@code accessToken} is required or not
   * @return the object defined in the given JSON
   * @throws JSONException
   */
  public static RestCallDetails fromJson(JSONObject jsonObject, boolean isAccessTokenRequired)
      throws JSONException {
    RestCallDetails obj = new RestCallDetails();

    // The JSON key is "baseURL" with a capitalised URL, which differs from the field name.
    // getString throws when the key is missing, so the base URL is always required.
    obj.setBaseUrl(jsonObject.getString("baseURL"));
    // optString yields an empty string for a missing key. After fromJson, path is never null,
    // though it may be empty.
    obj.setPath(jsonObject.optString("path"));
    // The deprecated client token is read on every parse, whatever the flag says.
    obj.setClientAccessToken(jsonObject.optString("clientAccessToken"));
    // With the flag set, accessToken is read from its own key through getString, so a missing
    // key throws an exception.
    if (isAccessTokenRequired) {
      obj.setAccessToken(jsonObject.getString("accessToken"));
    } else {
      // Without the flag, accessToken mirrors the client token. This line must run after
      // setClientAccessToken, or it would copy null.
      obj.setAccessToken(obj.getClientAccessToken());
    }

    return obj;
  }

  public static final Parcelable.Creator<RestCallDetails> CREATOR =
      new Parcelable.Creator<RestCallDetails>() {
        @Override
        public RestCallDetails createFromParcel(Parcel in) {
          return new RestCallDetails(in);
        }

        @Override
        public RestCallDetails[] newArray(int size) {
          return new RestCallDetails[size];
        }
      };

  public RestCallDetails() {
  }

  private RestCallDetails(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Four strings go out in a fixed order that readFromParcel must repeat. writeString accepts
   * null, so unset fields come back as null.
   */
  @Override
  public void writeToParcel(Parcel dst, int flags) {
    dst.writeString(baseUrl);
    dst.writeString(path);
    dst.writeString(clientAccessToken);
    dst.writeString(accessToken);
  }

  public void readFromParcel(Parcel src) {
    baseUrl = src.readString();
    path = src.readString();
    clientAccessToken = src.readString();
    accessToken = src.readString();
  }

  /**
   * Returns a string describing this object.
   * @return a string describing this object
   */
  @Override
  public String toString() {
    // The label and the m-prefixed names differ from the class and field names. Anything that
    // parses this text depends on them.
    return "RestCallDetailsDTO("
        + "mBaseUrl=" + this.getBaseUrl()
        + ", mPath=" + this.getPath()
        + ", mClientAccessToken=" + this.getClientAccessToken()
        + ", mAccessToken=" + this.getAccessToken()
        + ")";
  }

}
