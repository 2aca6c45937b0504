/*
 * After an APK patch succeeds, stores the patched path on MainActivity2 and passes it to
 * access$3800; a failed patch is ignored.
 */
package com.rendavik.newmultplugin;

class MainCallback implements ApkPatcher.PatchCallback {
    final MainActivity2 activity;
    MainCallback(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onPatched(boolean result, String apkPath) {
        if (result) {
            this.activity.apkPath = apkPath;
            MainActivity2.access$3800(this.activity, apkPath);
        }
    }
}
