/*
 * Builds the JSON form of an app identity: toJson puts the id and version code into one object,
 * and toJsonArray turns an array of these, in order, into a JSON array.
 */
package com.quaravex.android.wallet.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private String appId;
    private int versionCode;


    /*
     * Setter
     */

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }


    /*
     * JSON
     */

    public JSONObject toJson() throws JSONException {

        JSONObject root = new JSONObject();

        // A null appId leaves the key out, because org.json's put with a null value removes it.
        root.put("appId", appId);
        root.put("versionCode", versionCode);

        return root;
    }


    public static JSONArray toJsonArray(AppInfo[] appInfos) throws JSONException {

        JSONArray root = new JSONArray();

        for (AppInfo appInfo : appInfos) {
            root.put(appInfo.toJson());
        }

        return root;
    }

}
