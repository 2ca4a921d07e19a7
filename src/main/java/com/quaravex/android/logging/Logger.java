/*
 * Static wrapper over android.util.Log that drops messages below a configured minimum level and
 * formats arguments with Locale.US. configure stores the tag, level and application context; until
 * it runs, the tag is the class's simple name and every level passes. The Res variants format an
 * Android string resource through the stored context. When no context is set, they log an error
 * instead of the message.
 */
package com.quaravex.android.logging;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public final class Logger {

    /**
     * Needed only by the Res variants; holds the application context.
     */
    private static Context appContext;

    private static String tag = Logger.class.getSimpleName();

    /**
     * Compared with the ascending Log priority constants; a message passes when its level is at or
     * above this value, so for example WARN drops verbose, debug and info.
     */
    private static int minLogLevel = Log.VERBOSE;

    /**
     * Calls getApplicationContext, so context must be non-null; the settings apply to every caller
     * because all state is static.
     */
    public static void configure(Context context, String tag, int minLogLevel) {
        Logger.appContext = context.getApplicationContext();
        Logger.tag = tag;
        Logger.minLogLevel = minLogLevel;
    }

    private Logger() {
    }

    /**
     * Writes an error under the current tag when the context is missing, so the Res callers skip
     * their message but leave a trace.
     */
    private static boolean isContextSet() {
        boolean contextSet = appContext != null;
        if (!contextSet) {
            Log.e(tag, "Could not log message because no application context is set to get strings from.");
        }
        return contextSet;
    }

    public static void verbose(String message, Object ... args) {
        if (minLogLevel <= Log.VERBOSE) {
            // The level check runs first, so filtered calls never format; String.format throws
            // IllegalFormatException when the message and args don't match.
            Log.v(tag, String.format(Locale.US, message, args));
        }
    }

    /**
     * No formatting here, so a "%" in the message is printed as is; the varargs overload would
     * treat it as a format specifier.
     */
    public static void debug(final String message) {
        if (minLogLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void debug(final String message, Object ... args) {
        if (minLogLevel <= Log.DEBUG) {
            Log.d(tag, String.format(Locale.US, message, args));
        }
    }

    public static void debug(final Throwable throwable, final String message, Object ... args) {
        if (minLogLevel <= Log.DEBUG) {
            Log.d(tag, String.format(Locale.US, message, args), throwable);
        }
    }

    public static void verboseRes(int stringId, Object ... args) {
        // The context check comes first in the condition, so a missing context logs its error even
        // when this level would be filtered.
        if (isContextSet() && minLogLevel <= Log.VERBOSE) {
            Log.v(tag, appContext.getString(stringId, args));
        }
    }

    public static void info(final String message) {
        if (minLogLevel <= Log.INFO) {
            Log.i(tag, message);
        }
    }

    public static void info(final String message, Object ... args) {
        if (minLogLevel <= Log.INFO) {
            Log.i(tag, String.format(Locale.US, message, args));
        }
    }

    public static void infoRes(int stringId, Object ... args) {
        if (isContextSet() && minLogLevel <= Log.INFO) {
            Log.i(tag, appContext.getString(stringId, args));
        }
    }

    public static void warn(final String message) {
        if (minLogLevel <= Log.WARN) {
            Log.w(tag, message);
        }
    }

    public static void warn(final String message, Object ... args) {
        if (minLogLevel <= Log.WARN) {
            Log.w(tag, String.format(Locale.US, message, args));
        }
    }

    public static void warn(final Throwable throwable, final String message) {
        if (minLogLevel <= Log.WARN) {
            Log.w(tag, message, throwable);
        }
    }

    public static void warn(final Throwable throwable, final String message, Object ... args) {
        if (minLogLevel <= Log.WARN) {
            Log.w(tag, String.format(Locale.US, message, args), throwable);
        }
    }

    public static void warnRes(int stringId) {
        if (isContextSet() && minLogLevel <= Log.WARN) {
            Log.w(tag, appContext.getString(stringId));
        }
    }

    public static void warnRes(int stringId, Object ... args) {
        if (isContextSet() && minLogLevel <= Log.WARN) {
            Log.w(tag, appContext.getString(stringId, args));
        }
    }

    public static void warnRes(Throwable throwable, int stringId) {
        if (isContextSet() && minLogLevel <= Log.WARN) {
            Log.w(tag, appContext.getString(stringId), throwable);
        }
    }

    public static void warnRes(Throwable throwable, int stringId, Object ... args) {
        if (isContextSet() && minLogLevel <= Log.WARN) {
            Log.w(tag, appContext.getString(stringId, args), throwable);
        }
    }

    public static void error(final String message) {
        if (minLogLevel <= Log.ERROR) {
            Log.e(tag, message);
        }
    }

    public static void error(final String message, Object ... args) {
        if (minLogLevel <= Log.ERROR) {
            Log.e(tag, String.format(Locale.US, message, args));
        }
    }

    /**
     * RestClient passes an already formatted message here, so no second formatting happens.
     */
    public static void error(final Throwable throwable, final String message) {
        if (minLogLevel <= Log.ERROR) {
            Log.e(tag, message, throwable);
        }
    }

    public static void error(final Throwable throwable, final String message, Object ... args) {
        if (minLogLevel <= Log.ERROR) {
            Log.e(tag, String.format(Locale.US, message, args), throwable);
        }
    }

    public static void errorRes(Throwable throwable, int stringRes) {
        if (isContextSet() && minLogLevel <= Log.ERROR) {
            Log.e(tag, appContext.getString(stringRes), throwable);
        }
    }

    public static void errorRes(Throwable throwable, int stringRes, Object ... args) {
        if (isContextSet() && minLogLevel <= Log.ERROR) {
            Log.e(tag, appContext.getString(stringRes, args), throwable);
        }
    }
}
