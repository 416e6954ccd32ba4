/*
 * Routes logging calls by their arguments. A call that carries a Throwable goes through sendReport
 * to ACRA as a silent report, with the message and the account id attached when the message is
 * non-empty. Calls without a throwable write nothing, except d and e with debug set to true, which
 * pass through to android.util.Log. println, isLoggable and getStackTraceString forward directly
 * to Log, and the report paths return 0 rather than a byte count.
 */
package eu.zennelia.utils;

import android.text.TextUtils;
import android.util.Log;

import eu.zennelia.liiklustestid.Account;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Logging wrapper; calls with a throwable are sent as silent ACRA reports.
 */
@SuppressWarnings("unused")
public class ALog {

    public static final int VERBOSE	= Log.VERBOSE;

    public static final int DEBUG	= Log.DEBUG;

    public static final int INFO	= Log.INFO;

    public static final int WARN	= Log.WARN;

    public static final int ERROR	= Log.ERROR;

    public static final int ASSERT	= Log.ASSERT;

    /**
     * Returned by sendReport and by every overload that writes nothing to logcat.
     */
    private static final int defaultInt = 0;

    /**
     * Attaches msg and the account id as custom data only when msg is non-empty, and otherwise
     * removes those left by an earlier report, then sends tr as a silent report. Always returns 0.
     */
    public static int sendReport(String msg, Throwable tr) {
        ErrorReporter errorReporter = ACRA.getErrorReporter();
        if(!TextUtils.isEmpty(msg)) {
            errorReporter.putCustomData("msg", msg);
            // The id is converted to text because custom data is stored as strings.
            errorReporter.putCustomData("account", Integer.toString(Account.getId()));
        } else {
            errorReporter.removeCustomData("msg");
            errorReporter.removeCustomData("account");
        }
        errorReporter.handleSilentException(tr);
        return defaultInt;
    }

    public static int v(String tag, String msg, Throwable tr) { return sendReport(msg, tr); }

    public static int v(String tag, String msg) { return 0; }

    public static int d(String tag, String msg, Throwable tr) { return sendReport(msg, tr); }

    /**
     * Passes debug as false, so plain d calls are dropped; only d(tag, true, msg) reaches logcat.
     */
    public static int d(String tag, String msg) { return ALog.d(tag, false, msg); }

    public static int d(String tag, boolean debug, String msg) {
        if (debug)
            return Log.d(tag, msg);
        return defaultInt;
    }

    /**
     * The message is formatted before d(tag, msg) drops it, so a format string that does not match
     * args still throws, e.g. "%d" with a String argument.
     */
    public static int d(String tag, String msg, Object... args) {
        return ALog.d(tag, String.format(msg, args));
    }

    public static int i(String tag, String msg, Throwable tr) { return sendReport(msg, tr); }

    public static int i(String tag, String msg) { return 0; }

    public static int w(String tag, String msg) { return 0; }

    /**
     * Sends an empty message, so the report carries no custom data.
     */
    public static int w(String tag, Throwable tr) { return sendReport("", tr); }

    public static int w(String tag, String msg, Throwable tr) { return sendReport(msg, tr); }

    public static int e(String tag, String msg) { return ALog.e(tag, false, msg); }

    /**
     * e(tag, msg) always passes false here, so error text reaches logcat only through a direct
     * call with true.
     */
    public static int e(String tag, boolean debug, String msg) {
        if (debug)
            return Log.e(tag, msg);
        return defaultInt;
    }

    public static int e(String tag, String msg, Throwable tr) { return sendReport(msg, tr); }

    /**
     * Formats first and then reports tr with the formatted text, so a format that yields an empty
     * string sends a report without custom data.
     */
    public static int e(String tag, Throwable tr, String msg, Object... args) {
        return ALog.e(tag, String.format(msg, args), tr);
    }

    public static int wtf(String tag, String msg) { return 0; }

    public static int wtf(String tag, String msg, Throwable tr) { return sendReport(msg, tr); }

    public static int wtf(String tag, Throwable tr) { return sendReport("", tr); }

    public static int println(int priority, String tag, String msg) {
        return Log.println(priority, tag, msg);
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

}
