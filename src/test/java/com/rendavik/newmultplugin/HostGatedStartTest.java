/*
 * Tests how ForAllActivity starts depending on the host's state: missing, installed without a
 * bindable service, or installed with the membership out of date or valid. launcher.Device
 * installs fake packages and registers the host's binder, and the returned HostStateBinder lets a
 * test set the membership flag. Every test must assign controller, since tearDown destroys it.
 */
package com.rendavik.newmultplugin;

import static com.rendavik.newmultplugin.OpenCloneTest.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.boly.wxmultopen.HostStateBinder;
import com.huihu.multplugin00.R;
import com.rendavik.newmultplugin.install.InstallManager;
import com.rendavik.newmultplugin.utils.HostStateManager;

import java.lang.reflect.Field;
import java.time.Duration;

import launcher.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shipped apk.s names the app whose start the host's membership gates. */
@RunWith(RobolectricTestRunner.class)
public class HostGatedStartTest {
    private static final String HOST = Device.HOST_PACKAGE;
    private ActivityController<ForAllActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Every test has the official app installed, so only the host's state decides the outcome.
        Device.installOfficialApp("com.tencent.mm", 1);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Starts ForAllActivity and lets the bind, posted a second later, run. */
    private ForAllActivity start() {
        controller = Robolectric.buildActivity(ForAllActivity.class).setup();
        // A plain idle would run only tasks already due, so the clock is moved on a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // idle runs whatever the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void outOfDateMembershipOpensTheExpirationScreen() {
        Device.installApp(HOST, null, 1);
        // The membership flag is never set here, so the binder's starting state is what this test
        // takes as out of date.
        Device.registerHostService();
        ForAllActivity activity = start();
        // The expiration screen starts first, then the host's DummyActivity.
        assertEquals(MemberExpirationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(new ComponentName(HOST, HOST + ".service.DummyActivity"), nextStarted().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void validMembershipRunsTheInstallerBehindItsLicenceCheck() throws Exception {
        Device.installApp(HOST, null, 1);
        HostStateBinder hostState = Device.registerHostService();
        hostState.setMemberOutOfDate(false);
        // All three storage permissions are granted beforehand, so no permission request stops the
        // flow before the installer runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ForAllActivity activity = start();
        // This refusal comes from the installer's licence check, which shows the installer did
        // run.
        assertEquals("请制作分身，当前安装包无法使用", latestDialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void secondLaunchKeepsTheFirstOnesInstallAndSettingsAnswerIt() throws Exception {
        Device.installApp(HOST, null, 1);
        Device.registerHostService().setMemberOutOfDate(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ForAllActivity first = start();
        ActivityController<ForAllActivity> second = Robolectric.buildActivity(ForAllActivity.class);
        // The second activity is made not the task root, then destroyed. The asserts after it
        // check that this left the host connection and the InstallManager the first one uses in
        // place.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup().pause().stop().destroy();
        assertTrue(HostStateManager.getInstance().isConnected());
        assertNotNull(InstallManager.getInstance());

        // The callback is called directly to check that the settings request goes through the
        // first activity, with its requestCode and without NEW_TASK, which would return no result
        // to it.
        first.installCallback.onNeedPermission();
        ShadowActivity.IntentForResult settings = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(ForAllActivity.requestCode, settings.requestCode);
        assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void membershipScreenOpensTheHostMemberPage() {
        MemberExpirationActivity screen = Robolectric.buildActivity(MemberExpirationActivity.class).setup().get();
        controller = Robolectric.buildActivity(ForAllActivity.class);
        screen.findViewById(R.id.btn_member_center).performClick();
        // The member page is the host's MemberCenterActivity, not one of this app's.
        assertEquals(new ComponentName(HOST, "com.boly.wxmultopen.MemberCenterActivity"), nextStarted().getComponent());
    }

    @Test
    public void missingHostOffersItsDownloadPageOrFinishes() throws Exception {
        // A fake browser that takes http VIEW intents gives the download link somewhere to
        // resolve.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, http);

        ForAllActivity activity = start();
        assertTrue(latestDialogMessage().contains("多开分身"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the VIEW intent for the configured download page.
        assertEquals("http://localhost/wxmultopen/download",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        assertTrue(activity.isFinishing());
        // tearDown is called by hand to destroy the first activity before start reassigns
        // controller. The After method then destroys the second.
        tearDown();

        activity = start();
        // Cancel finishes the activity as well.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyDownloadPageShowsAToastAndStays() throws Exception {
        // Reflection swaps the shared manager's downloadPage and restores it in finally, so the
        // other tests still see the configured page.
        Field downloadPage = HostStateManager.class.getDeclaredField("downloadPage");
        downloadPage.setAccessible(true);
        Object configured = downloadPage.get(HostStateManager.getInstance());
        downloadPage.set(HostStateManager.getInstance(), "");
        try {
            ForAllActivity activity = start();
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals("下载链接异常", ShadowToast.getTextOfLatestToast());
            // With no usable link nothing starts, a toast reports it, and the activity stays open.
            assertFalse(activity.isFinishing());
        } finally {
            downloadPage.set(HostStateManager.getInstance(), configured);
        }
    }

    @Test
    public void hostWhoseServiceCannotBeBoundAsksToAllowAndRetry() {
        Device.installApp(HOST, null, 1);
        // The host is installed but no service is registered, so the bind fails.
        start();
        assertEquals("请允许,然后再试一次", ShadowToast.getTextOfLatestToast());
    }
}
