package com.rendavik.newmultplugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.rendavik.newmultplugin.install.BaseInstaller;
import com.rendavik.newmultplugin.install.InstallManager;
import com.rendavik.newmultplugin.utils.HostStateManager;

/**
 * Persists the installed version and 64-bit flag in the "InstallFlagAndVersion" preferences.
 */
public class InstallPrefs {
    private static InstallPrefs instance = null;

    public static InstallPrefs getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (InstallPrefs.class) {
            instance = new InstallPrefs();
        }
        return instance;
    }

    /**
     * A null context is a no-op. commit writes synchronously before returning.
     */
    public void saveInstallInfo(Context context, String version, boolean is64Bit) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("InstallFlagAndVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String KEY_VERSION = "key_version";
        // These key names must stay in step with getSavedVersion and isSaved64Bit.
        editor.putString(KEY_VERSION, version);
        String KEY_IS64BIT = "key_is64bit";
        editor.putBoolean(KEY_IS64BIT, is64Bit);
        editor.commit();
    }

    public boolean isInstallReady() {
        return HostStateManager.getInstance().checkOutOfDate;
    }

    public String getSavedVersion(Context context) {
        // Returns "" when the context is null or nothing has been saved.
        String version = "";
        if (context == null) {
            return version;
        }
        SharedPreferences preferences = context.getSharedPreferences("InstallFlagAndVersion", Context.MODE_PRIVATE);
        String KEY_VERSION = "key_version";
        version = preferences.getString(KEY_VERSION, "");
        return version;
    }

    public boolean isSaved64Bit(Context context) {
        // Defaults to false when the context is null or nothing has been saved.
        boolean is64Bit = false;
        if (context == null) {
            return is64Bit;
        }
        SharedPreferences preferences = context.getSharedPreferences("InstallFlagAndVersion", Context.MODE_PRIVATE);
        String KEY_IS64BIT = "key_is64bit";
        is64Bit = preferences.getBoolean(KEY_IS64BIT, false);
        return is64Bit;
    }

    public int getBitness() {
        BaseInstaller installManager = InstallManager.getInstance();
        if (installManager == null) {
            // With no installer this returns 8, so callers that compare against 32 take their
            // non-32 branch.
            return 8;
        }
        return installManager.getBitness();
    }
}
