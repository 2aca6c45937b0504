/*
 * Turns a runtime permission request into an Observable that answers once the system does. The
 * constructor finds or adds a headless fragment under TAG. request feeds a one-item trigger
 * through PermissionTransformer, and callRequest flat-maps that trigger into requestPermissions.
 * requestPermissions builds one Observable per name and concatenates them.
 */
package app.permissions;

import android.app.Activity;
import android.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Asks for runtime permissions through a headless RxPermissionsFragment added to the activity.
 */
public class PermissionHelper {
    static final String TAG = "RxPermissions";
    /**
     * Every helper on one activity gets the same fragment, so pending subjects are shared between
     * helpers; the test makes a new helper for each request and relies on this.
     */
    private final RxPermissionsFragment fragment;

    public PermissionHelper(Activity activity) {
        fragment = findOrAddFragment(activity);
    }

    private static RxPermissionsFragment findOrAddFragment(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            // executePendingTransactions makes the add take effect now, so the fragment is
            // attached before it is used, and the next helper finds it by TAG instead of adding a
            // second one.
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Emits true once when every name is granted, false when any is not.
     */
    public Observable<Boolean> request(String... permissions) {
        return Observable.just((Object) null).compose(new PermissionTransformer(this, permissions));
    }

    static Observable<Permission> callRequest(PermissionHelper helper, Observable<?> trigger, String[] permissions) {
        return trigger.flatMap(new PermissionRequestFunc(helper, permissions));
    }

    /**
     * A granted name comes at once, one revoked by policy as denied. The others wait on the
     * fragment's subject for that name; the names not already pending are asked for together.
     */
    Observable<Permission> requestPermissions(String[] permissions) {
        List<Observable<Permission>> results = new ArrayList<>(permissions.length);
        List<String> unrequested = new ArrayList<>();
        for (String permission : permissions) {
            if (fragment.isGranted(permission)) {
                results.add(Observable.just(new Permission(permission, true, false)));
            } else if (fragment.isRevokedByPolicy(permission)) {
                results.add(Observable.just(new Permission(permission, false, false)));
            } else {
                PublishSubject<Permission> subject = fragment.getSubject(permission);
                // A null subject means no request is pending for this name. A subject that is
                // found is reused, so that name is not asked for again.
                if (subject == null) {
                    unrequested.add(permission);
                    subject = PublishSubject.create();
                    fragment.putSubject(permission, subject);
                }
                results.add(subject);
            }
        }
        if (!unrequested.isEmpty()) {
            fragment.requestPermissionsFor(unrequested.toArray(new String[0]));
        }
        // The results come out in the order the names were given.
        return Observable.concat(Observable.from(results));
    }
}
