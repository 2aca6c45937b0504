/*
 * Shared install-and-launch flow for an installer bound to one Activity. install hands the work to
 * an InstallThread, which installs the APK into VirtualCore and then calls launchApp. launchApp
 * starts the app's launch intent and, on success, replaces the hosting activity. downloadUpgrade
 * patches an APK through ApkPatcher, stores its path in apkPath and installs it. On Android 8.0
 * and later, a missing unknown-sources permission is reported so that checkInstallPermission can
 * retry the same path later.
 */
package com.rendavik.newmultplugin.install;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rendavik.newmultplugin.AbiUtil;
import com.rendavik.newmultplugin.ForAllActivity;
import com.rendavik.newmultplugin.ApkPatcher;
import com.rendavik.newmultplugin.InstallPrefs;
import com.rendavik.newmultplugin.OverSeaActivity;
import com.rendavik.newmultplugin.bean.AppInfo;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.ipc.VActivityManager;
import com.lody.virtual.helper.utils.VLog;
import com.lody.virtual.remote.InstalledAppInfo;

import java.util.Set;

/**
 * Base for installers. Subclasses supply start and getBitness. Callbacks go through the
 * activity's UI thread, except the open results.
 */
public abstract class BaseInstaller {
  /**
   * Empty until downloadUpgrade succeeds; checkInstallPermission installs only when it is
   * non-empty.
   */
  protected String  apkPath="";
  protected Activity activity;
    private InstallCallback callback;
   /**
    * InstallThread passes this unchanged to onInstalled before installation starts.
    */
   protected AppInfo appInfo;


   public BaseInstaller(Activity activity, InstallCallback callback){
       this.activity = activity;
       this.callback = callback;
   }

    /**
     * 这个方法的意思就是启动一个分身的app
     * @param packageName 需要开启的分身app包名
     */
    protected void launchApp(String packageName){
        Log.i("ROM_DEBUG", "正在启动分身");

        Intent launchIntent = VirtualCore.get().getLaunchIntent(packageName, 0);
        // Registers uiCallback on the intent before it is started, so VirtualCore's open and
        // failure reports reach notifyAppOpened and notifyOpenFailed.
        VirtualCore.get().setUiCallback(launchIntent, uiCallback);
        activity.runOnUiThread(() -> {
            VLog.d("ROM_DEBUG", "launchVApp->intent=" + launchIntent);
            // Runs on the UI thread, while the code above runs on the caller's thread, usually the
            // InstallThread.
            int res =   VActivityManager.get().startActivity(launchIntent, 0);
            Log.i("ROM_DEBUG", "跳转值"+res);
            // A positive result counts as launched. The current activity is finished and a new one
            // of the same kind is started: OverSeaActivity if it was one, otherwise ForAllActivity.
            if (res >0){
                //跳转
                activity.finish();
                if(activity instanceof  OverSeaActivity){
                    activity.startActivity(new Intent(activity, OverSeaActivity.class));

                }else{
                    activity.startActivity(new Intent(activity,  ForAllActivity.class));

                }

            }

        });

    }


    protected void reportError(String msg) {
        Log.e("ROM_D", "onInstallError="+msg);
        if (callback !=null){
            activity.runOnUiThread(()->callback.onInstallError(msg));


        }
    }

    protected void notifyNeedPermission() {

        if (callback !=null){
            activity.runOnUiThread(()->callback.onNeedPermission());
        }

    }

