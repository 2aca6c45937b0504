/*
 * Saves and loads a single AppInfo under one fixed key in one private preferences file through
 * SpHelper. Each save replaces the last one, and loading gives null when nothing is stored.
 */
package com.rendavik.newmultplugin.db;

import android.content.Context;

import com.rendavik.newmultplugin.bean.AppInfo;

public class AppInfoDbHelper {
    private static final String SETTING_FILE_NAME = "info_file";
    private static final String SETTING_FILE_KEY = "info_key";

    public static AppInfo getAppInfo(Context context) {
        return (AppInfo) SpHelper.getObject(context
                , SETTING_FILE_NAME, SETTING_FILE_KEY);
    }

    public static void saveAppInfo(Context context, AppInfo appInfo) {
        SpHelper.saveObject(context, appInfo, SETTING_FILE_NAME, SETTING_FILE_KEY);
    }
}
