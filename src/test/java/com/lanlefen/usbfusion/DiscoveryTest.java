package com.lanlefen.usbfusion;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1: the discovery view lists the device found on the network. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void listsTheDeviceOnTheNetwork() throws Exception {
        Activity activity = AppDriver.launchAllowed();
        AppDriver.waitFor(() -> AppDriver.find(activity, "Presenter") != null, 12000);
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Presenter"));
    }
}
