/*
 * Starts a cloned copy of an installed app inside the VirtualCore container, installing or
 * updating the clone first when needed. onCreate keeps a single task-root instance, loads the
 * target's AppInfo from the database (building and saving it from the package manager the first
 * time) and hands off to initViews. One hard-coded package goes through host binding, a membership
 * check and a storage-permission request before InstallManager runs with installCallback. Any
 * other package goes straight to launchOrInstallApp. Other classes in the package reach the
 * private steps through the static call* methods and requestPermissionAndRetry.
 */
package com.rendavik.newmultplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.permissions.PermissionHelper;

import com.huihu.multplugin00.R;
import com.rendavik.newmultplugin.bean.AppInfo;
import com.rendavik.newmultplugin.db.AppInfoDbHelper;
import com.rendavik.newmultplugin.install.AppUtils;
import com.rendavik.newmultplugin.install.InstallCallback;
import com.rendavik.newmultplugin.install.InstallManager;
import com.rendavik.newmultplugin.utils.HostStateManager;
import com.rendavik.newmultplugin.utils.PayUpdateManager;
import com.rendavik.newmultplugin.widget.EatBeansView;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.ipc.VActivityManager;
import com.lody.virtual.helper.compat.BuildCompat;
import com.lody.virtual.remote.InstallResult;
import com.lody.virtual.remote.InstalledAppInfo;

