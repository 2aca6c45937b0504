/*
 * Runs one install on a background thread. It reports onInstalled first, removes any existing copy
 * of the package from VirtualCore, and installs the APK at the installer's bitness. On success it
 * saves version and bitness and launches the app; otherwise it reports an error.
 */
package com.rendavik.newmultplugin.install;

import android.util.Log;

import com.rendavik.newmultplugin.InstallPrefs;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstallResult;

class InstallThread extends Thread {
    final   String version;
    final String packageName;
    final   String apkPath;
    final    BaseInstaller installer;
    final   boolean  is64bit;

    InstallThread(BaseInstaller installer, String packageName, String apkPath, String version,  boolean is64bit) {
        this.installer = installer;
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.version = version;
        this.is64bit = is64bit;

    }

    @Override
    public void run() {
        // onInstalled fires before installation, using whatever appInfo the installer holds.
        installer.notifyInstalled(installer.appInfo);

        if(   VirtualCore.get().isAppInstalled(packageName) ){
            Log.i("ROM_DEBUG",  "Installer"+VirtualCore.get().uninstallPackage(packageName));
        }

        InstallResult result = VirtualCore.get().installPackage(apkPath, installer.getBitness());
        Log.e("ROM_DEBUG", "result:"+result);
        if (result.isSuccess) {
            //安装成功
        InstallPrefs.getInstance().saveInstallInfo(installer.activity,   version,    is64bit);
            installer.launchApp(packageName);
        } else {
            installer.reportError("安装失败");
        }


    }
}
