/*
 * One screen with a single button that passes the click to HostStateManager.gotoMemberCenter.
 */
package com.rendavik.newmultplugin;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.huihu.multplugin00.R;
import com.rendavik.newmultplugin.utils.HostStateManager;

/**
 * Shown when the host reports the membership out of date; its button opens the host's member page.
 */
public class MemberExpirationActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the button lookup finds nothing.
        setContentView(R.layout.activity_member_expiration);
        findViewById(R.id.btn_member_center).setOnClickListener(
                v -> HostStateManager.getInstance().gotoMemberCenter(this));
    }
}
