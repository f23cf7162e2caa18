package dranozo.sdk.utilities;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Severity;

import dranozo.sdk.GCExperiments;
import dranozo.sdk.DranoZo;

/**
 * Log.class
 * <p/>
 * Replacement for the android 'Log' class.
 * Also sends breadcrumbs and errors to Bugsnag.
 */
public class Log {
    public boolean debugEnabled = true;
    public boolean infoEnabled = true;
    public boolean errorEnabled = true;
    private String tag = "";

    private static boolean _loggingInitialized = false;

    private static long launchTime = System.currentTimeMillis();

    /**
     * init
     * <p/>
     * Sets up Bugsnag error reporting once.
     */
    public static void init(Context context) {
        if (_loggingInitialized) {
            return; // already started
        }

        _loggingInitialized = true;

        try {
            Configuration configuration = new Configuration("");
            configuration.setReleaseStage("release");
            configuration.setAppVersion(DranoZo.getSdkVersion());

            // Tag the error with the platform
            configuration.getMetaData().addToTab("environment", "platform", "android");

            // Attach experiment info to every report
            configuration.beforeSend(report -> {
                // Report all experiments
                for (GCExperiments.Experiment exp : GCExperiments.experimentsCache.values()) {
                    report.getError().addToTab("experiments", exp.getExperimentID(), exp.getVariationID() + " (" + exp.getVariationValue() + ")");
                }
                return true;
            });

            Bugsnag.init(context, configuration);
        } catch (Exception e) {
            _loggingInitialized = false;
            android.util.Log.e("", "Failed to initialise BugSnag", e);
        }
    }

    /**
     * Sets the user reported with errors, if not empty.
     *
     * @param uuid The user's uuid
     */
    public static void setUser(String uuid) {
        if (!uuid.equals("")) {
            Bugsnag.setUser(uuid, "", "unknown");
        }
    }

    /**
     * Creates a log
     *
     * @param TAG The tag of the log
     */
    public Log(String TAG) {
        tag = TAG;
    }

    /**
     * Creates a log
     *
     * @param TAG        The tag of the log
     * @param debug      Enable to show debug on this log
     * @param information Enable to show information on this log
     * @param error      Enable to show errors on this log
     */
    public Log(String TAG, boolean debug, boolean information, boolean error) {
        tag = TAG;
        debugEnabled = debug;
        infoEnabled = information;
        errorEnabled = error;
    }

    /**
     * debug
     *
     * @param _text - The debugging message.
     * @note shows a debug message with this objects tag
     */
    public void debug(String _text) {
        if (debugEnabled) {
            long timeElapsed = System.currentTimeMillis() - launchTime;
            String message = "DranoZo@" + timeElapsed + ": " + tag;

            android.util.Log.d(message, _text);

            if (_loggingInitialized) {
                Bugsnag.leaveBreadcrumb(message + " - " + _text);
            }
        }
    }

    /**
     * information
     *
     * @param _text - A user defined string which should be readable so users know whats going on.
     * @note shows an info message with this objects tag
     */
    public void info(String _text) {
        if (infoEnabled) {
            long timeElapsed = System.currentTimeMillis() - launchTime;
            String message = "DranoZo@" + timeElapsed + ": " + tag;

            android.util.Log.i(message, _text);

            if (_loggingInitialized) {
                Bugsnag.leaveBreadcrumb(message + " - " + _text);
            }
        }
    }

    /**
     * error
     *
     * @param _text - A user defined string which describes the error.
     * @note shows an error message
     */
    public void error(String _text) {
        if (errorEnabled) {
            error(_text, new StackTrace().fillInStackTrace());
        }
    }

    /**
     * error
     *
     * @param _text - A user defined string which describes the error.
     * @param issue - the throwable to report, e.g. one caught in a try/catch
     * @note shows an error message and stack trace
     */
    public void error(final String _text, Throwable issue) {
        if (errorEnabled) {
            final long timeElapsed = System.currentTimeMillis() - launchTime;
            android.util.Log.e("DranoZo@" + timeElapsed + ": " + tag, _text, issue);

            try {
                Bugsnag.notify(issue, report -> {
                    final com.bugsnag.android.Error theError = report.getError();

                    theError.setExceptionMessage(_text + theError.getExceptionMessage());
                    theError.addToTab("Extra", "Tag", tag);
                    theError.addToTab("Extra", "Time", timeElapsed);
                    theError.setSeverity(Severity.WARNING);
                });
            } catch (Exception e) {
                android.util.Log.e("DranoZo@" + timeElapsed + ":" + tag, "Unable to send error to BugSnag", e);
            }
        }
    }

    private static class StackTrace extends Throwable {
    }
}
