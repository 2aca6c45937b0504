package app.permissions;

import rx.Observable;

/**
 * Turns a stream of triggers into a stream of Booleans by requesting the stored permissions,
 * batching the results and reducing each batch.
 */
class PermissionTransformer implements Observable.Transformer<Object, Boolean> {
    final PermissionHelper helper;
    final String[] permissions;

    PermissionTransformer(PermissionHelper helper, String[] permissions) {
        this.helper = helper;
        this.permissions = permissions;
    }

    @Override
    public Observable<Boolean> call(Observable<Object> trigger) {
        // Buffering by the name count groups one result per permission. Example: with 3 names,
        // every 3 results become one list, which yields one Boolean.
        return PermissionHelper.callRequest(this.helper, trigger, this.permissions).buffer(this.permissions.length).flatMap(new AllGrantedFunc(this));
    }
}
