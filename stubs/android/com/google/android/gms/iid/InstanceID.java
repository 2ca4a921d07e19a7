package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for GCM's InstanceID (com.google.android.gms:play-services-iid is not served here).
 * There is no GCM server to register with: getToken hands out a random token made on this device,
 * kept per sender and scope in the app's preferences, so the same token comes back each time.
 */
public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.iid.stand-in",
                Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0) {
            throw new IOException("INVALID_PARAMETERS");
        }

        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);

        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(key, token).apply();
        }

        return token;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }
}
