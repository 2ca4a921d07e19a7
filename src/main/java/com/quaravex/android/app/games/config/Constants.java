/*
 * Holds app-wide configuration: a fixed client type of APP, and a nested holder of mutable static
 * settings that have no initializers, so each starts at null, zero or false until something
 * assigns it.
 */
package com.quaravex.android.app.games.config;

import com.quaravex.android.api.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface Constants {

    static final ApiClient.ClientType appType = ApiClient.ClientType.APP;


    public static class Settings2 {
        public static Locale locale;
        public static String userAgent;
        public static int maxRetries;
        public static char separator;
        public static SimpleDateFormat dateFormat;
        public static int pageSize;
        public static boolean debugMode;
        public static boolean offlineMode;
    }


}
