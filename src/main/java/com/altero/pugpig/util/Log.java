package com.altero.pugpig.util;

/**
 * Another name for PPLog.Log.
 */
public class Log {
    public static void log(String format, Object... args) {
        PPLog.Log(format, args);
    }
}
