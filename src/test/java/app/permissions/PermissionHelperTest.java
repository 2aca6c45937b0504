/*
 * Drives PermissionHelper on a Robolectric activity and plays the system's side. nextSystemRequest
 * reads the permission request the activity started, and answer feeds a result straight to the
 * headless fragment. Every emitted Boolean lands in results, so an empty list means the request is
 * still waiting.
 */
package app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A batch of permissions gives true only when every name is granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String[] NAMES = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity with no
     * fragment or pending subject left over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Boolean> results = new ArrayList<>();

    private void request() {
        new PermissionHelper(activity).request(NAMES).subscribe(results::add);
    }

    /** The system's answer, as it reaches the fragment that asked. */
    private void answer(int... grantResults) {
        RxPermissionsFragment fragment = (RxPermissionsFragment) activity.getFragmentManager().findFragmentByTag(PermissionHelper.TAG);
        // The grant results pair with NAMES by position.
        fragment.onRequestPermissionsResult(42, NAMES, grantResults);
    }

    /** The names in the next request the system got, or null when it got none. */
    private List<String> nextSystemRequest() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records the runtime request as an intent started for result that carries the
        // names.
        return asked == null ? null : Arrays.asList(asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void grantedInTheSystemsAnswerGivesTrue() {
        request();
        assertEquals(Arrays.asList(NAMES), nextSystemRequest());
        // Nothing is emitted before the answer, since both names wait on their subjects.
        assertTrue(results.isEmpty());
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void alreadyGrantedGivesTrueWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(NAMES);
        request();
        // Names that are already granted complete at once, with no system request.
        assertNull(nextSystemRequest());
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void oneDeniedGivesFalse() {
        request();
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void pendingNamesAreNotAskedAgain() {
        request();
        // Takes the first request off the queue so the next assert sees only what the second
        // request started.
        nextSystemRequest();
        request();
        assertNull(nextSystemRequest());
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // One answer completes the subjects both requests wait on, so each emits true.
        assertEquals(Arrays.asList(true, true), results);
    }
}
