/*
 * Recursive delete helpers. remove goes depth first and deletes children before their folder,
 * because File.delete fails on a non-empty directory. Failures on children are ignored, and only
 * the top delete's result is returned.
 */
package com.brarofen.ads.sdk.legacy.util;

import java.io.File;

public class FileUtil {

    public static boolean removePath(String path) {
        return remove(new File(path));
    }

    private static boolean remove(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete();
    }

    // makes the folders above path; a folder standing at path itself is removed
    public static boolean preparePath(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            remove(file);
        }
        File parent = file.getParentFile();
        // True when the parent exists or was just created; a bare file name has no parent and
        // counts as ready.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }
}
