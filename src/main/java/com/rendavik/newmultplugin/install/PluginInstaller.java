/*
 * Decides, each time start runs, whether the plugin app should be installed fresh into the
 * VirtualCore framework, reinstalled as an update, handed to downloadUpgrade, or launched as it
 * is. start checks the licence, reads the plugin package name and builds appInfo from it. It then
 * compares the APK's ABI (appInfo.is64bit) with the host's ABI, and the version saved by
 * InstallPrefs with appInfo.versionName. Update paths go through performUpdate, which lets
 * updateAbiIfChanged pick install or downloadUpgrade and then clears the pay-update flag in
 * PayUpdatePrefs. performUpdate and updateAbiIfChanged read the appInfo field, so they only work
 * after start has set it.
 */
package com.rendavik.newmultplugin.install;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.rendavik.newmultplugin.AbiUtil;
import com.rendavik.newmultplugin.InstallPrefs;
import com.rendavik.newmultplugin.utils.PayUpdatePrefs;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstalledAppInfo;

public class PluginInstaller extends BaseInstaller {
    private String sdkVersion = "8.8";


    public PluginInstaller(Activity activity, InstallCallback callback) {
        super(activity, callback);
    }

    /**
     * Runs the ABI-aware reinstall first and only then writes "0" to the pay-update flag. A later
     * start therefore takes the performUpdate branch at the flag check unless the flag is set to
     * "1" again.
     */
    private void performUpdate(String pkgName, boolean hostIs64bit, boolean abiChanged) {
        this.updateAbiIfChanged(hostIs64bit);
        PayUpdatePrefs.setPayUpdateFlag("0");
    }

    @Override
    public int getBitness() {
        return 8;
    }

