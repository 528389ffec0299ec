package com.lanlefen.usbfusion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D2: Connect logs in to an open device and opens the main view with the device's scenes, whose
 * thumbnails it asks the device for.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void connectOpensTheMainViewWithTheDevicesScenes() throws Exception {
        Activity activity = AppDriver.connected();
        assertTrue(Device.get().isLoggedIn());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Scene 1"));
        assertNotNull(AppDriver.find(activity, "Scene 2"));
        String log = Device.get().log().toString();
        assertTrue(log, log.contains("1009 "));
    }
}
