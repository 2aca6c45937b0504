/*
 * Retained headless fragment that bridges Android's permission callback to Rx streams. A caller
 * registers a PublishSubject per permission name with putSubject, then calls
 * requestPermissionsFor, which uses request code 42. When the result arrives,
 * onRequestPermissionsResult reads the rationale flags and dispatchResults emits one Permission to
 * each subject, completes it and removes it from the map.
 */
package app.permissions;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import rx.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {

  /**
   * Keyed by permission name; an entry lives from putSubject until its result is dispatched.
   */
  private Map<String, PublishSubject<Permission>> subjects = new HashMap<>();
  private boolean debug;

  /** Returns true if the permission is already granted. */
  @TargetApi(Build.VERSION_CODES.M)
  boolean isGranted(String permission) {
    // Activity.checkSelfPermission exists from API 23 on, hence the TargetApi annotation.
    return getActivity().checkSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  @TargetApi(Build.VERSION_CODES.M)
  boolean isRevokedByPolicy(String permission) {
    return getActivity().getPackageManager().isPermissionRevokedByPolicy(permission, getActivity().getPackageName());
  }

  public PublishSubject<Permission> getSubject(@NonNull String permission) {
    return subjects.get(permission);
  }

  public PublishSubject<Permission> putSubject(@NonNull String permission, @NonNull PublishSubject<Permission> subject) {
    // Replaces any subject already registered for the name and returns the old one, or null.
    return subjects.put(permission, subject);
  }

  public boolean hasRequest(@NonNull String permission) {
    return subjects.containsKey(permission);
  }

  void log(String message) {
    if (debug) {
      Log.d("RxPermissions", message);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the pending subjects across activity recreation while the
    // system dialog is showing.
    setRetainInstance(true);
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only results for code 42 are handled, since that is the code requestPermissionsFor sends.
    if (requestCode != 42) return;

    boolean[] shouldShowRequestPermissionRationale = new boolean[permissions.length];

    for (int i = 0; i < permissions.length; i++) {
      // Rationale flags are read after the user answers, so they reflect the answer just given.
      shouldShowRequestPermissionRationale[i] = shouldShowRequestPermissionRationale(permissions[i]);
    }

    dispatchResults(permissions, grantResults, shouldShowRequestPermissionRationale);
  }

  void dispatchResults(String[] permissions, int[] grantResults, boolean[] shouldShowRequestPermissionRationale) {
    final int size = permissions.length;
    for (int i = 0; i < size; i++) {
      log("onRequestPermissionsResult  " + permissions[i]);
      PublishSubject<Permission> subject = subjects.get(permissions[i]);
      if (subject == null) {
        Log.e("RxPermissions",
            "RxPermissions.onRequestPermissionsResult invoked but didn't find the corresponding permission request.");
        // Stops at the first name without a subject; names after it in the array get no emission.
        return;
      }
      // Removed before emitting, so once observers see the result hasRequest is already false and
      // a new request can register.
      subjects.remove(permissions[i]);
      boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
      // grantResults and the rationale array are indexed in step with permissions.
      subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale[i]));
      // Each subject carries exactly one value and then completes.
      subject.onCompleted();
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  void requestPermissionsFor(@NonNull String[] permissions) {
    requestPermissions(permissions, 42);
  }

}
