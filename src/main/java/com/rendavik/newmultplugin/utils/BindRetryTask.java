/*
 * Runnable that HostStateManager.bindToActivity posts with a one-second delay. It tries
 * bindHostService and calls onFailed on the callback when that returns false.
 */
package com.rendavik.newmultplugin.utils;

import android.app.Activity;

class BindRetryTask implements Runnable {
    final HostStateManager host;
    final Activity activity;
    final HostStateManager.HostStateCallback callback;

    BindRetryTask(HostStateManager host, Activity activity, HostStateManager.HostStateCallback callback) {
        this.host = host;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        // bindHostService returns false when it is already connected, when the activity is null,
        // when the action does not resolve to exactly one service, or when bindService fails. Any
        // of these reports onFailed, even the already-connected case. A successful bind reports
        // back later through HostServiceConnection.
        if (!this.host.bindHostService(activity, callback)) {
            if (this.callback != null) {
                this.callback.onFailed();
            }
        }
    }
}
