/*
 * Stand-in for the virtual-app engine's core (a whole engine is not rebuilt here). It keeps the
 * apps installed in it in memory, reads each one's package name from its APK, and "opens" a clone
 * by reporting to the UiCallback set on its launch intent (see VActivityManager).
 */
package com.lody.virtual.client.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.remote.InstalledAppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

public final class VirtualCore {
    private static final VirtualCore instance = new VirtualCore();
    private static final String EXTRA_UI_CALLBACK = "_VA_|_ui_callback_";

    private final Map<String, InstalledAppInfo> installed = new ConcurrentHashMap<>();
    private final List<UiCallback> uiCallbacks = new ArrayList<>();
    private Context context;

    public interface UiCallback {
        void onAppOpened(String packageName, int userId);

        void onOpenFailed(String packageName, int userId);
    }

    public static VirtualCore get() {
        return instance;
    }

    public void startup(Context context) {
        this.context = context.getApplicationContext();
    }

    public PackageManager getUnHookPackageManager() {
        return context == null ? null : context.getPackageManager();
    }

    /**
     * The flags argument is ignored, whereas the engine's own install takes it as its install
     * strategy; this stub only reads the package name from the APK and records the path in memory,
     * without copying or preparing the app.
     */
    public InstallResult installPackage(String apkPath, int flags) {
        InstallResult result = new InstallResult();
        PackageInfo info = null;
        try (ZipFile apk = new ZipFile(apkPath)) {
            if (apk.getEntry("AndroidManifest.xml") != null) {
                info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            }
        } catch (IOException | RuntimeException e) {
            info = null;
        }
        if (info == null) {
            result.error = "cannot read package: " + apkPath;
            return result;
        }
        InstalledAppInfo appInfo = new InstalledAppInfo();
        appInfo.packageName = info.packageName;
        appInfo.apkPath = apkPath;
        installed.put(info.packageName, appInfo);
        result.isSuccess = true;
        result.packageName = info.packageName;
        return result;
    }

    public boolean uninstallPackage(String packageName) {
        return installed.remove(packageName) != null;
    }

    public boolean isAppInstalled(String packageName) {
        return installed.containsKey(packageName);
    }

    public InstalledAppInfo getInstalledAppInfo(String packageName, int flags) {
        return installed.get(packageName);
    }

    public Intent getLaunchIntent(String packageName, int userId) {
        if (!isAppInstalled(packageName)) {
            return null;
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
    }

    public void preOpt(String packageName) {
    }

    public synchronized void setUiCallback(Intent intent, UiCallback callback) {
        if (intent != null) {
            uiCallbacks.add(callback);
            intent.putExtra(EXTRA_UI_CALLBACK, uiCallbacks.size() - 1);
        }
    }

    /** The callback that setUiCallback put on this intent, or null. */
    public synchronized UiCallback getUiCallback(Intent intent) {
        int index = intent.getIntExtra(EXTRA_UI_CALLBACK, -1);
        return index < 0 ? null : uiCallbacks.get(index);
    }
}
