/* Stand-in for the virtual-app engine's version check. */
package com.lody.virtual.helper.compat;

import android.os.Build;

public final class BuildCompat {
    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
