/*
 * Decides whether the plugin may start installing, through a chain of checks. On create it loads
 * or builds the cached AppInfo for the plugin's target package and shows the loading view. It then
 * reads a package name from the apk.s asset and confirms that package and a fixed host package are
 * installed. If both are present, it starts the host's background activity for a result. A result
 * code of 3 with a true "sub" extra leads to the storage permission request. A grant, or any
 * answer on Android R and later, starts InstallManager with the shared listener. Failures end in
 * dialogs that finish the activity or open the store or the host's VIP screen.
 */
package com.rendavik.newmultplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.permissions.PermissionHelper;

import com.huihu.multplugin00.R;
import com.rendavik.newmultplugin.bean.AppInfo;
import com.rendavik.newmultplugin.db.AppInfoDbHelper;
import com.rendavik.newmultplugin.install.AppUtils;
import com.rendavik.newmultplugin.install.InstallCallback;
import com.rendavik.newmultplugin.install.InstallManager;
import com.rendavik.newmultplugin.widget.TwoGearsView;
import com.lody.virtual.helper.compat.BuildCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OverSeaActivity extends Activity {


    /**
     * Results arriving with this request code make onActivityResult re-run InstallManager's
     * install permission check.
     */
    static int installRequestCode=200;
    /**
     * Target of the dialogs' buttons. checkAndStartHost first sets it to the asset's name, then
     * overwrites it with the fixed host package once the first check passes, so the dialogs use
     * whichever value was set last.
     */
    private String hostPackage="";

    private AppInfo appInfo;
    private TwoGearsView loadingView;

    /**
     * Created once per activity and passed to InstallManager.start each time the permission step
     * succeeds.
     */
    final InstallCallback installListener = new OverSeaInstallListener(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the host background activity started in checkAndStartHost, and
        // only its result code 3 is read for the "sub" flag.
        if(requestCode == 2 && resultCode == 3) {//判断VIP
            Bundle bundle = data.getExtras();
            boolean sub = bundle.getBoolean("sub");
            Log.e("Service","sub=====================>"+sub);
            if(sub){
                requestStoragePermission();
            }else{
                showVipDialog("You have not subscribed!");
            }
        } else if (requestCode == installRequestCode) {
            InstallManager.getInstance().checkInstallPermission();
        }
    }

    /**
     * Throws IOException when the apk.s asset cannot be opened or read; initialize catches it and
     * shows the VIP dialog.
     */
    private void checkAndStartHost() throws IOException {

        //读取apk.s中的包名
        StringBuffer stringBuffer = new StringBuffer();
        try (InputStream is = this.getAssets().open("apk.s");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is))) {
            String str;
            // Lines are joined without separators, so a multi-line asset yields one continuous
            // string.
            while((str = bufferedReader.readLine()) != null){
                stringBuffer.append(str);
            }
        }
        hostPackage=stringBuffer.toString();
        // Drops the first two characters only when there are more than two; for example, a
        // 12-character value becomes 10 characters, while a value of length 2 or less is kept as
        // read.
        if (!hostPackage.isEmpty()&&hostPackage.length()>2){
            hostPackage=hostPackage.substring(2);
        }

        //判断是否安装该应用
        boolean installedOfficial = PackageUtils.isPackageInstalled(this, hostPackage);
        if(!installedOfficial) {
            showErrorDialog("Please install the square application first.");
            return;
        }

        hostPackage="com.cloner.android";
        //判断是否安装宿主
        boolean installedCloner = PackageUtils.isPackageInstalled(this, hostPackage);
        if(!installedCloner) {
            showErrorDialog("Please install the host application first.");
            return;
        }


        // Starts the host after 150 ms on the main looper; its answer returns to onActivityResult
        // under request code 2.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent();
            intent.setClassName(hostPackage, "com.cloner.android.activity.BackgroundActivity");
            intent.setAction(hostPackage+".background");
            startActivityForResult(intent, 2);
        }, 150);

    }

    private void showErrorDialog(String msg) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(OverSeaActivity.this);
            builder.setTitle("Tips：")
                    .setMessage(msg)
                    .setNegativeButton("Sign Out", (dialog1, which) -> finish())
                    .setPositiveButton("DownLoad", (dialog2, which) -> {
                        // With an empty package the DownLoad button only closes the dialog.
                        if (!TextUtils.isEmpty(hostPackage)) {
                            try {
                                // 直接跳到对应的Google市场页面下进行下载
                                Uri uri = Uri.parse("market://details?id=" + hostPackage);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(this, "Something error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            builder.show();
        });

    }

    private void initialize() {
        try {
            //加载
            appInfo = loadAppInfo();
            // Runs after appInfo is assigned so the icon can be set; a null appInfo leaves the
            // icon unchanged.
            setLoadingVisible(true);

            Log.d("ROM_DEBUG", "运行应用包名-->" + AppUtils.readPluginPackageName(OverSeaActivity.this));
            Log.d("ROM_DEBUG", "官方应用是-->" + ((appInfo != null) ? (appInfo.is64bit ? "64位" : "32位") : "未安装"));
            boolean hostIs64bit = AbiUtil.is64BitPackage(OverSeaActivity.this, getPackageName());
            Log.d("ROM_DEBUG", "宿主应用是-->" + (hostIs64bit ? "64位" : "32位"));

            checkAndStartHost();
        } catch (Exception e) {
            e.printStackTrace();
            showVipDialog("Get something wrong!");
        }
    }

    /**
     * Returns the cached record when the database has one. Otherwise it builds a record from
     * PackageManager data for the plugin's package and saves it. If that package is not installed,
     * it returns null without saving, so the lookup repeats on the next launch.
     */
    private AppInfo loadAppInfo() {
        AppInfo appInfo = AppInfoDbHelper.getAppInfo(this);
        if (appInfo == null) {
            appInfo = new AppInfo();
            //获取插件运行应用
            String packageName=AppUtils.readPluginPackageName(OverSeaActivity.this);
            PackageInfo installedPackage = PackageUtils.findInstalledPackage(this, packageName);
            if (installedPackage == null) {
                return null;
            }
            boolean is64bit = AbiUtil.is64BitPackage(this, packageName);
            PackageManager pm = this.getPackageManager();
            ApplicationInfo applicationInfo = installedPackage.applicationInfo;
            appInfo.packageName = packageName;
            appInfo.versionCode = installedPackage.versionCode;
            appInfo.name = applicationInfo.loadLabel(pm);
            // Prefers publicSourceDir and falls back to sourceDir when it is null.
            appInfo.path = (applicationInfo.publicSourceDir != null ? applicationInfo.publicSourceDir : applicationInfo.sourceDir);
            appInfo.is64bit = is64bit;

            AppInfoDbHelper.saveAppInfo(this, appInfo);
        }
        return appInfo;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oversea);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Hides the loading view and stops its animation before InstallManager's state is reset.
        setLoadingVisible(false);
        InstallManager.reset();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // loadingView stays null until setLoadingVisible has run, hence the check here and in
        // onResume.
        if (loadingView != null) {
            loadingView.stopAnim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loadingView != null) {
            loadingView.startAnim();
        }
    }

    private void requestStoragePermission() {
        String[] permission = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",};
        // On Android R and later the request also includes MANAGE_EXTERNAL_STORAGE.
        if (BuildCompat.isR()) {
            permission = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.MANAGE_EXTERNAL_STORAGE"};
        }
        new PermissionHelper(this).request(permission).subscribe(granted -> {
            Log.i("ROM_DEBUG", "[getExternalFilesDir]: " + getExternalFilesDir("").getAbsolutePath());
            Log.i("ROM_DEBUG", "[getExternalCacheDir]: " + getExternalCacheDir().getAbsolutePath());

            if (BuildCompat.isR()) {
                // Android R 及以上不校验授权结果
                InstallManager.start(OverSeaActivity.this, installListener);
            } else if (granted) {
                InstallManager.start(OverSeaActivity.this, installListener);
            } else {
                showVipDialog("Please allow storage permission and try again!");
            }
        });
    }

    final void setLoadingVisible(boolean visible) {
        // Looks the views up on every call, which also assigns the field that onPause and onResume
        // use.
        loadingView = findViewById(R.id.pb_loading_app);
        ImageView appIconView = findViewById(R.id.app_icon);
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnim();
            if (appInfo != null && appInfo.getIcon(this) != null) {
                appIconView.setImageDrawable(appInfo.getIcon(this));
            }
        } else {
            loadingView.setVisibility(View.GONE);
            loadingView.stopAnim();
        }
    }


    final void showVipDialog(String msg) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(OverSeaActivity.this);
            builder.setTitle("Tips：")
                    .setMessage(msg)
                    .setNegativeButton("Sign Out", (dialog1, which) -> finish())
                    .setPositiveButton("Jump", (dialog2, which) -> {
                        // Jump opens the host's VIP activity and finishes only when hostPackage is
                        // set; otherwise the dialog just closes.
                        if (!TextUtils.isEmpty(hostPackage)) {
                            Intent intent = new Intent();
                            intent.setClassName(hostPackage, "com.cloner.android.activity.VipActivity");
                            intent.setAction("com.fbook.clone.main");
                            startActivity(intent);
                            finish();
                        }
                    });
            builder.show();
        });
    }
}
