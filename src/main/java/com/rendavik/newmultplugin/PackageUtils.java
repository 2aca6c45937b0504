/*
 * Answers whether a package is installed and which one, each lookup asking the PackageManager with
 * flags 0. A NameNotFoundException becomes null, so callers test for null instead of catching.
 * getUnhookedPackageInfo goes through the virtual engine's unhooked manager.
 * showDownloadHostDialog only builds the dialog, and what confirm and cancel do is left to the
 * listener.
 */
package com.rendavik.newmultplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rendavik.newmultplugin.utils.HostStateManager;
import com.lody.virtual.client.core.VirtualCore;

/**
 * Package lookups on the device, and the dialog shown when the host app is missing.
 */
public class PackageUtils {

    public interface DownloadHostListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Returns null when the package is not installed on the device.
     */
    public static PackageInfo findInstalledPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return findInstalledPackage(context, packageName) != null;
    }

    /**
     * This app's versionName, or "" when it has none.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = findInstalledPackage(context, context.getPackageName());
        // A missing package and a null versionName both give "", so the result is never null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Asks the device's package manager, not the engine's hooked one. Returns null when the
     * package is not installed.
     */
    public static PackageInfo getUnhookedPackageInfo(String packageName) {
        PackageManager pm = VirtualCore.get().getUnHookPackageManager();
        try {
            // A null unhooked manager also gives null, the same as a package that isn't there.
            return pm == null ? null : pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void showDownloadHostDialog(Activity activity, DownloadHostListener listener) {
        // setCancelable(false) stops back presses and outside taps from closing the dialog, which
        // leaves its two buttons as the way out.
        new AlertDialog.Builder(activity)
                .setTitle("系统提示：")
                .setMessage("请先安装" + HostStateManager.getInstance().hostAppName + "，再打开分身")
                .setCancelable(false)
                .setPositiveButton("去下载", (dialog, which) -> listener.onConfirm())
                .setNegativeButton("取消", (dialog, which) -> listener.onCancel())
                .show();
    }
}
