/*
 * Answers device-class questions (user build, watch, the "cn.google" feature, IoT) from the build
 * type or from PackageManager system features. Each feature check caches its answer in a static
 * Boolean on the first call, so later calls skip the PackageManager and return that first answer
 * even when a different Context is passed.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public final class g {
  private static Boolean b;
  
  private static Boolean c;
  
  private static Boolean a;
  
  public static boolean a() {
    boolean bool = com.google.android.gms.common.GooglePlayServicesUtilLight.sIsTestMode;
    // Only the build type decides the result: true exactly when it equals "user".
    return "user".equals(Build.TYPE);
  }
  
  @TargetApi(20)
  public static boolean a(Context paramContext) {
    Boolean bool = a;
    // A null field means not yet computed; once set, the Context argument is no longer consulted.
    if (bool == null) {
            bool = PlatformVersion.isAtLeastKitKatWatch() && paramContext.getPackageManager().hasSystemFeature("android.hardware.type.watch");
            a = bool;
    }
    return a;
}

  @TargetApi(24)
  public static boolean b(Context paramContext) {
    // When PlatformVersion.isAtLeastN() is false only a(...) matters; otherwise c(...) must also hold.
    return ((!PlatformVersion.isAtLeastN() || c(paramContext)) && a(paramContext));
  }
  
  @TargetApi(21)
  public static boolean c(Context paramContext) {
    Boolean bool = b;
    if (bool == null) {
    // Before Lollipop the feature is not queried at all and false is cached.
    bool = PlatformVersion.isAtLeastLollipop() && paramContext.getPackageManager().hasSystemFeature("cn.google");
    b = bool;
    }
    return b;
  }
  
  public static boolean d(Context paramContext) {
    Boolean bool = c;
    if (bool == null) {
        bool = paramContext.getPackageManager().hasSystemFeature("android.hardware.type.iot");
        c = bool;
    }
    return c;
  }
}
