/*
 * Receives install-and-launch outcomes: open success or failure with VirtualCore's result code,
 * install error messages, the installed AppInfo, and a request for permission.
 */
package com.rendavik.newmultplugin.install;

import com.rendavik.newmultplugin.bean.AppInfo;

/**
 * 回调接口
 */
public interface InstallCallback {
     void onAppOpened(String packageName, int result);
     void onInstallError(String msg);
     void onInstalled(AppInfo appInfo);
     void onNeedPermission();
     void onOpenFailed(String packageName, int result);
}
