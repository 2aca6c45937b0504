/*
 * Routes installer events to ForAllActivity: a finished install shows the app info, opening the
 * app or failing to open it finishes the activity, and an error shows a message dialog. When
 * install permission is needed, it opens the system screen where the user can let this app install
 * packages.
 */
package com.rendavik.newmultplugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.rendavik.newmultplugin.bean.AppInfo;
import com.rendavik.newmultplugin.install.InstallCallback;

class ActivityInstallCallback implements InstallCallback {
    final ForAllActivity activity;
    ActivityInstallCallback(ForAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInstalled(AppInfo info) {
        Log.e("ROM_DEBUG", "onInstallStart");
        ForAllActivity.callShowAppInfo(this.activity, info);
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
        ForAllActivity.callShowMessageDialog(this.activity, msg);
    }

    @Override
    public void onNeedPermission() {
        Log.e("ROM_DEBUG", "requestInstallPermission");
        Uri packageUri = Uri.parse("package:" + this.activity.getPackageName());
        // This settings action lets the user allow this package to install apps. Launching it with
        // ForAllActivity.requestCode delivers the user's return to the activity's
        // onActivityResult.
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri);
        this.activity.startActivityForResult(intent, ForAllActivity.requestCode);
    }
}
