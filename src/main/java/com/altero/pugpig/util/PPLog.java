package com.altero.pugpig.util;

import java.util.Locale;

/**
 * The program's log, under the tag "Pugpig". The format takes String.format arguments; "%@" is read
 * as "%s".
 */
public class PPLog {
    public static void Log(String format, Object... args) {
        String message = args.length == 0 ? format : String.format(Locale.US, format.replace("%@", "%s"), args);
        android.util.Log.i("Pugpig", message);
    }
}
