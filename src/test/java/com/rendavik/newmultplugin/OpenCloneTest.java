package com.rendavik.newmultplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.huihu.multplugin00.R;
import com.lody.virtual.client.core.VirtualCore;

import java.util.function.BooleanSupplier;

import launcher.ApkS;
import launcher.AssetRunner;
import launcher.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AssetRunner.class)
@ApkS(OpenCloneTest.OFFICIAL)
public class OpenCloneTest {
    static final String OFFICIAL = "com.example.official";

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void firstStartInstallsAndOpensTheClone() throws Exception {
        Device.installOfficialApp(OFFICIAL, 10);
        ForAllActivity activity = Robolectric.buildActivity(ForAllActivity.class).setup().get();
        assertEquals("正在启动...", ((TextView) activity.findViewById(R.id.tv_loadStatus)).getText().toString());
        assertEquals("Official", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        waitUntil(activity::isFinishing);
        assertTrue(VirtualCore.get().isAppInstalled(OFFICIAL));
    }
}
