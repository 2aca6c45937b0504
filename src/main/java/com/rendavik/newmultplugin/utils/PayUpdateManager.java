/*
 * Singleton holding the pay-update service state for the same host apps. It is configured from
 * hostinfo.json like HostStateManager, but reads pay_update_action instead of hoststate_action. It
 * keeps either a boly or a felix IPayUpdateState, a binder watched for death, and two ICallback
 * stubs that pass result strings to a PluginInstaller.PayUpdateCallback. unbindService and
 * PayUpdateDeathRecipient clear the shared connection fields.
 */
package com.rendavik.newmultplugin.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.boly.wxmultopen.ICallback;
import com.boly.wxmultopen.IPayUpdateState;
import com.rendavik.newmultplugin.MultApplication;
import com.rendavik.newmultplugin.install.PluginInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUpdateManager {
    public static final String logTag = "j";
    private static String payUpdateAction = "";
    /**
     * Both stubs call this without a null check, so it must be set before the host invokes either
     * stub.
     */
    private PluginInstaller.PayUpdateCallback callback;
    /**
     * volatile because PayUpdateDeathRecipient clears these from a binder thread.
     */
    volatile IPayUpdateState payUpdateState = null;
    volatile com.felix.wxmultopen.IPayUpdateState felixPayUpdateState = null;
    IBinder payUpdateBinder = null;
    ServiceConnection serviceConnection = null;
    private Activity boundActivity = null;
    private static volatile PayUpdateManager instance = null;

    public String hostPackage = "";
    public String hostAppName = "";

    private String dummyActivity = "";
    private String memberPage = "";
    private String downloadPage = "";
    public boolean payUpdatePkg = false;

    private PayUpdateManager() {
        loadConfig();
    }

    IBinder.DeathRecipient deathRecipient = new PayUpdateDeathRecipient(this);

    /**
     * Stub the host calls back through; incoming calls on it run on a binder thread. It logs the
     * result and passes it on unchanged.
     */
    private ICallback bolyCallback = new ICallback.Stub() {
        @Override
        public void callback(String result) {
            Log.i(logTag, "返回结果类型boly:" + result);
            PayUpdateManager.this.callback.callback(result);
        }
    };

    /**
     * Same relay as bolyCallback, for the felix host interface.
     */
    private com.felix.wxmultopen.ICallback felixCallback = new com.felix.wxmultopen.ICallback.Stub() {
        @Override
        public void callback(String result) {
            Log.i(logTag, "返回结果类型felix:" + result);
            PayUpdateManager.this.callback.callback(result);
        }
    };

    /**
     * Parses the same way as HostStateManager.loadHostInfo but reads seven keys and has no
     * check_outofdate. A missing key stops parsing there, so a missing "member_page" leaves
     * downloadPage and payUpdatePkg at their defaults.
     */
    private void loadConfig() {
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
        if (TextUtils.isEmpty(strJson)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(strJson);
            hostPackage = jsonObj.getString("app_pkgname");
            hostAppName = jsonObj.getString("app_name");
            payUpdateAction = jsonObj.getString("pay_update_action");
            dummyActivity = jsonObj.getString("dummy_activity");
            memberPage = jsonObj.getString("member_page");
            downloadPage = jsonObj.getString("download_page");
            payUpdatePkg = jsonObj.getBoolean("pay_update_pkg");
            Log.i("ROM_DEBUG", "mHostPkgName:" + hostPackage);
            Log.i("ROM_DEBUG", "mHostAppName:" + hostAppName);
            Log.i("ROM_DEBUG", "ACTION_START:" + payUpdateAction);
            Log.i("ROM_DEBUG", "dummy_activity:" + dummyActivity);
            Log.i("ROM_DEBUG", "member_page:" + memberPage);
            Log.i("ROM_DEBUG", "download_page:" + downloadPage);
            Log.i("ROM_DEBUG", "mPayUpdatePck:" + payUpdatePkg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return (felixPayUpdateState != null) || (payUpdateState != null);
    }

    public void unbindIfBound() {
        if (boundActivity != null && serviceConnection != null) {
            unbindService();
        }
    }

    /**
     * Acts only when a recorded activity and connection both exist. After PayUpdateDeathRecipient
     * has cleared serviceConnection, this does nothing.
     */
    public void unbindService() {
        if (boundActivity != null && serviceConnection != null) {
            boundActivity.unbindService(serviceConnection);
            boundActivity = null;
            serviceConnection = null;
            payUpdateState = null;
            felixPayUpdateState = null;
            payUpdateBinder = null;
        }
    }

    public static PayUpdateManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (PayUpdateManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new PayUpdateManager();
        }
        return instance;
    }
}
