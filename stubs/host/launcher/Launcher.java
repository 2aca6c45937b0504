/*
 * The start: the host's part of running the plug-in under Robolectric, and no more. It puts the
 * official app and the host app on the device, registers the host's state service, starts the
 * screen named by the first argument (ForAllActivity or OverSeaActivity) through the manifest's
 * application, runs the looper, answers the cloner's BackgroundActivity as that app would, and
 * prints what the screen shows: texts, dialogs, toasts and the intents started. The app's own
 * activities started on the way are opened and shown too. A second argument gives the run an
 * apk.s that names that official app.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cloner.android.BackgroundAnswer;
import com.rendavik.newmultplugin.ForAllActivity;
import com.rendavik.newmultplugin.OverSeaActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Launcher {
    /**
     * The screen name and the official package travel from main to the test through system
     * properties, because JUnit creates Run itself and main's arguments cannot reach it.
     */
    private static final String SCREEN = "launcher.screen";
    private static final String OFFICIAL = "launcher.official";
    /**
     * Used as the official package whenever the second argument is missing or empty.
     */
    private static final String SHIPPED_OFFICIAL = "com.tencent.mm";

    public static void main(String[] args) throws Exception {
        System.setProperty(SCREEN, args.length > 0 ? args[0] : "ForAllActivity");
        // An empty second argument counts as absent. For example, args "OverSeaActivity" and ""
        // give screen OverSeaActivity, a null official for AssetRunner, and com.tencent.mm as the
        // property.
        String official = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
        System.setProperty(OFFICIAL, official == null ? SHIPPED_OFFICIAL : official);
        // The run holds only the Run class, and its one test, under AssetRunner.
        Result result = new JUnitCore().run(Request.runner(new AssetRunner(Run.class, official)));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed; any failure's trace is printed above
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Run {
        @Test
        public void start() throws Exception {
            // Only the exact text "OverSeaActivity" picks that path; any other value, including a
            // wrong case, runs ForAllActivity.
            boolean overSea = "OverSeaActivity".equals(System.getProperty(SCREEN));
            // The official app goes on the device before the screen is built, so the screen can
            // already find it during setup.
            Device.installOfficialApp(System.getProperty(OFFICIAL), 1);
            if (overSea) {
                // The cloner is installed with no APK path. On this path neither the host app nor
                // its state service is put on the device.
                Device.installApp(Device.CLONER_PACKAGE, null, 1);
            } else {
                Device.installApp(Device.HOST_PACKAGE, null, 1);
                Device.registerHostService();
            }
            Class<? extends Activity> screen = overSea ? OverSeaActivity.class : ForAllActivity.class;
            // setup() takes the activity through create, start and resume before the looper is
            // run.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            settle(activity);
            // Only the latest request for a result is checked. If nothing was asked, or the
            // request names another package, no answer is given.
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            if (asked != null && asked.intent.getComponent() != null
                    && Device.CLONER_PACKAGE.equals(asked.intent.getComponent().getPackageName())) {
                System.out.println("[host] " + Device.CLONER_PACKAGE + " answers request " + asked.requestCode);
                // The answer has result code 3 and "sub" set to false, since nothing here sets the
                // subscription.
                shadowOf(activity).receiveResult(asked.intent, BackgroundAnswer.RESULT_CODE, new BackgroundAnswer().data());
                // The looper is settled again so the screen's handling of the answer runs before
                // anything is printed.
                settle(activity);
            }
            show(activity);
        }

        /** Runs the looper, with time passing, until the app's own threads are done. */
        private static void settle(Activity activity) throws InterruptedException {
            // There are at most 30 rounds, each sleeping 50 ms of real time and advancing the
            // looper 100 ms, so about 1.5 s real and 3 s simulated in all. The loop stops early
            // once the activity is finishing.
            for (int i = 0; i < 30 && !activity.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }

        private static void show(Activity activity) {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView());
            // Only AlertDialogs that are still showing are printed; other dialog types are
            // skipped.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    AlertDialog alert = (AlertDialog) dialog;
                    System.out.println("dialog: " + shadowOf(alert).getTitle() + " " + shadowOf(alert).getMessage()
                            + " " + buttonText(alert, AlertDialog.BUTTON_NEGATIVE) + buttonText(alert, AlertDialog.BUTTON_POSITIVE));
                }
            }
            // Only the latest toast is printed, so earlier toasts in the run are not shown.
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Intent> started = new ArrayList<>();
            // This drains the started queue. Each taken intent goes to the front of the list, so
            // the list ends up in the reverse of the order in which intents come off the queue.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            for (Intent intent : started) {
                System.out.println("started: " + intent);
            }
            // Only intents for this app's own package are opened. Because the queue was drained
            // above, each nested show prints only what that new screen starts.
            for (Intent intent : started) {
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    try {
                        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                        show(Robolectric.buildActivity(screen, intent).setup().get());
                    } catch (ClassNotFoundException e) {
                        // A component class missing from the classpath fails the whole run.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        private static String buttonText(AlertDialog dialog, int which) {
            Button button = dialog.getButton(which);
            // A missing button, or one with empty text, adds nothing. Otherwise its label is
            // wrapped in brackets.
            return button == null || button.getText().length() == 0 ? "" : "[" + button.getText() + "]";
        }

        private static void printTexts(View view) {
            // Buttons are TextViews too, so they are labelled "button:". Hidden or empty views
            // print nothing.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println((view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
            }
            // The view tree is walked depth-first, so texts print in child order.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
