/*
 * Writes a byte array over the file at a URL's path; the path is used without decoding escapes,
 * and a failure is logged and gives false.
 */
package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class DataUtils {
    public static boolean writeToURL(byte[] data, URL url) {
        try {
            return FileManager.write(new ByteArrayInputStream(data), new File(url.getPath()));
        } catch (IOException e) {
            PPLog.Log("DataUtils: cannot write %s: %s", url, e.getMessage());
            return false;
        }
    }
}
