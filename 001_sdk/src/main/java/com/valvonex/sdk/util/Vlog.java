/*
 * Each method sends a message to Android's Log under a tag of "ValvonexSdk " plus the class name,
 * but only when Config.getLogLevel() reaches that method's threshold. A message that passes is
 * then also passed to the static listener, if one is set, together with that threshold number.
 * Setting the listener affects every later call from any class.
 */
package com.valvonex.sdk.util;

import android.util.Log;

public class Vlog {

    /**
     * A null value means messages go only to Android's Log; setLogListener replaces it.
     */
    private static LogListener logListener = null;

    public static void e(String className, String msg) {
        // With a log level of 2, e and w write but i, d, v and h are dropped.
        if (Config.getLogLevel() >= 1) {
            Log.e("ValvonexSdk " + className, msg);
            if (null != logListener) {
                logListener.onMessageLogged(1, className, msg);
            }
        }
    }

    public static void w(String className, String msg) {
        if (Config.getLogLevel() >= 2) {
            Log.w("ValvonexSdk " + className, msg);
            if ( null != logListener) {
                logListener.onMessageLogged(2, className, msg);
            }
        }
    }

    public static void i(String className, String msg) {
        if (Config.getLogLevel() >= 3) {
            Log.i("ValvonexSdk " + className, msg);
            if (null != logListener) {
                logListener.onMessageLogged(3, className, msg);
            }
        }
    }

    /**
     * Appends the throwable's text, then takes the same level-3 check as i.
     */
    public static void i(String className, String msg, Throwable t) {
        i(className, msg + ": " + t);
    }

    public static void d(String className, String msg) {
        if (Config.getLogLevel() >= 4) {
            Log.d("ValvonexSdk " + className, msg);
            if (null != logListener) {
                logListener.onMessageLogged(4, className, msg);
            }
        }
    }

    public static void v(String className, String msg) {
        if (Config.getLogLevel() >= 5) {
            Log.v("ValvonexSdk " + className, msg);
            if (null != logListener) {
                logListener.onMessageLogged(5, className, msg);
            }
        }
    }

    public static void h(String className, String msg) {
        // Writes through Log.v, yet reports level 10 to the listener.
        if (Config.getLogLevel() >= 10) {
            Log.v("ValvonexSdk " + className, msg);
            if (null != logListener) {
                logListener.onMessageLogged(10, className, msg);
            }
        }
    }

    /**
     * The exception as text, after the given message when there is one.
     */
    public static String getExceptionMessage(String msg, Exception e) {
        return msg == null ? String.valueOf(e) : msg + ": " + e;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public interface LogListener {
        /**
         * The level is the calling method's threshold: 1 to 5, or 10.
         */
        void onMessageLogged(int level, String className, String msg);
    }
}
