package com.brarotra.BraroTraCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brarotra.BraroTraCarWash.activities.LoadingActivity;
import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.activities.WelcomeActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

public class LaunchTest extends AppTestCase {

    @Test
    public void firstLaunchLoadsContentCreatesDeviceAndOpensWelcome() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        waitFor(activity::isFinishing);

        assertEquals(100, ((DonutProgress) activity.findViewById(R.id.donut_progress_loading)).getProgress(), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        BackendServer.Request created = BackendServer.last("createappuserdevice");
        assertEquals("POST", created.method);
        assertEquals("YOUR_APP_ID", created.param("appid"));
        assertEquals("android", created.param("ostype"));
        assertEquals("D-1", preferences().getString("com.brarotra.BraroTraCarWash.KEY_DEVICE_ID", ""));
    }
}
