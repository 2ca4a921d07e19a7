/*
 * Returns the string at key, or null when the key is missing or holds JSON null, instead of the
 * text "null".
 */
package com.quaravex.android.api;

import org.json.JSONObject;

public class JsonUtils
{
    public static String optNullableString(final JSONObject json, final String key)
    {
        if(!json.isNull(key))
        {
            return json.optString(key, null);
        }
        else
        {
            return null;
        }
    }
}
