/*
 * Deletes a file or a whole directory tree. Each entry is first renamed to its path plus the
 * current time in milliseconds and then deleted.
 */
package com.rendavik.newmultplugin.utils;

import java.io.File;

public class FileUtils {
    public static void deleteRecursively(File target) {
        if (!target.exists()) {
            return;
        }
        if (target.isFile()) {
            // The new name is the absolute path with System.currentTimeMillis() appended, so /a/b
            // becomes a sibling named b followed by the digits. The rename releases the original
            // path before the delete runs.
            File to = new File(target.getAbsolutePath() + System.currentTimeMillis());
            target.renameTo(to);
            to.delete();
        } else if (target.isDirectory()) {
            File to = new File(target.getAbsolutePath() + System.currentTimeMillis());
            target.renameTo(to);
            // Children are listed from the renamed directory and deleted depth-first, so the
            // directory is already emptied when to.delete runs. File.delete will not remove a
            // directory that still has entries.
            File[] content = to.listFiles();
            if (content != null && content.length != 0) {
                for (File file : content) {
                    deleteRecursively(file);
                }
                to.delete();
            } else {
                to.delete();
            }
        }
    }
}
