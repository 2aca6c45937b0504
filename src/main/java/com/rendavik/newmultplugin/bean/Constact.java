/*
 * Holds external-storage directory paths for 32-bit and 64-bit data, each ending with a slash.
 */
package com.rendavik.newmultplugin.bean;

import android.os.Environment;

public class Constact {

    public static String CASH_32_DIR_PATH= Environment.getExternalStorageDirectory()+"/Android/data/32/";

    public static String CASH_64_DIR_PATH=Environment.getExternalStorageDirectory()+"/Android/data/64/";
}
