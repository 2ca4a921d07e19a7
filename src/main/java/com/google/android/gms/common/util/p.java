/*
 * Returns a directory for files excluded from backup: the platform call on Lollipop and later,
 * otherwise dataDir/no_backup created by hand, or null when that directory cannot be made.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;

public class p {
  @TargetApi(21)
  public static File a(Context paramContext) {
    // Uses the platform directory when PlatformVersion.isAtLeastLollipop() holds; otherwise builds dataDir/no_backup by hand.
    if (PlatformVersion.isAtLeastLollipop())
      return paramContext.getNoBackupFilesDir(); 
    ApplicationInfo applicationInfo = paramContext.getApplicationInfo();
    return a(new File(applicationInfo.dataDir, "no_backup"));
  }
  
  private static synchronized File a(File paramFile) {
    // exists is checked again after a failed mkdirs because another caller may have created the
    // directory in between; only when all three checks fail is a warning logged and null returned.
    if (!paramFile.exists() && !paramFile.mkdirs() && !paramFile.exists()) {
      String str = String.valueOf(paramFile.getPath());
      Log.w("SupportV4Utils", (str.length() != 0) ? "Unable to create no-backup dir ".concat(str) : new String("Unable to create no-backup dir "));
      return null;
    } 
    return paramFile;
  }
}
