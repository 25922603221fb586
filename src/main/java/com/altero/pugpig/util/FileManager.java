/*
 * Path helpers on java.io.File for creating, testing, deleting and copying files and folders. Both
 * copy methods stream through write, which overwrites the target and needs the target's folder to
 * exist; their failures are logged and give false rather than throwing.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileManager {
    public static String cachesDirectoryPath() {
        // The app's private cache folder, found through the Application context.
        return Application.context().getCacheDir().getPath();
    }

    public static boolean createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
        File directory = new File(path);
        // An existing folder counts as success; mkdirs also makes missing parent folders, while
        // mkdir does not.
        return directory.isDirectory() || (withIntermediateDirectories ? directory.mkdirs() : directory.mkdir());
    }

    public static boolean isDirectoryAtPath(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Removes a file, or a folder with everything in it.
     */
    public static boolean removeItemAtPath(String path) {
        File item = new File(path);
        // listFiles gives null for a plain or missing file, so the recursion stops there.
        File[] children = item.listFiles();
        if (children != null) {
            // Children go first because a folder can only be deleted once it is empty; the result
            // reports only whether the top item was deleted.
            for (File child : children) removeItemAtPath(child.getPath());
        }
        return item.delete();
    }

    public static boolean copyItemAtPath(String source, String target) {
        try (InputStream in = new FileInputStream(source)) {
            return write(in, new File(target));
        } catch (IOException e) {
            PPLog.Log("FileManager: cannot copy %s: %s", source, e.getMessage());
            return false;
        }
    }

    public static boolean copyItemAtURL(URL source, URL target) {
        try (InputStream in = source.openStream()) {
            return write(in, new File(target.getPath()));
        } catch (IOException e) {
            PPLog.Log("FileManager: cannot copy %s: %s", source, e.getMessage());
            return false;
        }
    }

    /**
     * Either returns true or throws; callers, DataUtils among them, catch the IOException.
     */
    static boolean write(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB blocks until the stream reports its end.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return true;
    }
}
