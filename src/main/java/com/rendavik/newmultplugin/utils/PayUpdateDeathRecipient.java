/*
 * Runs when the pay-update binder dies. It clears PayUpdateManager's two interfaces, its binder
 * and its serviceConnection, so isConnected becomes false; boundActivity stays set.
 */
package com.rendavik.newmultplugin.utils;

import android.os.IBinder;
import android.util.Log;

class PayUpdateDeathRecipient implements IBinder.DeathRecipient {
    final PayUpdateManager manager;

    PayUpdateDeathRecipient(PayUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void binderDied() {
        manager.payUpdateState = null;
        manager.felixPayUpdateState = null;
        manager.payUpdateBinder = null;
        manager.serviceConnection = null;
        Log.i("ROM_DEBUG", "[DeathRecipient] binderDied");
    }
}
