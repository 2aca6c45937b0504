/*
 * Sets up process-wide services once, when the process starts, and keeps the application in a
 * static field for code that has no context.
 */
package com.rendavik.newmultplugin;

import android.app.Application;

import com.rendavik.newmultplugin.utils.PayUpdatePrefs;
import com.lody.virtual.client.core.VirtualCore;

/**
 * The manifest's application. It starts the crash log, the pay-update flag store and the virtual
 * engine, and hands itself to the managers that read the assets.
 */
public class MultApplication extends Application {
    private static MultApplication instance;

    public static MultApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before the other inits, so anything they reach through getInstance
        // already gets this application. Before onCreate it is null.
        instance = this;
        CrashHandler.getInstance().init(this);
        PayUpdatePrefs.init(this);
        VirtualCore.get().startup(this);
    }
}
