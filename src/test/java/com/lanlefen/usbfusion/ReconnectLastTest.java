/*
 * Checks that a fresh start reconnects with saved values alone: the device is set to password
 * pairing, the shared preferences are filled as an earlier password login would have left them,
 * and after launch, with no user step, the device must report a login and the first scene must
 * show.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D8: at start the app logs in again to the last device, in the mode it used (here a password). */
@RunWith(RobolectricTestRunner.class)
public class ReconnectLastTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void startLogsInToTheLastDeviceWithItsSavedPassword() throws Exception {
        JsonObject device = Device.get().state().getAsJsonObject("device");
        device.addProperty("pairingMode", 1);
        device.addProperty("password", "secret");
        // What an earlier password login saved.
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.recordFirstLaunch(app);
        // Arguments: the device address, the password "secret", its TCP port, mode 1 matching
        // pairingMode above, and its serial number.
        SharedPreferencesUtils.setLastConnection(Device.address(), "secret", device.get("tcpPort").getAsInt(), 1,
                device.get("sn").getAsString(), app);
        SharedPreferencesUtils.setLastConnectService(app, "Presenter");

        Activity activity = AppDriver.launchAllowed();
        // No UI step follows the launch; the login must come from the saved values within these
        // 3000 ms.
        AppDriver.run(3000);
        assertTrue(Device.get().isLoggedIn());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Scene 1"));
    }
}
