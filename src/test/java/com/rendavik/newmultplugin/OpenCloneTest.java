/*
 * Tests the clone path for OFFICIAL. The first start installs the official app into the virtual
 * engine, opens it and saves its version. Later starts reuse that install until the device has a
 * newer version. A missing or unreadable APK gives a dialog instead. waitUntil and
 * latestDialogMessage are shared with HostGatedStartTest. tearDown uninstalls the clone, so each
 * test starts without it.
 */
package com.rendavik.newmultplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.huihu.multplugin00.R;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstalledAppInfo;
import com.rendavik.newmultplugin.db.AppInfoDbHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import launcher.ApkS;
import launcher.AssetRunner;
import launcher.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opening the clone of an official app other than the host-gated one. */
@RunWith(AssetRunner.class)
@ApkS(OpenCloneTest.OFFICIAL)
public class OpenCloneTest {
    static final String OFFICIAL = "com.example.official";
    private ActivityController<ForAllActivity> controller;

    /** Runs the main looper, with the app's worker threads, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds. Each sleep gives the worker threads time,
        // and each idle runs what they posted to the main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    public static String latestDialogMessage() throws InterruptedException {
        // A dialog may come from a worker's posted callback, so this waits for one before reading
        // it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private ForAllActivity start() {
        controller = Robolectric.buildActivity(ForAllActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The engine is shared across tests, so the clone is removed here rather than left for the
        // next test.
        VirtualCore.get().uninstallPackage(OFFICIAL);
    }

    @Test
    public void firstStartInstallsOpensAndSavesTheClone() throws Exception {
        Device.installOfficialApp(OFFICIAL, 10);
        ForAllActivity activity = start();
        // Checked right after setup, before the worker finishes.
        assertEquals("正在启动...", ((TextView) activity.findViewById(R.id.tv_loadStatus)).getText().toString());
        assertEquals("Official", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        waitUntil(activity::isFinishing);
        assertTrue(VirtualCore.get().isAppInstalled(OFFICIAL));
        assertEquals(10, AppInfoDbHelper.getAppInfo(activity).versionCode);
    }

    @Test
    public void nextStartOpensWithoutInstallingAndANewerVersionReinstalls() throws Exception {
        Device.installOfficialApp(OFFICIAL, 10);
        waitUntil(start()::isFinishing);
        InstalledAppInfo installed = VirtualCore.get().getInstalledAppInfo(OFFICIAL, 0);
        controller.pause().stop().destroy();

        waitUntil(start()::isFinishing);
        // The engine hands back the very same info object, which shows the second start didn't
        // reinstall.
        assertSame(installed, VirtualCore.get().getInstalledAppInfo(OFFICIAL, 0));
        controller.pause().stop().destroy();

        // Version 11 on the device is newer than the saved 10, so the next start reinstalls.
        Device.installOfficialApp(OFFICIAL, 11);
        ForAllActivity activity = start();
        waitUntil(activity::isFinishing);
        assertNotSame(installed, VirtualCore.get().getInstalledAppInfo(OFFICIAL, 0));
        assertEquals(11, AppInfoDbHelper.getAppInfo(activity).versionCode);
    }

    @Test
    public void missingOfficialAppAsksToInstallIt() throws Exception {
        start();
        assertEquals("请安装官方应用!", latestDialogMessage());
    }

    @Test
    public void apkTheEngineCannotReadFailsTheInstall() throws Exception {
        // A three-byte file the engine can't parse is registered as the official app's APK.
        File notAnApk = File.createTempFile("broken", ".apk");
        Files.write(notAnApk.toPath(), new byte[]{1, 2, 3});
        Device.installApp(OFFICIAL, notAnApk.getPath(), 10);
        ForAllActivity activity = start();
        assertEquals("安装失败", latestDialogMessage());
        // A failed install keeps the activity open and leaves nothing installed.
        assertTrue(!activity.isFinishing() && !VirtualCore.get().isAppInstalled(OFFICIAL));
    }

    @Test
    public void uncaughtExceptionWithAMessageIsWrittenToTheCrashLog() throws Exception {
        // controller is built without setup only so that tearDown has one to destroy.
        controller = Robolectric.buildActivity(ForAllActivity.class);
        SecurityManager previous = System.getSecurityManager();
        // The SecurityManager allows everything but turns System.exit into an exception, so an
        // exit on the uncaught-exception path can't end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
        } finally {
            System.setSecurityManager(previous);
        }
        // Exactly one crash-*.txt file must exist, and it must hold the message in the
        // "Exception:" form.
        File[] logs = new File(StorageConstants.logDirectory).listFiles((dir, name) -> name.startsWith("crash-") && name.endsWith(".txt"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Exception:boom"));
    }
}
