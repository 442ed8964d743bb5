/*
 * Static logging helpers whose debug and warning methods write to the Android log only when
 * isDebugEnabled allows it, plus a caller-tag builder.
 */
package utils;

import android.os.Looper;
import android.util.Log;

public class DebugLog {

    static public void logDebug(String tag, String message) {
        if (isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    static public void logWarning(String tag, String message) {
        if (isDebugEnabled()) {
            Log.w(tag, message);
        }
    }

    /**
     * Scans the current stack for a frame named getTag and formats the next frame's file, line and
     * MAIN or OTHER looper; with no such frame it returns an empty string.
     */
    static public String getCallerTag(){
        String buffer = "";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        for (int i=0; i<stackTraceElements.length; i++) {
            if (stackTraceElements[i].getMethodName().equals("getTag")) {
                buffer = "[" + stackTraceElements[i+1].getFileName() + ":" + stackTraceElements[i + 1].getLineNumber() + "]" + (Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]");
            }
        }

        return buffer;
    }

    /**
     * Returns false, so both log methods write nothing.
     */
    static private boolean isDebugEnabled() {
        return false;
    }
}
