/*
 * Reduces one batch of Permission results to a single Boolean: false if any permission is denied,
 * true if all are granted.
 */
package app.permissions;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

class AllGrantedFunc implements Func1<List<Permission>, Observable<Boolean>> {
    final PermissionTransformer transformer;

    AllGrantedFunc(PermissionTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public Observable<Boolean> call(List<Permission> permissions) {
        // An empty batch emits no value at all, not false.
        if (permissions.isEmpty()) {
            return Observable.empty();
        }
        for (Permission p : permissions) {
            if (!p.granted) {
                return Observable.just(false);
            }
        }
        return Observable.just(true);
    }
}
