/*
 * Singleton that stores the installed version string and a 64-bit flag in the private
 * SharedPreferences file "InstallFlagAndVersion". A null context makes the writer do nothing and
 * the readers return their defaults. It also exposes the installer's bitness and
 * HostStateManager's readiness flag.
 */
package com.rendavik.newmultplugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.rendavik.newmultplugin.install.BaseInstaller;
import com.rendavik.newmultplugin.install.InstallManager;
import com.rendavik.newmultplugin.utils.HostStateManager;

public class InstallPrefs {
    private static final String KEY_VERSION = "key_version";
    private static final String KEY_IS64BIT = "key_is64bit";
    private static InstallPrefs instance = null;

    public static InstallPrefs getInstance() {
        // After the first call the cached instance is returned without locking.
        if (instance != null) {
            return instance;
        }
        synchronized (InstallPrefs.class) {
            instance = new InstallPrefs();
        }
        return instance;
    }

    public void saveInstallInfo(Context context, String version, boolean is64Bit) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("InstallFlagAndVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_VERSION, version);
        editor.putBoolean(KEY_IS64BIT, is64Bit);
        // commit writes synchronously and returns success, which is ignored here.
        editor.commit();
    }

    public boolean isInstallReady() {
        // Readiness is HostStateManager's checkOutOfDate flag.
        return HostStateManager.getInstance().checkOutOfDate;
    }

    public String getSavedVersion(Context context) {
        String version = "";
        if (context == null) {
            return version;
        }
        SharedPreferences preferences = context.getSharedPreferences("InstallFlagAndVersion", Context.MODE_PRIVATE);
        // Returns "" when no version has been saved.
        version = preferences.getString(KEY_VERSION, "");
        return version;
    }

    public boolean isSaved64Bit(Context context) {
        boolean is64Bit = false;
        if (context == null) {
            return is64Bit;
        }
        SharedPreferences preferences = context.getSharedPreferences("InstallFlagAndVersion", Context.MODE_PRIVATE);
        // Returns false when no flag has been saved.
        is64Bit = preferences.getBoolean(KEY_IS64BIT, false);
        return is64Bit;
    }

    public int getBitness() {
        BaseInstaller installer = InstallManager.getInstance();
        if (installer == null) {
            // 8 stands for "no installer"; AbiUtil then scans the APK, because only 32 selects the
            // saved flag.
            return 8;
        }
        return installer.getBitness();
    }
}
