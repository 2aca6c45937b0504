/*
 * Reacts to the host binding result: on connect it runs ForAllActivity's membership check and
 * continues, and on failure it asks for permission and retries.
 */
package com.rendavik.newmultplugin;

import android.util.Log;

import com.rendavik.newmultplugin.utils.HostStateManager;

class HostBindCallback implements HostStateManager.HostStateCallback {
    final ForAllActivity activity;
    HostBindCallback(ForAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnected() {
        Log.i("ROM_DEBUG", "[onServiceConnected] ...");
        ForAllActivity.callCheckMemberAndContinue(this.activity);
    }

    @Override
    public void onFailed() {
        Log.e("ROM_DEBUG", "[onBindFailed] HostStateProxy.get().bind2Activity");
        // The retry is posted to the UI thread, so this callback can be invoked from any thread.
        this.activity.runOnUiThread(this.activity::requestPermissionAndRetry);
    }
}
