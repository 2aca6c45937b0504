/*
 * Maps any trigger item to the helper's request stream for the stored permission names, ignoring
 * the item itself.
 */
package app.permissions;

import rx.Observable;
import rx.functions.Func1;

class PermissionRequestFunc implements Func1<Object, Observable<Permission>> {
    final PermissionHelper helper;
    final String[] permissions;

    PermissionRequestFunc(PermissionHelper helper, String[] permissions) {
        this.helper = helper;
        this.permissions = permissions;
    }

    @Override
    public Observable<Permission> call(Object t) {
        return helper.requestPermissions(this.permissions);
    }
}
