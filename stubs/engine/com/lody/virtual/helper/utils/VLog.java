/* Stand-in for the virtual-app engine's logger. */
package com.lody.virtual.helper.utils;

import android.util.Log;

public final class VLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
