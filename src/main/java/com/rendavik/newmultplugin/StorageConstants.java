/*
 * Holds the log directory path, "JLogVa" under the external storage root, which CrashHandler
 * writes to; the path is computed once when the class loads.
 */
package com.rendavik.newmultplugin;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageConstants {
    public static final String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "JLogVa";
    private static boolean enabled = false;
    private static boolean traceEnabled = false;
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
}
