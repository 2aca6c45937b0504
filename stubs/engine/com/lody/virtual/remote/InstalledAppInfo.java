/* Stand-in for the virtual-app engine's record of an app installed in it. */
package com.lody.virtual.remote;

public class InstalledAppInfo {
    public String packageName;
    public String apkPath;
}
