/*
 * Wraps android.util.Log so that W, E, D and TD forward only when BuildConfig.DEBUG is true, which
 * it is not in the shown release build, so they write nothing there. getTag labels a message with
 * the caller's file, line and thread.
 */
package com.taldarel.mcpeaddons;

import android.os.Looper;
import android.util.Log;

public class Logger {

    public static void W(String tag , String msg) {
        if (isDebuggable()) {
            Log.w(tag, msg);
        }
    }

    public static void E(String tag , String msg) {
        if (isDebuggable()) {
            Log.e(tag, msg);
        }
    }

    public static void D(String tag , String msg) {
        if (isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    /**
     * Threads without a looper, like other non-main threads, get the "[OTHER]" prefix.
     */
    public static void TD(String tag , String msg) {
        if (isDebuggable()) {
            Log.d((Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]") + tag, msg);
        }
    }

    /**
     * Finds getTag's own stack frame and reads the next one, its caller, giving for example
     * "[Foo.java:42][MAIN]"; it returns an empty tag if no frame matches, and it still runs when
     * logging is off.
     */
    public static String getTag() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String tag = "";
        for (int i = 0; i < stackTrace.length; i++) {
            if (stackTrace[i].getMethodName().equals("getTag")) {
                tag = "[" + stackTrace[i + 1].getFileName() + ":" + stackTrace[i + 1].getLineNumber() + "]";
                tag += Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]";
            }
        }
        return tag;
    }

    private static boolean isDebuggable() {
        return BuildConfig.DEBUG;
    }


}
