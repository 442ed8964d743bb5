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

    public static void TD(String tag , String msg) {
        if (isDebuggable()) {
            Log.d((Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]") + tag, msg);
        }
    }

    /**
     * The frame after the one named getTag is its caller. The loop does not break, so the last
     * match wins, and an empty string comes back if none matches.
     */
    public static String getTag() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String s = "";
        for (int i = 0; i < ste.length; i++) {
            if (ste[i].getMethodName().equals("getTag")) {
                s = "[" + ste[i + 1].getFileName() + ":" + ste[i + 1].getLineNumber() + "]";
                s += Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]";
            }
        }
        return s;
    }

    /**
     * DEBUG is a compile-time false in this build, so every logging method here does nothing.
     */
    private static boolean isDebuggable() {
        return BuildConfig.DEBUG;
    }


}
