/*
 * Process-wide handler for uncaught exceptions. init stores the context, remembers the previous
 * default handler and installs this one. On a crash it writes a report with the app version, SDK
 * level, brand, model, message and stack traces into a timestamped file in the log directory, then
 * kills the process. If nothing could be saved, it hands the crash to the previous handler
 * instead.
 */
package com.rendavik.newmultplugin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Context context;
    /**
     * The handler that was the default before init; null until init runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean result = saveCrashLog(ex);
        // A false result (no message, or the write failed) passes the crash on, provided a
        // previous handler exists; otherwise the process is killed either way.
        if (!result && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
            return;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        // Exit status 10 follows the kill in case the process is still running.
        System.exit(10);
    }

    /**
     * Must run before a crash for the report to include the version, which is looked up through
     * this context.
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private boolean saveCrashLog(Throwable ex) {
        FileWriter fileWriter = null;
        if (ex == null) {
            // A null throwable counts as handled, so the process is killed without a report.
            return true;
        }
        String exception = ex.getLocalizedMessage();

        // An exception with no localized message produces no file and is passed to the previous
        // handler.
        if (exception == null) {
           return false;
        }

        StringBuilder result = new StringBuilder();
        result.append("App Version:").append(PackageUtils.getVersionName(context)).append("\n");
        result.append("Android Version:").append(Build.VERSION.SDK_INT).append("\n");
        result.append("Brand:").append(Build.BRAND).append("\n");
        result.append("Model:").append(Build.MODEL).append("\n");

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable rootCause = ex.getCause();
        // Each cause's trace is printed after the top-level trace.
        while (rootCause != null) {
            rootCause.printStackTrace(printWriter);
            rootCause = rootCause.getCause();
        }
        String crashInfo = writer.toString();
        Log.i("JuanTop", "result:" + crashInfo);
        printWriter.close();
        result.append("Exception:").append(exception).append("\n");
        result.append(crashInfo).append("\n");
        try {
            File dir = new File(StorageConstants.logDirectory);
            if (!dir.exists()) {
                // mkdir creates only the last directory; if a parent is missing, the FileWriter
                // below throws and the method returns false.
                dir.mkdir();
            }
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = timeFormat.format(new Date());
            String fileName = dir.getAbsolutePath() + File.separator + "crash-" + time + ".txt";
            // false means an existing file with the same name is overwritten, not appended to.
            fileWriter = new FileWriter(fileName, false);
            fileWriter.write(result.toString());
        } catch (Exception ex1) {
            ex1.printStackTrace();
            // Nothing was saved, so the previous handler takes over.
            return false;
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return true;
    }
}
