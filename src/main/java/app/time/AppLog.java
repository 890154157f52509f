package app.time;

import android.util.Log;

/**
 * The app's log: messages and errors go to the Android log under one tag.
 * (Logger, Log and ErrorReporter are this class under other names.)
 */
public final class AppLog {
    public static final String TAG = "Organizer";

    private AppLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message) {
        info(message);
    }

    public static void log(Object source, Throwable error) {
        error(source, error);
    }

    public static void e(Class<?> source, String message) {
        error(source.getSimpleName() + ": " + message);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void error(Object source, Throwable error) {
        error(source.getClass().getSimpleName(), error);
    }

    public static void logError(String message, Throwable error) {
        error(message, error);
    }

    public static void logException(Throwable error) {
        error(error);
    }

    public static void logException(Class<?> source, Throwable error) {
        error(source.getSimpleName(), error);
    }

    public static void report(Throwable error) {
        error(error);
    }
}
