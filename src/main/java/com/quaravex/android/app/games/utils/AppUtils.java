/*
 * Static helpers used across the app. They build the app user agent, handle null-or-"null"
 * strings, produce locale tags, rewrite and parse URLs and URIs, count calendar days between
 * dates, and check whether the app process is in the foreground. The static block runs when the
 * class loads and creates the shared number formats. It builds each one with createNumberFormat,
 * which uses the configured locale and, in debug mode, a configured decimal separator.
 * formatFileSize, formatDecimal and formatInteger all rely on these shared formats.
 */
package com.quaravex.android.app.games.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.quaravex.android.app.games.config.Constants;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppUtils {

    /* Utils */

    public static String getSystemUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String getAppUserAgent() {
        // Produces a slash-separated string: app id, "1.0.0", 21, "Android", the OS release and
        // the API level. It is logged on every call.
        final StringBuilder appUserAgentStringBuilder = new StringBuilder();
        appUserAgentStringBuilder.append("dz.ooredoo.android.app.store");
        appUserAgentStringBuilder.append("/");
        appUserAgentStringBuilder.append("1.0.0");
        appUserAgentStringBuilder.append("/");
        appUserAgentStringBuilder.append(21);
        appUserAgentStringBuilder.append("/");
        appUserAgentStringBuilder.append("Android");
        appUserAgentStringBuilder.append("/");
        appUserAgentStringBuilder.append(Build.VERSION.RELEASE);
        appUserAgentStringBuilder.append("/");
        appUserAgentStringBuilder.append(Build.VERSION.SDK_INT);

        Logger.info("X-Mm-UserAgent: " + appUserAgentStringBuilder.toString());

        return appUserAgentStringBuilder.toString();
    }

    public static boolean equalsNullSafe(final Object obj1, final Object obj2) {
        // Two nulls compare equal; otherwise the first argument's equals decides.
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public static boolean isNullOrEmptyString(final String str) {
        // Treats the literal text "null", as well as null and "", as empty.
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    public static String getLocaleTag(final Locale locale) {
        // Below API 21, locale.toLanguageTag is not used, so the underscore form is converted
        // instead, for example en_US to en-US.
        return Build.VERSION.SDK_INT < 21
                ? locale.toString().replace("_", "-")
                : locale.toLanguageTag();
    }

    public static String formatDate(final long date) {
        return Constants.Settings2.dateFormat.format(new Date(date));
    }

    private static NumberFormat fileSizeFormat;

    public static void initFileSizeFormat() {
        final NumberFormat fileSizeFormat = createNumberFormat();
        fileSizeFormat.setGroupingUsed(true);
        // Four integer digits are enough, because formatFileSize scales values below 1024 within
        // their unit; with one fraction digit, 1.5 stays "1.5" and 2.0 becomes "2".
        fileSizeFormat.setMinimumIntegerDigits(1);
        fileSizeFormat.setMaximumIntegerDigits(4);
        fileSizeFormat.setMinimumFractionDigits(0);
        fileSizeFormat.setMaximumFractionDigits(1);
        AppUtils.fileSizeFormat = fileSizeFormat;
    }

    public static String formatFileSize(final Context context, final long fileSizeInBytes) {
        final String format = context.getString(R.string.fileSize_format);
        final String[] units = context.getResources().getStringArray(R.array.fileSize_units);

        final String result;

        if (fileSizeInBytes == 0L) {
            // A size of 0 is handled apart because log10(0) is negative infinity, which would
            // break the unit index.
            result = String.format(Constants.Settings2.locale, format, 0, units[0]);
        } else {
            // Computes the unit index as floor(log base 1024 of the size); for 1536 bytes that is
            // 1.058, giving index 1 and 1536/1024 = 1.5, so the result is "1.5" with units[1]. The
            // units array needs an entry for every index reached.
            final int digitGroups = (int) (Math.log10(fileSizeInBytes) / Math.log10(1024));
            final BigDecimal fileSize = BigDecimal.valueOf(fileSizeInBytes / Math.pow(1024, digitGroups));
            final String formattedFileSize = fileSizeFormat.format(fileSize);
            final String formattedUnit = units[digitGroups];
            result = String.format(Constants.Settings2.locale, format, formattedFileSize, formattedUnit);
        }

        return result;
    }

    private static NumberFormat decimalFormat;
    private static NumberFormat integerFormat;

    public static void initDecimalFormats() {
        // Decimal
        {
            final NumberFormat decimalFormat = createNumberFormat();
            decimalFormat.setGroupingUsed(true);
            decimalFormat.setMinimumIntegerDigits(1);
            decimalFormat.setMinimumIntegerDigits(1);
            // Exactly one fraction digit is always shown, rounding half up: 2.25 gives "2.3" and
            // 2.0 gives "2.0".
            decimalFormat.setMinimumFractionDigits(1);
            decimalFormat.setMaximumFractionDigits(1);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            AppUtils.decimalFormat = decimalFormat;
        }

        // Integer
        {
            // Grouping only, on top of the locale defaults; formatInteger(1234567) groups the
            // thousands with the locale's separator.
            final NumberFormat integerFormat = createNumberFormat();
            integerFormat.setGroupingUsed(true);
            AppUtils.integerFormat = integerFormat;
        }
    }

    public static String formatDecimal(final double value) {
        return decimalFormat.format(value);
    }

    public static String formatInteger(final long value) {
        return integerFormat.format(value);
    }

    private static NumberFormat createNumberFormat() {
        // The cast relies on getNumberInstance returning a DecimalFormat for the configured
        // locale.
        final DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Constants.Settings2.locale);

        if (Constants.Settings2.debugMode) {
            // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back for
            // the new separator to take effect.
            final DecimalFormatSymbols decimalFormatSymbols = numberFormat.getDecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator(Constants.Settings2.separator);
            numberFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }

        return numberFormat;
    }

    public static int proportionalValue(final int originalValue, final int comparedDeviceValue, final int currentDeviceValue) {
        // Scales originalValue by current/compared; for example 100 with compared 360 and current
        // 720 gives 200, truncated toward zero.
        return (int) (1.0 * currentDeviceValue / comparedDeviceValue * originalValue);
    }

    public static int inverseProportionalValue(final int originalValue, final int comparedDeviceValue, final int currentDeviceValue) {
        // Computes current/original times compared; for example original 50, compared 100 and
        // current 200 give 400, truncated.
        return (int) (1.0 * currentDeviceValue / originalValue * comparedDeviceValue);
    }

    public static String toAbsoluteUrl(final String url) {
        return url != null && !url.startsWith("http")
                ? url.startsWith("//")
                ? String.format("%1$s%2$s%3$s", "http", ":", url)
                : String.format("%1$s%2$s%3$s", "http", "://", url)
                : url;
    }

    public static String buildImageUrl(final String imageUrl, final int width, final int height) {
        // Every occurrence of each placeholder is replaced before the result is made absolute; a
        // null imageUrl throws NullPointerException.
        final String widthImageUrl = imageUrl.replace("{width}", String.valueOf(width));
        final String heightImageUrl = widthImageUrl.replace("{height}", String.valueOf(height));
        final String suffixImageUrl = heightImageUrl.replace("{suffix}", Constants.Settings2.userAgent);
        return toAbsoluteUrl(suffixImageUrl);
    }

    public static long parseLastPathSegmentLong(final Uri deepLinkUri, final long defaultValue) {
        long result;
        final String lastSegment = deepLinkUri.getLastPathSegment();

        // A missing last segment or one that is not a whole long number, such as "abc" or "12x",
        // both fall back to defaultValue.
        if (lastSegment == null) {
            result = defaultValue;
        } else {
            try {
                result = Long.parseLong(lastSegment);
            } catch (final NumberFormatException e) {
                result = defaultValue;
            }
        }

        return result;
    }

    public static Map<String, String> getQueryParameters(final Uri uri) {
        final Map<String, String> queryParameters = new HashMap<>();
        for (final String queryParameterName : uri.getQueryParameterNames()) {
            // A repeated parameter name keeps only the value that getQueryParameter returns for
            // it.
            queryParameters.put(queryParameterName, uri.getQueryParameter(queryParameterName));
        }
        return queryParameters;
    }

    public static String unwrapDurl(final String urlString) {
        final Uri uri = Uri.parse(urlString);

        final String result;
        // Returns the decoded durl parameter when present, otherwise the input string unchanged.
        if (uri.getQueryParameterNames().contains("durl")) {
            result = uri.getQueryParameter("durl");
        } else {
            result = urlString;
        }

        return result;
    }

    public static int daysBetween(final Date left, final Date right) {
        final Calendar fromCal = startOfDay(left);
        final Calendar toCal = startOfDay(right);
        int days = 0;
        // Counts whole calendar days in the default time zone by stepping one day at a time.
        // Monday 23:00 to Tuesday 01:00 gives 1, and a right date on or before left gives 0.
        while (fromCal.before(toCal)) {
            fromCal.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

    private static Calendar startOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static RuntimeException newDidNotReturnException(final String name, final String what) {
        final String message = String.format(Locale.US, "%1$s did not return %2$s", name, what);
        // Returns a NullPointerException rather than throwing it, so the caller writes "throw
        // newDidNotReturnException(...)".
        return new NullPointerException(message);
    }

    public static RuntimeException newDidNotReturnForException(final String name, final String what, final Object forWhat) {
        final String message = String.format(Locale.US, "%1$s did not return %2$s for %3$s", name, what, forWhat);
        return new NullPointerException(message);
    }

    static {
        // Static initializers run on class load, so the three formats exist before any format
        // method can be called.
        initFileSizeFormat();
        initDecimalFormats();
    }

    public static boolean isAppInForeground(Context applicationContext) {

        final ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or process list falls through to false.
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager == null ? null : activityManager.getRunningAppProcesses();

        if (runningAppProcesses != null) {
            final String packageName = applicationContext.getPackageName();

            for (final ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                // True only for a process at foreground importance whose name equals the package
                // name; other processes of the app are not counted.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    Logger.info("App now is in foreground");
                    return true;
                }
            }
        }
        Logger.info("App now is in background");
        return false;
    }
}
