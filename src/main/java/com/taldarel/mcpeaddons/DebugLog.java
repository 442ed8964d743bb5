package com.taldarel.mcpeaddons;

import android.os.Looper;
import android.util.Log;

/**
 * Class with util functions for application debug
 */
public class DebugLog {

    /**
     * Logging is switched off
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Wrapper for Debug Logging
     */
    public static void logDebug(String tag, String message) {
        // isLoggingEnabled always returns false, so these wrappers never log. Callers still pay to
        // build their arguments, such as callerTag walking the stack.
        if (isLoggingEnabled()) {
            Log.d(tag, message);
        }
    }

    /**
     * Wrapper for Error Logging
     */
    public static void logError(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.e(tag, message);
        }
    }

    /**
     * Wrapper for Warn Logging
     */
    public static void logWarn(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.w(tag, message);
        }
    }

    /**
     * Return a tag with file name and line number of the frame following "getTag"
     * on the stack, and whether the current thread is the main thread
     *
     * @return String
     */
    public static String callerTag() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String result = "";

        // Every frame is scanned, so the last frame named getTag wins; with none, the result stays
        // empty. A tag looks like "[Foo.java:42][MAIN]".
        for(int i=0; i<stackTraceElements.length; ++i) {
            String functionName = stackTraceElements[i].getMethodName();
            if (functionName.equals("getTag")) {
                result = "[" + stackTraceElements[i+1].getFileName() + ":" + stackTraceElements[i+1].getLineNumber() + "]";
                result = (Looper.myLooper()==Looper.getMainLooper()) ? (result + "[MAIN]") : (result + "[OTHER]");
            }
        }

        return result;
    }

}