    private void installApk(String path){
        // On Android 8.0 and later without the permission, this only raises onNeedPermission.
        // apkPath is already set, so checkInstallPermission can install later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android8.0以上需要特殊处理
            //先判断时候由安装未知源的权限
            boolean hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();//来自PackageManager
            if (hasInstallPermission) {
                //有权限，开始安装应用程序
                Log.i("ROM_DEBUG", "8.0手机已经拥有安装未知来源应用的权限，直接安装！");
                ApkPatcher.installApk(activity,path);
            } else {
                //无权限，通知需要权限
                notifyNeedPermission();
            }
        } else {
            //但8.0以下就不需要特殊处理了
            ApkPatcher.installApk(activity,path);

        }
    }


    public void checkInstallPermission(){
        //对于8.0安装未知应用的权限处理
        //8.0手机安装时会判断一次是否有安装未知来源应用的权限
        boolean hasInstallPermission=true;
        // Below Android 8.0 the permission is taken as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
        }
        Log.e("ROM_D", "hasInstallPermissionhasInstallPermission-"+hasInstallPermission);

        if (!hasInstallPermission){
            // Without the permission this reports an install error, not onNeedPermission.
            reportError("请开启安装权限");
        }else {
            if (!TextUtils.isEmpty(apkPath)){
                ApkPatcher.installApk(activity,apkPath);
            }
         }


    }

    public void install(   String appPath, String packageName, boolean is64bit,  String version) {
        // Returns at once, and the install runs on a new thread. The constructor takes the package
        // name before the path, the reverse of this method's order.
        new InstallThread(this,  packageName, appPath, version, is64bit).start();
    }

     protected void notifyInstalled(AppInfo appInfo) {
       if (this.callback !=null){
           activity.runOnUiThread(()->callback.onInstalled(appInfo));

        }

    }

    protected void notifyOpenFailed(String packageName, int result) {
            if (callback !=null){
                this.callback.onOpenFailed(packageName, result);
            }
    }

    protected void notifyAppOpened(String packageName, int result) {
        if (callback !=null){
            this.callback.onAppOpened(packageName, result);
        }
    }

    public abstract void start() ;


    public abstract int getBitness();



    /**
     * Created with each installer and forwards VirtualCore's open results to the notify methods,
     * which drop them when there is no callback.
     */
    protected final   VirtualCore.UiCallback uiCallback =  new VirtualCore.UiCallback() {
        @Override
        public void onAppOpened(String packageName, int res) {
            //开启分身之后
            Log.i("ROM_DEBUG", "onAppOpened-->");
            notifyAppOpened(packageName, res);
        }

        @Override
        public void onOpenFailed(String packageName, int result) {
            Log.i("ROM_DEBUG", "onOpenFailed");
           notifyOpenFailed(packageName, result);
        }
    };




    public boolean isSupportedAbi(Context context,  String packageName) {


        // A 32-bit installer answers from the saved 64-bit flag in InstallPrefs and does not
        // inspect the package.
        if (getBitness()==  32){
            return InstallPrefs.getInstance().isSaved64Bit(context);


        }else{
            InstalledAppInfo installedAppInfo = VirtualCore.get().getInstalledAppInfo(packageName, 0);

            // Otherwise the package must already be installed in VirtualCore. Its APK's native
            // ABIs must be readable, the device must be on API 21 or later, and the set must
            // contain a 64-bit ABI; any failed step gives false.
            if (installedAppInfo ==null)return  false;
            String path =  installedAppInfo.apkPath;
            Log.e("mylog", "is64bit-->"+path);
            Set<String> set = AbiUtil.getNativeLibAbis(path);
            if(set ==null){
                Log.e("mylog",   "set == null");

                return  false;
            }else{
                Log.e("mylog", "is64bit-set->"+set);
            }

            if (Build.VERSION.SDK_INT <Build.VERSION_CODES.LOLLIPOP){
                return  false;
            }
            return AbiUtil.has64BitAbi(set);

        }

    }


    /**
     * 自升级
     */
    protected void  downloadUpgrade(final boolean is64bit, final Context context){
        ApkPatcher.getInstance().patchAsync(is64bit,context,
                (result, path) -> {
                    if (result){
                        //生成apk并且安装
                        apkPath =path;
                        installApk(path);
                    }else{
                        reportError("自升级下载失败,请重试!");
                    }


                });
    }


}
