/*
 * Static helpers that hand work to other apps through intents: opening the store listing for an
 * update, installing or uninstalling an APK, launching apps, opening URLs and composing mail. Most
 * launchers catch ActivityNotFoundException, log it and return false instead of throwing. Install
 * and uninstall use startActivityForResult, so the caller's Activity gets the outcome under the
 * request code it passed. Installed-package lookups go through the private getInstalledPackages,
 * which tries the PackageManager first and the shell "pm list packages" command second. It also
 * reads text assets line by line.
 */
package com.quaravex.android.app.games.utils.install;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.quaravex.android.app.games.activities.AppInstallerTrampolineActivity;
import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.wallet.WalletItem;
import com.quaravex.android.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PackageUtils {
    /**
     * Builds the text by appending "\n" after every line, so the result always ends with a newline
     * when the asset is not empty. For example, lines "a" and "b" give "a\nb\n". Any read failure
     * is rethrown with the asset name attached, while a failure to close is only logged.
     */
    public static String readAsset(Context context, String str) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(str, 3)));
        try {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    stringBuilder.append(readLine);
                    stringBuilder.append("\n");
                } else {
                    String stringBuilder2 = stringBuilder.toString();
                    return stringBuilder2;
                }
            }
        } catch (IOException e) {
            throw new IOException(String.format(Locale.US, "Failed to open asset %1$s. Reason: %2$s.", new Object[]{str, e.getMessage()}), e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e2) {
                Logger.error(e2, e2.getMessage());
            }
        }
    }

    /**
     * Tries the store app's URI first and falls back to the web details page for the same package
     * name. It returns false only when neither URI has an activity to handle it.
     */
    public static boolean launchAppUpdate(Context context) {
        boolean canGetInstalledPackages;
        Uri parse = Uri.parse(String.format("market://details?id=%1$s", new Object[]{context.getPackageName()}));
        try {
            Logger.info("Launching application update with store app for Uri %1$s.", parse);
            context.startActivity(new Intent("android.intent.action.VIEW", parse));
            canGetInstalledPackages = true;
        } catch (ActivityNotFoundException e) {
            Logger.error(e, "Failed to launch application update with store app for Uri %1$s.", parse);
            parse = Uri.parse(String.format("http://play.google.com/store/apps/details?id=%1$s", new Object[]{context.getPackageName()}));
            try {
                Logger.info("Launching application update with web browser for Uri %1$s.", parse);
                context.startActivity(new Intent("android.intent.action.VIEW", parse));
                canGetInstalledPackages = true;
            } catch (ActivityNotFoundException e2) {
                Logger.error(e2, "Failed to application update with web browser for Uri %1$s.", parse);
                return false;
            }
        }
        return canGetInstalledPackages;
    }

    /**
     * The result arrives in the caller's onActivityResult under request code i, because
     * RETURN_RESULT is set.
     */
    public static void installPackage(Activity activity, int i, File file) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        Uri uri;
        if (24 <= Build.VERSION.SDK_INT) {
            uri = FileProvider.getUriForFile(activity, "dz.ooredoo.android.app.store.provider", file);
            intent.addFlags(1);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.putExtra("android.intent.extra.INSTALLER_PACKAGE_NAME", "dz.ooredoo.android.app.store");
        intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        intent.putExtra("android.intent.extra.RETURN_RESULT", true);
        applyLegacyInstallFlags(intent);
        activity.startActivityForResult(intent, i);
    }

    /**
     * Only API level 14 gets ALLOW_REPLACE. For example, 13 fails the first test and 15 fails the
     * second, so both return early.
     */
    private static void applyLegacyInstallFlags(Intent intent) {
        if (Build.VERSION.SDK_INT < 14 || 15 <= Build.VERSION.SDK_INT) {
            return;
        }
        allowReplace(intent);
    }

    @TargetApi(14)
    private static void allowReplace(Intent intent) {
        intent.putExtra("android.intent.extra.ALLOW_REPLACE", true);
    }

    public static void launchApp(Context context, WalletItem app) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as an
        // application context.
        Intent createIntent = AppInstallerTrampolineActivity.createIntent(context, app);
        createIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(createIntent);
    }

    /**
     * Returns null when the installed packages can't be read, so callers can tell "unknown" from
     * "none installed".
     */
    public static Set<String> getInstalledPackageNames(Context context) {
        List installedPackages = getInstalledPackages(context, 0);
        if (installedPackages == null) {
            return null;
        }
        // A Set collapses any duplicate names. An empty package list gives an empty set rather
        // than null.
        Set<String> hashSet = new HashSet(installedPackages.size());
        Iterator it = installedPackages.iterator();
        while (it.hasNext()) {
            hashSet.add(((PackageInfo) it.next()).packageName);
        }
        return hashSet;
    }

    public static boolean isPackageInstalled(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only the exception matters here. The returned PackageInfo is discarded, and a
            // missing package surfaces as NameNotFoundException.
            packageManager.getPackageInfo(str, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean launchApp(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        // This is null when the package is not installed or has no launcher entry, and in that
        // case nothing is started.
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(str);
        if (launchIntentForPackage == null) {
            Logger.info("PackageManager failed to return an intent to launch app %1$s.", str);
            return false;
        }
        context.startActivity(launchIntentForPackage);
        return true;
    }

    public static void uninstallPackage(Activity activity, int i, String str) {
        Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
        // The result comes back through onActivityResult with request code i, as in
        // installPackage.
        intent.setData(Uri.parse("package:" + str));
        intent.putExtra("android.intent.extra.RETURN_RESULT", true);
        activity.startActivityForResult(intent, i);
    }

    public static boolean openUrl(Context context, String str) {
        boolean z = true;
        try {
            // The URL passes through AppUtils.toAbsoluteUrl before parsing. The log line on
            // failure shows the string as the caller gave it.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppUtils.toAbsoluteUrl(str))));
        } catch (ActivityNotFoundException e) {
            Logger.error(e, "No activity found to show URL '%1$s' when trying to launch a browser to view it.", str);
            z = false;
        }
        return z;
    }

    public static boolean sendMail(Context context, String str) {
        boolean z = true;
        // The recipient, body, subject and CC come from the parsed mailto string. The intent's
        // data is set to the scheme alone, so the fields travel as extras.
        MailTo parse = MailTo.parse(str);
        try {
            Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setData(Uri.parse(MailTo.MAILTO_SCHEME));
            intent.putExtra("android.intent.extra.EMAIL", new String[]{parse.getTo()});
            intent.putExtra("android.intent.extra.TEXT", parse.getBody());
            intent.putExtra("android.intent.extra.SUBJECT", parse.getSubject());
            intent.putExtra("android.intent.extra.CC", new String[]{parse.getCc()});
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e, "No activity found to send mail '%1$s' when trying to launch a mail client to view it.", str);
            z = false;
        }
        return z;
    }

    private static List<PackageInfo> getInstalledPackages(Context context, int i) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Any exception from the system call, not only a specific one, sends control to the
            // shell fallback.
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(i);
            return installedPackages;
        } catch (Exception e) {
            // Fall back to querying the shell package manager
            List<PackageInfo> arrayList = new ArrayList<>();
            BufferedReader bufferedReader = null;
            try {
                Process exec = Runtime.getRuntime().exec("pm list packages");
                bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    // Each line looks like "package:<name>"; keep the part after ':'
                    arrayList.add(packageManager.getPackageInfo(readLine.substring(readLine.indexOf(58) + 1), i));
                }
                // This waits for the process only after its output has been read to the end.
                exec.waitFor();
            } catch (Exception e2) {
                Logger.error(e2, "Error while retrieving installed packages");
                // One failed line, such as a name that getPackageInfo cannot find, discards the
                // whole list. Callers then see null, meaning "unknown".
                arrayList = null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e3) {
                        Logger.error(e3, "Error while closing BufferedReader for retrieving installed packages");
                        // A close failure also returns null, which replaces any list already
                        // built.
                        return null;
                    }
                }
            }
            return arrayList;
        }
    }
}
