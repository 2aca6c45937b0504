/*
 * A new ServiceConnection is made for each bindHostService call. On connect it wraps the binder in
 * the IHostState type that matches host.hostPackage, stores the binder, links it to
 * host.deathRecipient and calls onConnected. On disconnect it clears both interfaces and unlinks
 * the binder.
 */
package com.rendavik.newmultplugin.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.boly.wxmultopen.IHostState;

class HostServiceConnection implements ServiceConnection {
    final HostStateManager host;
    final HostStateManager.HostStateCallback callback;

    HostServiceConnection(HostStateManager host, HostStateManager.HostStateCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("ROM_DEBUG", "[onServiceConnected][" + host.hostPackage + "] compName:" + name);
        // Only these two package names are recognised. For any other hostPackage neither field is
        // set, isConnected stays false, and the method returns without calling the callback.
        if (host.hostPackage.equalsIgnoreCase("com.boly.wxmultopen")) {
            host.hostState = IHostState.Stub.asInterface(service);
        } else if (host.hostPackage.equalsIgnoreCase("com.felix.wxmultopen")) {
            host.felixHostState = com.felix.wxmultopen.IHostState.Stub.asInterface(service);
        }
        if (!host.isConnected()) {
            Log.e("ROM_DEBUG", "[" + host.hostPackage + "] !isConnected()");
            return;
        }
        // The binder is stored only after a wrap has succeeded, so onServiceDisconnected has a
        // binder to unlink.
        host.hostBinder = service;
        try {
            // linkToDeath throws RemoteException if the remote has already died. The connection is
            // still reported to the callback in that case.
            service.linkToDeath(host.deathRecipient, 0);
        } catch (RemoteException e) {
            Log.e("ROM_DEBUG", "linkToDeath failed.");
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e("ROM_DEBUG", "[onServiceDisconnected] compName:" + name);
        host.hostState = null;
        host.felixHostState = null;
        // Read once: binderDied may clear the field on a binder thread meanwhile.
        IBinder binder = host.hostBinder;
        if (binder != null) {
            binder.unlinkToDeath(host.deathRecipient, 0);
            host.hostBinder = null;
        }
        // serviceConnection and boundActivity are kept: the binding stays registered until
        // unbindService releases it.
    }
}
