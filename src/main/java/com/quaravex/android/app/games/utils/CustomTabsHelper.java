package com.quaravex.android.app.games.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.quaravex.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a connection to the browser's Custom Tabs service while an activity is resumed and opens
 * URLs in a Custom Tab, or through a fallback when no browser supports Custom Tabs.
 */
public class CustomTabsHelper {

    /** Told when the Custom Tabs service connects or disconnects. */
    public interface ConnectionCallback {

        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /** Outcome of openCustomTab; the cookie is the one given to openCustomTab. */
    public interface CustomTabCallback {

        void onOpenedInCustomTab(Object cookie);

        void onOpenedInBrowser(Object cookie);

        void onOpenFailed(Object cookie);
    }

    /** Opens the URL when no Custom Tab can; returns whether it was opened. */
    public interface CustomTabFallback {

        boolean openUri(Activity activity, Uri uri);
    }

    /** Opens the URL in any app that views it (the browser). */
    public static class BrowserFallback implements CustomTabFallback {

        @Override
        public boolean openUri(Activity activity, Uri uri) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException e) {
                Logger.error(e, "No activity found to view URL '%1$s'.", uri);
                return false;
            }
        }
    }

    private CustomTabsSession session;
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;
    private ConnectionCallback connectionCallback;

    public void bindCustomTabsService(Activity activity) {
        if (client != null) {
            return;
        }
        String packageName = getPackageNameToUse(activity);
        if (packageName == null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient customTabsClient) {
                client = customTabsClient;
                client.warmup(0L);
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
                session = null;
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsDisconnected();
                }
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, connection)) {
            connection = null;
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        activity.unbindService(connection);
        client = null;
        session = null;
        connection = null;
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    /** A session of the connected service, or null while none is connected. */
    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }
        return session;
    }

    /**
     * Opens the URL in a Custom Tab of a browser that supports them. Without one, the fallback opens
     * it when useFallback is set; otherwise, or when that fails too, the callback hears of the
     * failure.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, String url,
                                     boolean useFallback, CustomTabFallback fallback,
                                     CustomTabCallback callback, Object cookie) {
        Uri uri = Uri.parse(url);
        String packageName = getPackageNameToUse(activity);
        if (packageName != null) {
            try {
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(activity, uri);
                callback.onOpenedInCustomTab(cookie);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.warn(e, "Custom Tab of %1$s could not be opened.", packageName);
            }
        }
        if (useFallback && fallback != null && fallback.openUri(activity, uri)) {
            callback.onOpenedInBrowser(cookie);
        } else {
            callback.onOpenFailed(cookie);
        }
    }

    /** The package of a browser that offers the Custom Tabs service, or null. */
    private static String getPackageNameToUse(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(viewIntent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(activity, packages);
    }
}
