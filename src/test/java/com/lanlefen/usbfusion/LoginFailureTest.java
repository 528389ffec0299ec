package com.lanlefen.usbfusion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D9: a login that fails with an error other than a wrong password or another device (here the
 * device no longer answers at the port it announced) shows why over the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFailureTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void failedConnectShowsTheStatusOverTheDeviceList() throws Exception {
        Activity activity = AppDriver.launchAllowed();
        AppDriver.waitFor(() -> AppDriver.shown(activity, R.id.tvConnect), 12000);
        AppDriver.agreePrivacy(activity);
        JsonObject device = Device.get().state().getAsJsonObject("device");
        device.addProperty("tcpPort", device.get("tcpPort").getAsInt() + 1);
        AppDriver.tap(activity, R.id.tvConnect);
        AppDriver.run(1500);

        assertFalse(Device.get().isLoggedIn());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, activity.getString(R.string.login_failed)));
        assertNotNull(AppDriver.find(activity, activity.getString(R.string.strConnect)));
    }
}
