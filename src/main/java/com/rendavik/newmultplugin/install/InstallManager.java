package com.rendavik.newmultplugin.install;

import android.app.Activity;

/**
 * 管理类,耦合器
 */
public class InstallManager {
    private static   BaseInstaller instance;

    /**
     * Only the first call creates the installer and runs start. Later calls do nothing until
     * reset, and their activity and callback are ignored.
     */
    public static void start(Activity activity, InstallCallback callback){
        if (instance ==null){
            synchronized(InstallManager.class){
                if (instance ==null){
                    instance =new PluginInstaller(activity, callback);

                    instance.start();
                }

            }
        }
    }


    public static void reset() {
        // The next start builds a fresh installer with its own activity and callback.
        instance = null;
    }

    public static  BaseInstaller getInstance(){
        return instance;
    }
}