public class ForAllActivity extends Activity {
    /**
     * Built on this activity and handed to InstallManager.start from both branches of the
     * permission result in requestStoragePermission.
     */
    final InstallCallback installCallback = new ActivityInstallCallback(this);
    /**
     * Assigned only in initViews, so it stays null for an instance that onCreate finished early;
     * onPause, onResume and onDestroy use that null check to tell the two apart.
     */
    private EatBeansView loadingAnim;
    private ImageView appIcon;
    private TextView appNameText, loadStatusText;
    /**
     * Null when the target package is neither saved in the database nor installed on the device;
     * launchOrInstallApp then shows a dialog instead of installing.
     */
    private AppInfo appInfo;
    /**
     * Not final and static, so a change made here applies to every instance that compares against
     * it in onActivityResult.
     */
    static int requestCode = 200;
    /**
     * Attached to each launch intent with setUiCallback before the clone starts. onAppOpened
     * finishes this activity once the clone is showing, while onOpenFailed only logs, leaving the
     * loading screen in place.
     */
    private final VirtualCore.UiCallback uiCallback = new VirtualCore.UiCallback() {
        @Override
        public void onAppOpened(String packageName, int userId) {
            Log.i("ROM_DEBUG", "[onAppOpened] " + packageName + ", userId:" + userId);
            finish();
        }

        @Override
        public void onOpenFailed(String packageName, int userId) {
            Log.i("ROM_DEBUG", "[onOpenFailed] " + packageName + ", userId:" + userId);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("ROM_DEBUG", "onActivityResult");
        // The parameter hides the static field, so ForAllActivity.requestCode reads the static
        // value 200. Only that result is passed on to InstallManager.
        if (requestCode == ForAllActivity.requestCode) {
            InstallManager.getInstance().checkInstallPermission();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this instance is not the root of its task it sits on top of another activity, so it
        // closes rather than starting a second launch.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // An existing task was only brought to the front; nothing to start again
        final boolean isBroughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        if (isBroughtToFront) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Must run before initViews, which logs appInfo and, through launchOrInstallApp, branches
        // on whether it is null.
        appInfo = loadAppInfo();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared install and binding state so the next launch starts with fresh binds.
        // An instance that onCreate closed early (loadingAnim is null) leaves the running one's.
        if (loadingAnim != null) {
            InstallManager.reset();
            HostStateManager.getInstance().unbindIfBound();
            PayUpdateManager.getInstance().unbindIfBound();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingAnim != null) {
            loadingAnim.stopAnim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loadingAnim != null) {
            loadingAnim.startAnim();
        }
    }

    /**
     * Install readiness is checked first: when InstallPrefs is not ready the host is never bound
     * and the flow goes straight to the permission request. When ready and already connected, the
     * membership check runs at once; otherwise binding starts with a HostBindCallback built on
     * this activity.
     */
    private void connectHostAndStart() {
        // This check only decides whether a log line is written; it does not change the flow.
        if (PayUpdateManager.getInstance().isConnected()) {
            Log.i("ROM_DEBUG", "正在连接connect1" + HostStateManager.getInstance().isConnected());
        }
        Log.i("ROM_DEBUG", "正在连接connect2" + HostStateManager.getInstance().isConnected());
        if (InstallPrefs.getInstance().isInstallReady()) {
            if (!HostStateManager.getInstance().isConnected()) {
                Log.i("ROM_DEBUG", "before HostStateProxy.get().bind2Activity");
                HostStateManager.getInstance().bindToActivity(this, new HostBindCallback(this));
            } else {
                checkMemberAndContinue();
            }
        } else {
            requestStoragePermission();
        }
    }

    private void initViews() {
        loadingAnim = findViewById(R.id.loading_anim);
        appIcon = findViewById(R.id.app_icon);
        appNameText = findViewById(R.id.app_name);
        loadStatusText = findViewById(R.id.tv_loadStatus);
        try {
            String currentPackageName = AppUtils.readPluginPackageName(this);
            Log.d("ROM_DEBUG", "运行应用包名-->" + currentPackageName);
            Log.d("ROM_DEBUG", "官方应用是-->" + (appInfo != null ? (appInfo.is64bit ? "64位" : "32位") : "未安装"));
            boolean isCurrentPackage64Bit = AbiUtil.is64BitPackage(this, getPackageName());
            Log.d("ROM_DEBUG", "宿主应用是-->" + (isCurrentPackage64Bit ? "64位" : "32位"));
            // Only this hard-coded package goes through host binding and the membership check; any
            // other name launches or installs the clone directly. A null package name makes equals
            // throw, which lands in the catch below.
            if (currentPackageName.equals("com.tencent.mm")) {
                connectHostAndStart();
            } else {
                launchOrInstallApp();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog("初始化失败，请检测错误！");
        }
    }

    /**
     * runOnUiThread lets this be reached from a callback thread; on the UI thread the block runs
     * immediately. An expired membership replaces this screen with MemberExpirationActivity,
     * otherwise the permission step follows.
     */
    private void checkMemberAndContinue() {
        if (isMemberOutOfDate()) {
            runOnUiThread(() -> {
                startActivity(new Intent(ForAllActivity.this, MemberExpirationActivity.class));
                finish();
            });
        } else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        Log.i("ROM_DEBUG", "[doNextJob] Enter");
        String[] permissions;
        // From R on, MANAGE_EXTERNAL_STORAGE is requested as well as the two runtime storage
        // permissions.
        if (BuildCompat.isR()) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        // On R and later the install starts whatever the result v is; below R a denial shows a
        // dialog instead, and its button closes the activity.
        new PermissionHelper(this).request(permissions).subscribe(v -> {
            Log.i("ROM_DEBUG", "[getExternalFilesDir]: " + getExternalFilesDir("").getAbsolutePath());
            Log.i("ROM_DEBUG", "[getExternalCacheDir]: " + getExternalCacheDir().getAbsolutePath());
            if (BuildCompat.isR()) {
                InstallManager.start(this, installCallback);
            } else {
                if (v) {
                    InstallManager.start(this, installCallback);
                } else {
                    showMessageDialog("请允许存储权限后重试！");
                }
            }
        });
    }

    /**
     * Returns false when install prefs are not ready, so that case never reaches the expiry
     * screen. A missing host connection counts as expired (true); only a connected host is asked
     * for the real answer.
     */
    private boolean isMemberOutOfDate() {
        Log.i("ROM_DEBUG12", "isMemberOutOfDate00" + HostStateManager.getInstance().isMemberOutOfDate());
        if (!InstallPrefs.getInstance().isInstallReady()) {
            Log.i("ROM_DEBUG12", "isMemberOutOfDate11false");
            return false;
        } else if (!HostStateManager.getInstance().isConnected()) {
            Log.i("ROM_DEBUG12", "isMemberOutOfDate22true");
            return true;
        } else {
            Log.i("ROM_DEBUG12", "isMemberOutOfDate33" + HostStateManager.getInstance().isMemberOutOfDate());
            return HostStateManager.getInstance().isMemberOutOfDate();
        }
    }

    /**
     * The only button finishes the activity, so each message shown here ends the current launch
     * attempt once confirmed.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ForAllActivity.this);
        builder.setTitle("系统提示：")
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    Log.e("ROM_DEBUG", "click");
                    finish();
                });
        builder.show();
    }

    /**
     * Needs the views from initViews and a non-null info; both callers inside this class pass the
     * loaded appInfo.
     */
    private void showAppInfo(AppInfo appInfo) {
        loadStatusText.setText("正在启动...");
        appIcon.setImageDrawable(appInfo.getIcon(ForAllActivity.this));
        appNameText.setText(appInfo.name);
        loadingAnim.startAnim();
    }

    /**
     * A saved database record always wins. Only when none exists is one built from the installed
     * package and saved, so later comparisons use the saved versionCode until a successful install
     * rewrites it. Returns null, saving nothing, when the package is not on the device.
     */
    private AppInfo loadAppInfo() {
        AppInfo appInfo = AppInfoDbHelper.getAppInfo(ForAllActivity.this);
        if (appInfo == null) {
            appInfo = new AppInfo();
            String packageName = AppUtils.readPluginPackageName(ForAllActivity.this);
            PackageInfo packageInfo = PackageUtils.findInstalledPackage(ForAllActivity.this, packageName);
            if (packageInfo == null) {
                return null;
            }
            boolean is64bit = AbiUtil.is64BitPackage(ForAllActivity.this, packageName);
            PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            appInfo.packageName = packageName;
            appInfo.versionCode = packageInfo.versionCode;
            appInfo.name = applicationInfo.loadLabel(pm);
            // publicSourceDir is preferred, with sourceDir as the fallback when it is null.
            String path = applicationInfo.publicSourceDir;
            if (path == null) {
                path = applicationInfo.sourceDir;
            }
            appInfo.path = path;
            appInfo.is64bit = is64bit;
            AppInfoDbHelper.saveAppInfo(ForAllActivity.this, appInfo);
        }
        return appInfo;
    }

    private void launchOrInstallApp() {
        if (appInfo == null) {
            showMessageDialog("请安装官方应用!");
            return;
        }
        showAppInfo(appInfo);
        // Both the clone lookup and the launch intents below use user id 0.
        InstalledAppInfo installedAppInfo = VirtualCore.get().getInstalledAppInfo(appInfo.packageName, 0);
        final PackageInfo packageInfo = PackageUtils.findInstalledPackage(ForAllActivity.this, appInfo.packageName);
        boolean needUpdate = false;
        if (installedAppInfo != null) {
            Log.i("ROM_DEBUG", "已经安装了,这里直接启动");
            // A package missing from the device counts as version 0. Example: stored 100, device
            // 120 gives 100 < 120, so the clone is rebuilt; stored 120, device 120 launches the
            // existing clone.
            int currentVersionCode = packageInfo != null ? packageInfo.versionCode : 0;
            // The stored version is not older than the installed one: launch the existing clone
            if (appInfo.versionCode >= currentVersionCode) {
                // The launch intent is built and the callback attached on a worker thread; only
                // startActivity and the transition override are posted back to the UI thread.
                new Thread(() -> {
                    Intent intent = VirtualCore.get().getLaunchIntent(appInfo.packageName, 0);
                    VirtualCore.get().setUiCallback(intent, uiCallback);
                    runOnUiThread(() -> {
                        Log.i("ROM_DEBUG", "before call VActivityManager.get().startActivity by getLaunchIntent()");
                        VActivityManager.get().startActivity(intent, 0);
                        ForAllActivity.this.overridePendingTransition(0, 0);
                    });
                }).start();
                return;
            }
            needUpdate = true;
        }
        // Reaching this point means either no clone exists or needUpdate was set, so this branch
        // always runs here.
        if (installedAppInfo == null || needUpdate) {
            Log.i("ROM_DEBUG", "未安装或者需要升级,开始制作分身");
            new Thread(() -> {
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    String publicSourceDir = applicationInfo.publicSourceDir;
                    if (publicSourceDir == null) {
                        publicSourceDir = applicationInfo.sourceDir;
                    }
                    // An empty install path stops the install with a dialog before installPackage
                    // is called.
                    if (publicSourceDir.equals("")) {
                        runOnUiThread(() -> showMessageDialog("请安装官方微信"));
                        return;
                    }
                    Log.i("ROM_DEBUG", "[installPackage] before");
                    // Runs on the worker thread with the device's APK path; the second argument is
                    // passed through unchanged.
                    InstallResult result = VirtualCore.get().installPackage(publicSourceDir, 32);
                    Log.i("ROM_DEBUG", "[installPackage] after, result.isSuccess:" + result.isSuccess);
                    if (result.isSuccess) {
                        Intent intent = VirtualCore.get().getLaunchIntent(appInfo.packageName, 0);
                        // A preOpt failure is only printed; the launch still goes ahead.
                        try {
                            VirtualCore.get().preOpt(appInfo.packageName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        VirtualCore.get().setUiCallback(intent, uiCallback);
                        // The launch is posted to the UI thread while the worker goes on to save
                        // the new versionCode and path, so the next launch compares equal versions
                        // and skips reinstalling.
                        runOnUiThread(() -> {
                            VActivityManager.get().startActivity(intent, 0);
                            ForAllActivity.this.overridePendingTransition(0, 0);
                        });
                        appInfo.versionCode = packageInfo.versionCode;
                        appInfo.path = publicSourceDir;
                        AppInfoDbHelper.saveAppInfo(ForAllActivity.this, appInfo);
                    } else {
                        Log.e("ROM_DEBUG", "result.isSuccess" + result.isSuccess);
                        Log.e("ROM_DEBUG", "install error-->" + result.error);
                        runOnUiThread(() -> showMessageDialog("安装失败"));
                    }
                } else {
                    // The target package is no longer on the device, so there is no APK to install
                    // from.
                    runOnUiThread(() -> showMessageDialog("安装失败"));
                }
            }).start();
        }
    }

    /**
     * Package-private so other classes in the package can call it.
     */
    final void requestPermissionAndRetry() {
        // If the host is installed, the user is asked to allow and retry. Otherwise the
        // host download dialog is shown.
        if (HostStateManager.getInstance().isHostInstalled()) {
            Toast.makeText(ForAllActivity.this, "请允许,然后再试一次", Toast.LENGTH_LONG).show();
        } else {
            // The dialog gets a BrowserOpenCallback built on this activity.
            PackageUtils.showDownloadHostDialog(this, new BrowserOpenCallback(this));
        }
    }

    /**
     * Static bridges give other classes in the package access to this activity's private steps,
     * each forwarding to the matching private method of the given activity.
     */
    static void callCheckMemberAndContinue(ForAllActivity activity) {
        activity.checkMemberAndContinue();
    }

    static void callShowAppInfo(ForAllActivity activity, AppInfo info) {
        activity.showAppInfo(info);
    }

    static void callShowMessageDialog(ForAllActivity activity, String message) {
        activity.showMessageDialog(message);
    }
}
