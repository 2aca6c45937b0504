/*
 * Routes the InstallCallback events of an install to the OverSeaActivity it was made for. Open
 * results end the screen, errors stay on it in a dialog, and a missing unknown-sources permission
 * sends the user to the system settings.
 */
package com.rendavik.newmultplugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.rendavik.newmultplugin.bean.AppInfo;
import com.rendavik.newmultplugin.install.InstallCallback;

/**
 * Forwards install results to OverSeaActivity. Errors show as its VIP dialog; open success and
 * open failure both finish it.
 */
class OverSeaInstallListener implements InstallCallback {
    final OverSeaActivity activity;

    OverSeaInstallListener(OverSeaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInstalled(AppInfo info) {
        // The log line is the only effect, so the screen stays open until the app opens or fails
        // to open.
        Log.e("ROM_DEBUG", "onInstallStart");
    }

    @Override
    public void onAppOpened(String packageName, int result) {
        Log.e("ROM_DEBUG", "onAppOpened");
        this.activity.finish();
    }

    @Override
    public void onOpenFailed(String packageName, int result) {
        Log.e("ROM_DEBUG", "onOpenFailed");
        this.activity.finish();
    }

    @Override
    public void onInstallError(String msg) {
        Log.e("ROM_DEBUG", "onInstallError-" + msg);
        this.activity.showVipDialog(msg);
    }

    @Override
    public void onNeedPermission() {
        // The settings' result comes back to the activity under OverSeaActivity.installRequestCode.
        Uri packageUri = Uri.parse("package:" + this.activity.getPackageName());
        // The package URI opens the unknown-sources setting for this app itself rather than the
        // general list.
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri);
        this.activity.startActivityForResult(intent, OverSeaActivity.installRequestCode);
    }
}
