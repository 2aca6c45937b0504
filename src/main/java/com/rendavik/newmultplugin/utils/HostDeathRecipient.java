/*
 * Runs when the host process dies. It clears HostStateManager's two interfaces and its binder so
 * that isConnected turns false. serviceConnection and the bound activity stay set for
 * unbindService.
 */
package com.rendavik.newmultplugin.utils;

import android.os.IBinder;
import android.util.Log;

class HostDeathRecipient implements IBinder.DeathRecipient {
    final HostStateManager host;

    HostDeathRecipient(HostStateManager host) {
        this.host = host;
    }

    @Override
    public void binderDied() {
        host.hostState = null;
        host.felixHostState = null;
        host.hostBinder = null;
        Log.i("ROM_DEBUG", "[DeathRecipient] binderDied");
    }
}
