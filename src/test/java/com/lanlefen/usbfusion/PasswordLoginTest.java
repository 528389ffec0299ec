/*
 * Checks password login against the test device, set to pairing mode 1 with a password. The test
 * launches the app, waits for the connect button, agrees to the privacy prompt and taps connect.
 * The enter helper finds the password field and types first a wrong password, then the right one.
 * After each attempt the test checks the device's login flag and the shown texts, and the @After
 * step closes the app driver.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D3: a device with a password refuses a wrong one (the dialog shows the error) and accepts the right one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        JsonObject device = Device.get().state().getAsJsonObject("device");
        device.addProperty("pairingMode", 1);
        device.addProperty("password", "secret-secret-secret-secret-1234");
        Activity activity = AppDriver.launchAllowed();
        // Polls for the connect button, for at most 12000 ms, instead of waiting a fixed time.
        AppDriver.waitFor(() -> AppDriver.shown(activity, R.id.tvConnect), 12000);
        AppDriver.agreePrivacy(activity);
        AppDriver.tap(activity, R.id.tvConnect);
        AppDriver.run(500);

        enter(activity, "wrong");
        assertFalse(Device.get().isLoggedIn());
        // The message lists every text on screen, so a failure shows what appeared instead of the
        // error.
        assertTrue(AppDriver.texts(activity).toString(),
                AppDriver.find(activity, activity.getString(R.string.alert_password_error)) != null);

        enter(activity, "secret-secret-secret-secret-1234");
        assertTrue(Device.get().isLoggedIn());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Scene 1"));
    }

    private static void enter(Activity activity, String password) throws InterruptedException {
        EditText field = null;
        // Each window root is searched, because the password field sits in a dialog outside the
        // activity's content; if several roots hold it, the last one found is used.
        for (android.view.View root : AppDriver.roots(activity)) {
            if (root.findViewById(R.id.editText) != null) field = root.findViewById(R.id.editText);
        }
        assertNotNull("no password field in " + AppDriver.texts(activity), field);
        field.setText(password);
        AppDriver.tap(activity, R.id.tvConnect);
        AppDriver.run(3000);
    }
}
