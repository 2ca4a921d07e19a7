/*
 * Reports whether the named package is in the stopped state by reading its ApplicationInfo flags
 * through the wrapped PackageManager.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.wrappers.Wrappers;

public class b {
  public static boolean a(Context paramContext, String paramString) {
    boolean bool = false;
    "com.google.android.gms".equals(paramString);
    try {
            // Any nonzero result of the FLAG_STOPPED mask means stopped; a package that cannot be
            // found is caught and yields false.
            int i = (Wrappers.packageManager(paramContext).getApplicationInfo(paramString, 0).flags & ApplicationInfo.FLAG_STOPPED);
            if (i != 0) {
                bool = true;
            }
    } catch (PackageManager.NameNotFoundException namenotfoundexception) {
    }
    return bool;
  }
}
