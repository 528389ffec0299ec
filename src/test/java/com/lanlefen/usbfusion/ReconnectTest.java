package com.lanlefen.usbfusion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M3 and M4: when the link drops the app logs in again and reloads the device state; while the
 * device stays away the reconnect view offers the way back to the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void aDroppedLinkIsReconnectedAndOtherwiseLeftForTheDeviceList() throws Exception {
        Activity activity = AppDriver.connected();
        MainActivity main = (MainActivity) activity;

        // M3: the requests of a login again go out only once the reconnect view was up
        int before = Device.get().log().size();
        Device.get().disconnect();
        AppDriver.run(3000);
        assertTrue(Device.get().isLoggedIn());
        String after = Device.get().log().subList(before, Device.get().log().size()).toString();
        assertTrue(after, after.contains("1003 ") && after.contains("1007 ") && after.contains("60003 "));
        assertFalse(UiSteps.shown(activity, R.id.tvSetting));

        // M4
        Device.get().state().getAsJsonObject("device").addProperty("online", false);
        Device.get().disconnect();
        AppDriver.run(3000);
        assertFalse(Device.get().isLoggedIn());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.tvSetting));
        UiSteps.press(UiSteps.view(activity, R.id.tvSetting));
        AppDriver.run(1000);
        assertFalse(main.isInMainView());
        assertFalse(Device.get().isLoggedIn());
    }
}
