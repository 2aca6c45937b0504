/*
 * Singleton that binds to a service in a separate host app and reports whether the host's
 * membership has expired. The constructor reads the host package, service action and activity
 * names once from the hostinfo.json asset. bindToActivity is the entry point: it checks that the
 * host is installed, and on API 24 and later it starts a host activity and posts BindRetryTask one
 * second later. bindHostService resolves the action to a single service and binds it, and
 * HostServiceConnection then fills hostState or felixHostState. isMemberOutOfDate calls whichever
 * interface is set. unbindService and HostDeathRecipient clear these shared fields.
 */
package com.rendavik.newmultplugin.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.boly.wxmultopen.IHostState;
import com.huihu.multplugin00.R;
import com.rendavik.newmultplugin.MultApplication;
import com.lody.virtual.client.core.VirtualCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostStateManager {
    /**
     * This field is static, but the instance's loadHostInfo writes it. It stays empty until the
     * asset has been read. createExplicitIntent uses it both for the service query and for the
     * intent it returns.
     */
    private static String hostAction = "";
    /**
     * HostServiceConnection sets only one of these two per connection, chosen by hostPackage. They
     * are volatile because HostDeathRecipient clears them from a binder thread.
     */
    volatile IHostState hostState = null;
    volatile com.felix.wxmultopen.IHostState felixHostState = null;
    /**
     * Kept so onServiceDisconnected can call unlinkToDeath on it.
     */
    IBinder hostBinder = null;
    ServiceConnection serviceConnection = null;
    /**
     * Set only when bindService returns true. Together with serviceConnection it marks a binding
     * that unbindService has to release.
     */
    private Activity boundActivity = null;
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile HostStateManager instance = null;

    public String hostPackage = "";
    public String hostAppName = "";
    public boolean checkOutOfDate = false;

    private String dummyActivity = "";
    private String memberPage = "";
    private String downloadPage = "";
    public boolean payUpdatePkg = false;

    /**
     * The config is loaded before getInstance publishes the instance. If
     * MultApplication.getInstance() is null at that moment, every field stays at its default,
     * since loadHostInfo is called only from here.
     */
    private HostStateManager() {
        loadHostInfo();
    }

    /**
     * Java runs field initialisers before the constructor body, so this is set even though it is
     * declared after the constructor.
     */
    IBinder.DeathRecipient deathRecipient = new HostDeathRecipient(this);

    /**
     * Returns false without binding when already connected, when the activity is null, or when the
     * action resolves to anything other than exactly one service. When bindService returns false,
     * the recorded activity and connection are both cleared.
     */
    final boolean bindHostService(Activity activity, HostStateCallback callback) {
        Log.i("ROM_DEBUG", "bindService4HostState Enter");
        if (isConnected()) {
            Log.e("ROM_DEBUG", "[bindService4HostState] false isConnected");
            return false;
        } else if (activity == null) {
            Log.e("ROM_DEBUG", "activity == null");
            return false;
        } else {
            Intent implicitIntent = new Intent(hostAction);
            Intent explicitIntent = createExplicitIntent(activity, implicitIntent);
            if (explicitIntent == null) {
                Log.e("ROM_DEBUG", "[createExplicitFromImplicitIntent] failed");
                return false;
            } else {
                ServiceConnection conn = new HostServiceConnection(this, callback);
                boolean bound = activity.bindService(explicitIntent, conn, Context.BIND_AUTO_CREATE);
                Log.i("ROM_DEBUG", "after call bindService [bBindSuccess]" + bound);
                if (bound) {
                    boundActivity = activity;
                    serviceConnection = conn;
                } else {
                    boundActivity = null;
                    serviceConnection = null;
                }
                return bound;
            }
        }
    }

    /**
     * Reads the whole asset into one string with the line breaks dropped, which JSON allows
     * because they fall between tokens. It then reads eight keys in order. A missing key throws
     * JSONException at that key: earlier fields keep their new values and later ones stay at their
     * defaults. For example, a missing "dummy_activity" leaves memberPage, downloadPage and
     * payUpdatePkg unset.
     */
    private void loadHostInfo() {
        Application app = MultApplication.getInstance();
        if (app == null) {
            return;
        }
        AssetManager am = app.getAssets();
        if (am == null) {
            return;
        }
        String strJson = "";
        try {
            InputStream is = am.open("hostinfo.json");
            if (is == null) {
                return;
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuffer total = new StringBuffer();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            strJson = total.toString();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An IOException or an empty asset leaves every field at its default.
        if (TextUtils.isEmpty(strJson)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(strJson);
            hostPackage = jsonObj.getString("app_pkgname");
            hostAppName = jsonObj.getString("app_name");
            hostAction = jsonObj.getString("hoststate_action");
            checkOutOfDate = jsonObj.getBoolean("check_outofdate");
            dummyActivity = jsonObj.getString("dummy_activity");
            memberPage = jsonObj.getString("member_page");
            downloadPage = jsonObj.getString("download_page");
            payUpdatePkg = jsonObj.getBoolean("pay_update_pkg");
            Log.i("ROM_DEBUG", "mHostPkgName:" + hostPackage);
            Log.i("ROM_DEBUG", "mHostAppName:" + hostAppName);
            Log.i("ROM_DEBUG", "ACTION_START:" + hostAction);
            Log.i("ROM_DEBUG", "mbNeedCheckOutOfDate:" + checkOutOfDate);
            Log.i("ROM_DEBUG", "dummy_activity:" + dummyActivity);
            Log.i("ROM_DEBUG", "member_page:" + memberPage);
            Log.i("ROM_DEBUG", "download_page:" + downloadPage);
            Log.i("ROM_DEBUG", "mPayUpdatePck:" + payUpdatePkg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connected means one of the two interfaces is set; a stored binder alone does not count.
     */
    public boolean isConnected() {
        return hostState != null || felixHostState != null;
    }

    /**
     * Queries the PackageManager from VirtualCore.getUnHookPackageManager for hostPackage. An
     * empty hostPackage, a null manager or NameNotFoundException each return false.
     */
    public boolean isHostInstalled() {
        if (TextUtils.isEmpty(hostPackage)) {
            return false;
        }
        PackageManager unHookPM = VirtualCore.get().getUnHookPackageManager();
        if (unHookPM == null) {
            Log.i("ROM_DEBUG", "[isHostInstalled]: false, unHookPM == null");
            return false;
        }
        PackageInfo pi = null;
        try {
            pi = unHookPM.getPackageInfo(hostPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ROM_DEBUG", "[isHostInstalled][" + hostPackage + "]: false");
            e.printStackTrace();
            return false;
        }
        Log.i("ROM_DEBUG", "[isHostInstalled][" + hostPackage + "]: " + (pi != null));
        return pi != null;
    }

    /**
     * Returns true, meaning expired, when not connected, when hostPackage matches neither name, or
     * when the remote call throws RemoteException.
     */
    public boolean isMemberOutOfDate() {
        if (hostPackage.equalsIgnoreCase("com.boly.wxmultopen") && hostState != null) {
            try {
                return hostState.isMemberOutOfDate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (hostPackage.equalsIgnoreCase("com.felix.wxmultopen") && felixHostState != null) {
            try {
                return felixHostState.isMemberOutOfDate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void unbindIfBound() {
        if (boundActivity != null && serviceConnection != null) {
            unbindService();
        }
    }

    /**
     * Releases only the recorded pair of activity and connection, then clears every connection
     * field. It does nothing when either one is null, for example after a failed bind.
     */
    public void unbindService() {
        if (boundActivity != null && serviceConnection != null) {
            boundActivity.unbindService(serviceConnection);
            boundActivity = null;
            serviceConnection = null;
            hostState = null;
            felixHostState = null;
            hostBinder = null;
        }
    }

    public interface HostStateCallback {
        void onConnected();

        void onFailed();
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads from both
     * building an instance.
     */
    public static HostStateManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (HostStateManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new HostStateManager();
        }
        return instance;
    }

    /**
     * Starts a host activity by explicit component. It uses dummy_activity from the config or,
     * when that is empty, hostPackage plus ".service.DummyActivity", so host "a.b" gives
     * "a.b.service.DummyActivity".
     */
    private void startDummyActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(hostPackage)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(hostPackage,
                TextUtils.isEmpty(dummyActivity) ? (hostPackage + ".service.DummyActivity") : dummyActivity));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        Log.i("ROM_DEBUG", "Exit startDummyActivity");
    }

    /**
     * Moving to a different activity unbinds the previous one first; the same activity that is
     * already connected returns true at once. On API 24 and later this returns true before the
     * bind outcome is known, and a failure arrives later through callback.onFailed. Below that it
     * binds directly and returns the result. A missing host calls onFailed, but a null activity
     * returns false without calling the callback.
     */
    public boolean bindToActivity(Activity activity, HostStateCallback callback) {
        if (activity == null) {
            Log.e("ROM_DEBUG", "[bind2Activity] activity == null");
            return false;
        } else if (!isHostInstalled()) {
            Log.e("ROM_DEBUG", "[bind2Activity] !isHostInstalled()");
            if (callback != null) {
                callback.onFailed();
            }
            return false;
        } else {
            if (boundActivity != activity) {
                unbindService();
            } else if (isConnected()) {
                Log.i("ROM_DEBUG", "[已经绑定成功了,就不要再绑定了] this.mIntf64Shell != null");
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                /*
                 * 先启动宿主里的一个Activity，接着延时1秒再真正绑定
                 */
                startDummyActivity(activity);
                Handler handler = new Handler(activity.getMainLooper());
                handler.postDelayed(new BindRetryTask(this, activity, callback), 1000);
                return true;
            } else {
                return bindHostService(activity, callback);
            }
        }
    }

    public String getDownloadPage() {
        if (TextUtils.isEmpty(downloadPage)) {
            Log.e("ROM_DEBUG", "TextUtils.isEmpty(mCompNameDownloadCenter)");
            return "";
        }
        Log.i("ROM_DEBUG", "download_page1:" + downloadPage);
        return downloadPage;
    }

    /**
     * Needs both hostPackage and memberPage, and uses memberPage as the full class name of the
     * host activity.
     */
    public void gotoMemberCenter(Activity activity) {
        if (activity == null) {
            return;
        }
        if (TextUtils.isEmpty(hostPackage) || TextUtils.isEmpty(memberPage)) {
            Log.e("ROM_DEBUG", "TextUtils.isEmpty(mHostPkgName) || TextUtils.isEmpty(mCompName4MemberCenter)");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(hostPackage, memberPage));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        Log.i("ROM_DEBUG", "Exit gotoMemberCenterPage");
    }

    /**
     * bindService on Android 5.0 and later rejects implicit intents, so the action is resolved to
     * a concrete component first. Zero matches, or several (two installed apps exporting the same
     * action), return null. The copy gets the package, action and component of the single match.
     */
    private static Intent createExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfos == null || resolveInfos.size() != 1) {
            Log.e("ROM_DEBUG", "resolveInfo == null || resolveInfo.size() != 1");
            return null;
        }
        ResolveInfo resolveInfo = resolveInfos.get(0);
        String hostPackageName = resolveInfo.serviceInfo.packageName;
        String name = resolveInfo.serviceInfo.name;
        ComponentName component = new ComponentName(hostPackageName, name);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setPackage(hostPackageName);
        explicitIntent.setAction(hostAction);
        Log.i("ROM_DEBUG", "packageName:" + hostPackageName + ", ACTION_START:" + hostAction);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }
}
