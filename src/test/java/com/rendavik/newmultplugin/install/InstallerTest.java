/*
 * Exercises PluginInstaller past its licence check by calling its install and upgrade methods
 * directly. Its InstallCallback turns each report into a text event such as "opened <package>",
 * and waitUntil polls the list, so events that arrive after a call returns are still seen.
 * Installs go into VirtualCore. The upgrade test puts a template APK where the installer looks,
 * waits for the permission request, grants it and inspects the patched APK with aapt.
 */
package com.rendavik.newmultplugin.install;

import static com.rendavik.newmultplugin.OpenCloneTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lody.virtual.client.core.VirtualCore;
import com.rendavik.newmultplugin.InstallPrefs;
import com.rendavik.newmultplugin.bean.AppInfo;
import com.rendavik.newmultplugin.bean.Constact;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import launcher.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What lies behind the installer's licence check, which the tests pass by calling its methods. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private static final String OFFICIAL = "com.example.official";
    /**
     * Fields initialise in declaration order, so this activity exists before the installer below
     * is built with it; JUnit makes a fresh one for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Safe to add to from another thread while waitUntil reads it; onInstalled adds nothing, so no
     * test can wait on it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PluginInstaller installer = new PluginInstaller(activity, new InstallCallback() {
        @Override
        public void onAppOpened(String packageName, int result) {
            events.add("opened " + packageName);
        }

        @Override
        public void onInstallError(String msg) {
            events.add("error " + msg);
        }

        @Override
        public void onInstalled(AppInfo appInfo) {
        }

        @Override
        public void onNeedPermission() {
            events.add("needPermission");
        }

        @Override
        public void onOpenFailed(String packageName, int result) {
            events.add("openFailed " + packageName);
        }
    });

    @After
    public void tearDown() {
        // VirtualCore is a static singleton that keeps installs in a map, so without this the
        // official app could still be installed in a later test.
        VirtualCore.get().uninstallPackage(OFFICIAL);
    }

    @Test
    public void installSavesVersionAndBitnessThenOpensTheClone() throws Exception {
        String apk = Device.installOfficialApp(OFFICIAL, 7).applicationInfo.sourceDir;
        // Version 7 from installOfficialApp gives the same "7.0" that is passed here, and passing
        // true must leave isSaved64Bit true below.
        installer.install(apk, OFFICIAL, true, "7.0");
        waitUntil(() -> events.contains("opened " + OFFICIAL));
        assertEquals("7.0", InstallPrefs.getInstance().getSavedVersion(activity));
        assertTrue(InstallPrefs.getInstance().isSaved64Bit(activity));
        assertTrue(installer.isSupportedAbi(activity, OFFICIAL));
    }

    @Test
    public void engineInstallFailureIsReported() throws Exception {
        // VirtualCore cannot open a missing file, so its install result carries an error and the
        // installer must report this message.
        installer.install("/nonexistent/official.apk", OFFICIAL, true, "7.0");
        waitUntil(() -> events.contains("error 安装失败"));
        assertEquals("", InstallPrefs.getInstance().getSavedVersion(activity));
    }

    @Test
    public void selfUpgradePatchesTheTemplateAndInstallsItOncePermitted() throws Exception {
        File template = Device.buildApk("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.huihu.multplugin00\"><application android:label=\"template\">"
                + "<provider android:name=\"p.Files\" android:authorities=\"com.huihu.multplugin00.fileProvider\" />"
                + "</application></manifest>");
        File dir = new File(Constact.CASH_64_DIR_PATH);
        dir.mkdirs();
        // Files.copy refuses an existing target, so the test fails if plugin.apk is already in
        // that directory.
        Files.copy(template.toPath(), new File(dir, "plugin.apk").toPath());

        installer.downloadUpgrade(true, activity);
        // The app may not request package installs until the test allows it, so the installer
        // first reports needPermission; after the grant, checkInstallPermission starts the install
        // intent at once, without waiting.
        waitUntil(() -> events.contains("needPermission"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        installer.checkInstallPermission();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.rendavik.newmultplugin.fileProvider", install.getData().getAuthority());
        // aapt dumps the patched APK's manifest as text; the output is read to its end before
        // waitFor, so a full pipe cannot stall the process.
        Process aapt = new ProcessBuilder("aapt", "dump", "xmltree", installer.apkPath, "AndroidManifest.xml").start();
        String manifest = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, aapt.waitFor());
        // Each check passes the dump as its failure message; the template's package, label and
        // authority must all have been replaced by this app's.
        assertTrue(manifest, manifest.contains("package=\"com.rendavik.newmultplugin\""));
        assertTrue(manifest, manifest.contains("=\"微信分身\""));
        assertTrue(manifest, manifest.contains("=\"com.rendavik.newmultplugin.fileProvider\""));
    }

    @Test
    public void selfUpgradeWithoutTemplateIsReported() throws Exception {
        installer.downloadUpgrade(false, activity);
        waitUntil(() -> events.contains("error 自升级下载失败,请重试!"));
    }
}
