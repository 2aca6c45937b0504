/*
 * Part of the launcher, the host's side of a run: what the device holds around the plug-in. It
 * puts apps into Robolectric's package manager (the official app as a small APK that aapt makes at
 * run time) and registers the host app's state service.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.boly.wxmultopen.HostStateBinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

public final class Device {
    public static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    public static final String HOST_PACKAGE = "com.boly.wxmultopen";
    public static final String HOST_STATE_ACTION = "com.boly.wxmultopen.action.HOST_STATE";
    public static final String CLONER_PACKAGE = "com.cloner.android";

    private Device() {
    }

    /** Builds with aapt an APK that holds only a manifest. */
    public static File buildApk(String manifest) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifestFile = new File(dir, "AndroidManifest.xml");
        Files.write(manifestFile.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "app.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                "-I", FRAMEWORK_RES, "-F", apk.getPath()).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        return apk;
    }

    /** Installs on the device an official app whose APK aapt builds now. */
    public static PackageInfo installOfficialApp(String packageName, int versionCode) throws IOException, InterruptedException {
        File apk = buildApk("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\"><application /></manifest>");
        return installApp(packageName, apk.getPath(), versionCode);
    }

    /** Installs on the device an app with its APK at apkPath, labelled "Official". */
    public static PackageInfo installApp(String packageName, String apkPath, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Official";
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Registers the host app's state service, to be bound through its action. */
    public static HostStateBinder registerHostService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(HOST_PACKAGE, HOST_PACKAGE + ".service.HostStateService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(HOST_STATE_ACTION));
        HostStateBinder binder = new HostStateBinder();
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        return binder;
    }
}
