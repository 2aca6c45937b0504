/*
 * Drives OverSeaActivity under Robolectric through its outcomes: apps missing, a cloner answer
 * without a subscription, and one with it. start builds the activity and runs the main looper.
 * startAndAnswer first puts the official app and the cloner on the device, checks that the
 * activity asked the cloner's BackgroundActivity for a result, and feeds a BackgroundAnswer back.
 * Tests then read the latest dialog and, through clickAndGetStarted, the intent its button starts.
 * Each test must call start, since tearDown uses the controller that start sets.
 */
package com.rendavik.newmultplugin;

import static com.rendavik.newmultplugin.OpenCloneTest.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cloner.android.BackgroundAnswer;

import java.time.Duration;

import launcher.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The overseas start, gated by the cloner host app's subscription. */
@RunWith(RobolectricTestRunner.class)
public class OverSeaActivityTest {
    private static final String CLONER = Device.CLONER_PACKAGE;
    /**
     * Replaced by every start call; tearDown destroys only the activity held at that moment.
     */
    private ActivityController<OverSeaActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private OverSeaActivity start() {
        controller = Robolectric.buildActivity(OverSeaActivity.class).setup();
        // Moves the paused main looper 150 ms ahead, so work the activity posts with a delay up to
        // that has run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return controller.get();
    }

    /** Starts with both apps there and answers the cloner's BackgroundActivity as that app would. */
    private OverSeaActivity startAndAnswer(boolean subscribed) throws Exception {
        Device.installOfficialApp("com.tencent.mm", 1);
        Device.installApp(CLONER, null, 1);
        OverSeaActivity activity = start();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Pins request code 2 and the explicit BackgroundActivity component; the answer below is
        // returned against this same intent.
        assertEquals(2, asked.requestCode);
        assertEquals(new ComponentName(CLONER, "com.cloner.android.activity.BackgroundActivity"), asked.intent.getComponent());
        BackgroundAnswer answer = new BackgroundAnswer();
        answer.setSubscribed(subscribed);
        shadowOf(activity).receiveResult(asked.intent, BackgroundAnswer.RESULT_CODE, answer.data());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent clickAndGetStarted(int which) {
        // which is one of the AlertDialog BUTTON_ constants; the click's work runs on the idle
        // below, and null comes back when nothing was started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void subscriberGetsStoragePermissionAndTheInstaller() throws Exception {
        // Storage is granted before the start, so the subscribed path does not halt on a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        startAndAnswer(true);
        assertEquals("请制作分身，当前安装包无法使用", latestDialogMessage());
    }

    @Test
    public void nonSubscriberIsSentToTheVipPage() throws Exception {
        startAndAnswer(false);
        assertEquals("You have not subscribed!", latestDialogMessage());
        Intent vip = clickAndGetStarted(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new ComponentName(CLONER, "com.cloner.android.activity.VipActivity"), vip.getComponent());
    }

    @Test
    public void missingAppsAreOfferedForDownload() throws Exception {
        start();
        assertEquals("Please install the square application first.", latestDialogMessage());
        // Destroys the first activity by hand; the next start replaces the controller, and @After
        // tears that one down.
        tearDown();

        Device.installOfficialApp("com.tencent.mm", 1);
        start();
        // With the official app present but the cloner absent, the check moves on to the host,
        // whose positive button opens the store page for the cloner package.
        assertEquals("Please install the host application first.", latestDialogMessage());
        assertEquals("market://details?id=" + CLONER, clickAndGetStarted(AlertDialog.BUTTON_POSITIVE).getDataString());
    }
}
