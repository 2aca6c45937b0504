/*
 * Serializable bean for one app: package name, label, APK path, icon, version, bitness and an
 * installed flag; toString joins label, package, version code and path with "|".
 */
package com.rendavik.newmultplugin.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {
    public String packageName;
    public CharSequence name;
    public String path;
    public Drawable icon;
    public int versionCode;
    public String versionName;
    public boolean is64bit = false;
    public boolean isInstalled = false;

    /**
     * Ignores the context and returns the stored icon field.
     */
    public Drawable getIcon(Context context) {
        return icon;
    }

    @Override
    public String toString() {
        return "" + name + "|"
                + packageName + "|"
                + versionCode + "|"
                + path;
    }
}