    @Override
    public void start() {
        Log.d("ROM_DEBUG", "初始化...");
        // When the licence check fails, every other step is skipped. Each failure branch in start
        // ends in reportError, and nothing is installed or launched.
        if (!AppUtils.isLicensed(this.activity)) {
            this.reportError("请制作分身，当前安装包无法使用");
        } else {
            // A null or empty name means the package name could not be read, and start stops here.
            String pluginPkgName = AppUtils.readPluginPackageName(this.activity);
            if (TextUtils.isEmpty(pluginPkgName)) {
                this.reportError("安装失败，读取apks文件错误");
            } else {
                // A null appInfo ends start with an error. Past this check appInfo is non-null,
                // which performUpdate and updateAbiIfChanged rely on.
                this.appInfo = AppUtils.buildAppInfo(this.activity, pluginPkgName);
                if (this.appInfo == null) {
                    Log.d("ROM_DEBUG", "运行应用未安装-->" + pluginPkgName);
                    this.reportError("请安装官方应用!");
                } else {
                    // Looks the plugin up inside the virtual framework for user 0. A null result
                    // means it has never been installed there.
                    InstalledAppInfo installedAppInfo = VirtualCore.get().getInstalledAppInfo(pluginPkgName, 0);
                    Log.d("ROM_DEBUG", "运行应用包名-->" + pluginPkgName);
                    Log.d("ROM_DEBUG", "官方应用是-->" + (this.appInfo.is64bit ? "64位" : "32位"));
                    // The host ABI is read for this activity's own package, so the comparisons
                    // below are between the official APK and the host.
                    boolean hostIs64bit = AbiUtil.is64BitPackage(this.activity, this.activity.getPackageName());
                    Log.d("ROM_DEBUG", "宿主应用是-->" + (hostIs64bit ? "64位" : "32位") + this.activity.getPackageName());
                    if (installedAppInfo == null) {
                        Log.d("ROM_DEBUG", "未在框架中安装应用");
                        // A fresh install happens only when the ABIs match, for example a 64-bit
                        // APK with a 64-bit host. A 32-bit APK with a 64-bit host goes to
                        // downloadUpgrade with the APK's ABI instead.
                        if (this.appInfo.is64bit == hostIs64bit) {
                            this.install(this.appInfo.path, this.appInfo.packageName, this.appInfo.is64bit, this.appInfo.versionName);
                        } else {
                            this.downloadUpgrade(this.appInfo.is64bit, this.activity);
                        }

                    } else {
                        // The clone is installed but the APK's ABI differs from the host's. If the
                        // saved version differs, the flag chooses between downloadUpgrade (when it
                        // is "1", after which it is reset to "0") and performUpdate, and start
                        // returns without launching. If the saved version matches, control falls
                        // through to the version check below.
                        if (this.appInfo.is64bit != hostIs64bit) {
                            Log.i("ROM_DEBUG", "APK包升级了64位");
                            if (!InstallPrefs.getInstance().getSavedVersion(this.activity).equals(this.appInfo.versionName)) {
                                // The null check comes first because getPayUpdateFlag returns null
                                // both when the key is absent and when it holds an empty value.
                                if (PayUpdatePrefs.getPayUpdateFlag() != null && PayUpdatePrefs.getPayUpdateFlag().equals("1")) {
                                    this.downloadUpgrade(this.appInfo.is64bit, this.activity);
                                    PayUpdatePrefs.setPayUpdateFlag("0");
                                } else {
                                    this.performUpdate(pluginPkgName, hostIs64bit, true);
                                }

                                return;
                            }

                            Log.i("ROM_DEBUG", "版本一致无需升级");
                        }

                        // This is a plain string comparison. An equal version launches the clone;
                        // any difference, such as saved "1.0" against "1.1", triggers
                        // performUpdate instead of a launch.
                        String savedVersion = InstallPrefs.getInstance().getSavedVersion(this.activity);
                        Log.i("ROM_DEBUG", "office| versionName:" + this.appInfo.versionName + ", versionCode:" + this.appInfo.versionCode);
                        Log.i("ROM_DEBUG", "appInVA| versionName:" + savedVersion);
                        if (savedVersion.equals(this.appInfo.versionName)) {
                            Log.d("ROM_DEBUG", "分身无更新");
                            this.launchApp(pluginPkgName);
                        } else {
                            Log.i("ROM_DEBUG", PayUpdatePrefs.getPayUpdateFlag() + "  ");
                            this.performUpdate(pluginPkgName, hostIs64bit, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the ABI that isSupportedAbi reports for the installed package with the new APK's
     * ABI. If they match, it reinstalls straight away. If they differ, it reinstalls only when the
     * host's ABI also equals the new APK's ABI, and otherwise calls downloadUpgrade. Example:
     * clone 32-bit, new APK 64-bit and host 32-bit leads to downloadUpgrade; the same case with a
     * 64-bit host reinstalls.
     */
    private void updateAbiIfChanged(boolean hostIs64bit) {
        boolean cloneIs64bit = isSupportedAbi(this.activity, this.appInfo.packageName);
        if (this.appInfo.is64bit != cloneIs64bit) {
            Log.d("ROM_DEBUG", "分身有更新但官方新包ABI改变了，分身ABI=" + (cloneIs64bit ? "64位" : "32位，") + "官方新版ABI=" + (this.appInfo.is64bit ? "64位" : "32位"));
            if (hostIs64bit != this.appInfo.is64bit) {
                this.downloadUpgrade(this.appInfo.is64bit, this.activity);
            } else {
                Log.d("ROM_DEBUG", "分身开始更新...1");
                this.install(this.appInfo.path, this.appInfo.packageName, this.appInfo.is64bit, this.appInfo.versionName);
            }
        } else {
            Log.d("ROM_DEBUG", "分身开始更新...2");
            this.install(this.appInfo.path, this.appInfo.packageName, this.appInfo.is64bit, this.appInfo.versionName);
        }

    }

    /**
     * Receives the result strings that PayUpdateManager's binder callback stubs pass on.
     */
    public interface PayUpdateCallback {
        void callback(String result);
    }
}
