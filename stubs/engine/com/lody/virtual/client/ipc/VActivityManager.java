/*
 * Stand-in for the virtual-app engine's activity manager: "opening" an installed clone reports
 * onAppOpened to the UiCallback set on its intent; a package the engine doesn't hold reports
 * onOpenFailed.
 */
package com.lody.virtual.client.ipc;

import android.content.Intent;

import com.lody.virtual.client.core.VirtualCore;

public final class VActivityManager {
    private static final VActivityManager instance = new VActivityManager();

    public static VActivityManager get() {
        return instance;
    }

    /** Returns 0 when the clone opened, -1 otherwise, as Android's activity starts do. */
    public int startActivity(Intent intent, int userId) {
        if (intent == null) {
            return -1;
        }
        VirtualCore core = VirtualCore.get();
        VirtualCore.UiCallback callback = core.getUiCallback(intent);
        String packageName = intent.getPackage();
        // Nothing launches here; being installed counts as opened, whereas the engine starts the
        // clone's activity.
        boolean opened = core.isAppInstalled(packageName);
        if (callback != null) {
            if (opened) {
                callback.onAppOpened(packageName, userId);
            } else {
                callback.onOpenFailed(packageName, userId);
            }
        }
        return opened ? 0 : -1;
    }
}
