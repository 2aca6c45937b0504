/*
 * Stand-in for what the cloner host app's BackgroundActivity returns to OverSeaActivity: result
 * code 3 with the extra "sub", whether the user has a subscription. Subscriptions are paid: "sub"
 * is false unless a test's own call sets it.
 */
package com.cloner.android;

import android.content.Intent;

public class BackgroundAnswer {
    public static final int RESULT_CODE = 3;
    private boolean subscribed = false;

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Intent data() {
        return new Intent().putExtra("sub", subscribed);
    }
}
