/*
 * Reports the device's connectivity state and telephony details through ConnectivityManager and
 * TelephonyManager. The checkConnectivity overloads are the only code here with side effects: when
 * neither network is connected, they open NetworkErrorActivity and finish the calling Activity.
 * The other methods are read-only queries. The generation and type lookups map the same raw
 * telephony network code to NetworkGeneration and NetworkType values.
 */
package com.quaravex.android.app.games.utils.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.quaravex.android.device.network.NetworkGeneration;
import com.quaravex.android.device.network.NetworkType;
import com.quaravex.android.app.games.activities.NetworkErrorActivity;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

public final class NetworkUtils {
    @SuppressLint({"InlinedApi"})
    public static boolean checkConnectivity(Activity activity) {
        return checkConnectivity(activity, null);
    }

    @SuppressLint({"InlinedApi"})
    public static boolean checkConnectivity(Activity activity, Fragment fragment) {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService("connectivity");
            // Type 0 is the value isMobileConnected passes, and 1, below, is the one
            // isWifiConnected passes. Wi-Fi is checked only if the first type is not connected.
            NetworkInfo mobileInfo = cm.getNetworkInfo(0);
            if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
            if (!connected) {
                NetworkInfo wifiInfo = cm.getNetworkInfo(1);
                if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
            }
            if (!connected) {
                if (fragment == null) {
                    Logger.warnRes(R.string.connectivityUtil_noConnectivityOnActivityLaunchingNetworkErrorScreen, activity.getClass().getSimpleName());
                } else {
                    Logger.warnRes(R.string.connectivityUtil_noConnectivityOnFragmentLaunchingNetworkErrorScreen, activity.getClass().getSimpleName(), fragment.getClass().getSimpleName());
                }
            }
        } catch (Exception e) {
            if (fragment == null) {
                Logger.errorRes(e, R.string.connectivityUtil_failedToCheckConnectivityFromActivity, activity.getClass().getSimpleName());
            } else {
                Logger.errorRes(e, R.string.connectivityUtil_failedToCheckConnectivityFromFragment, activity.getClass().getSimpleName(), fragment.getClass().getSimpleName());
            }
        }
        if (!connected) {
            // The error screen is started before the activity finishes, so the user sees the error
            // screen instead of going back. Callers must not go on using the activity when this
            // returns false.
            activity.startActivity(NetworkErrorActivity.buildErrorIntent(activity, "No_Connection"));
            activity.finish();
        }
        return connected;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnectedToNetworkType(context, 1);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnectedToNetworkType(context, 0);
    }

    public static NetworkGeneration getNetworkGeneration(Context context) {
        // Unlisted codes, including 0 and any newer than 15, give UNKNOWN. For example, code 8
        // gives THREE_G here and HSDPA in getNetworkType, and 13 gives FOUR_G and LTE.
        switch (((TelephonyManager) context.getSystemService("phone")).getNetworkType()) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return NetworkGeneration.TWO_G;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return NetworkGeneration.THREE_G;
            case 13:
                return NetworkGeneration.FOUR_G;
            default:
                return NetworkGeneration.UNKNOWN;
        }
    }

    public static NetworkType getNetworkType(Context context) {
        switch (((TelephonyManager) context.getSystemService("phone")).getNetworkType()) {
            case 1:
                return NetworkType.GPRS;
            case 2:
                return NetworkType.EDGE;
            case 3:
                return NetworkType.UMTS;
            case 4:
                return NetworkType.CDMA;
            case 5:
                return NetworkType.EVDO_0;
            case 6:
                return NetworkType.EVDO_A;
            case 7:
                return NetworkType.ONExRTT;
            case 8:
                return NetworkType.HSDPA;
            case 9:
                return NetworkType.HSUPA;
            case 10:
                return NetworkType.HSPA;
            case 11:
                return NetworkType.IDEN;
            case 12:
                return NetworkType.EVDO_B;
            case 13:
                return NetworkType.LTE;
            case 14:
                return NetworkType.EHRPD;
            case 15:
                return NetworkType.HSPAP;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    private static boolean isConnectedToNetworkType(Context context, int i) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        // This checks only the active network. If Wi-Fi is active, the mobile check returns false
        // even when mobile data is up.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == i;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getSubscriberId(Context context) {
        // Below API 23 permissions are granted at install time, so the check is skipped. From 23
        // on, null is returned unless READ_PHONE_STATE is granted (0 is PERMISSION_GRANTED).
        if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            return ((TelephonyManager) context.getSystemService("phone")).getSubscriberId();
        }
        return null;
    }
}
