/*
 * Static wrapper around the "virtual_app" SharedPreferences file that stores the pay-update flag
 * as a string. PluginInstaller treats "1" as the signal to call downloadUpgrade and writes "0"
 * after updating.
 */
package com.rendavik.newmultplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PayUpdatePrefs {
    private static SharedPreferences prefs;

    /**
     * Must run before either accessor, because both use prefs directly.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("virtual_app" , Context.MODE_PRIVATE);
    }

    public static void setPayUpdateFlag(String isPayUpdate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("is_pay_update", isPayUpdate);
        // commit writes synchronously, so the flag is on disk before start continues.
        editor.commit();
    }

    /**
     * An absent key and a stored empty value both come back as null, so callers check for null
     * before calling equals.
     */
    public static String getPayUpdateFlag() {
        if (prefs.contains("is_pay_update")) {
            String isPayUpdate = prefs.getString("is_pay_update", "");
            return TextUtils.isEmpty(isPayUpdate) ? null : isPayUpdate;
        }
        return null;
    }
}
