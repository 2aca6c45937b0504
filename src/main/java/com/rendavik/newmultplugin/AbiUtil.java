package com.rendavik.newmultplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstalledAppInfo;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AbiUtil {

    public static boolean has64BitAbi(Set<String> abiSet) {
        // A device without 64-bit ABIs answers false regardless of the APK.
        if (Build.SUPPORTED_64_BIT_ABIS.length == 0) {
            return false;
        }

        // A null set (APK unreadable) or an empty one (no native libraries) counts as 64-bit on a
        // 64-bit device.
        if ((abiSet == null) || (abiSet.isEmpty())) {
            return true;
        }

        for (String abi : abiSet) {
            if ("arm64-v8a".endsWith(abi) || "x86_64".equals(abi) || "mips64".equals(abi)) {
                return true;
            }
        }

        return false;
    }

    public static boolean is64BitPackage(Context context, String packageName) {
        boolean is64Bit;
        String appPath = getApkPath(context, packageName);
        Log.i("ROM_DEBUG", "is64bit, appPath:" + appPath);

        // An empty path means the lookup failed, and such an app counts as not 64-bit.
        if (TextUtils.isEmpty(appPath)) {
            is64Bit = false;
        } else {
            is64Bit = is64BitApk(context, appPath);
        }

        return is64Bit;
    }

    public static boolean is64BitApk(Context context, String filePath) {
        return has64BitAbi(getNativeLibAbis(filePath));
    }

    public static boolean is64BitInstalledApp(Context context, String packageName) {

        boolean is64BitInstalledApp;

        // InstallPrefs.getBitness returns 8 when there is no installer, which leads to the APK
        // scan below.
        if (InstallPrefs.getInstance().getBitness() == 32) {
            is64BitInstalledApp = InstallPrefs.getInstance().isSaved64Bit(context);
        } else {
            InstalledAppInfo appInfo = VirtualCore.get().getInstalledAppInfo(packageName, 0);
            // A package not installed inside VirtualCore answers false.
            if (appInfo == null) {

                return false;
            }
            String appPath = appInfo.apkPath;
            Log.e("mylog","is64bit-->" + appPath);
            Set<String> s = getNativeLibAbis(appPath);
            Log.e("mylog","is64bit-set->" + s);
            is64BitInstalledApp = has64BitAbi(s);
        }

        return is64BitInstalledApp;
    }

    public static Set<String> getNativeLibAbis(String solibPath) {
        Set<String> abis = null;
        // try-with-resources closes the zip; any failure, such as a missing file or a non-zip,
        // returns null, which has64BitAbi treats as 64-bit on a 64-bit device.
        try (ZipFile apkFile = new ZipFile(solibPath)) {
            Enumeration<? extends ZipEntry> entries = apkFile.entries();

            abis = new HashSet<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Entries whose names contain "../" are skipped.
                if (entryName.contains("../")) {
                    continue;
                }
                if (entryName.startsWith("lib/") && !entry.isDirectory() && entryName.endsWith(".so")) {
                    // Takes the text between the first and the last slash. Example:
                    // "lib/arm64-v8a/libfoo.so" gives "arm64-v8a", and "lib/a/b/x.so" gives "a/b".
                    String abi = entryName.substring(entryName.indexOf("/") + 1, entryName.lastIndexOf("/"));
                    abis.add(abi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return abis;
    }

    public static String getApkPath(Context context, String packageName) {
        String appPath = "";

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);

            // Prefers publicSourceDir and falls back to sourceDir.
            if (applicationInfo.publicSourceDir != null) {
                appPath = applicationInfo.publicSourceDir;
            } else {
                appPath = applicationInfo.sourceDir;
            }
            Log.i("ROM_DEBUG", packageName + ": " + appPath);

            if (TextUtils.isEmpty(appPath)) {
                appPath = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ROM_DEBUG", e.toString());
        }

        return appPath;
    }
}
