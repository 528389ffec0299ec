/*
 * Drives the app under Robolectric against the test device, put in pairing mode 2 with code 4321.
 * The test launches the app, agrees to the privacy prompt and taps connect. It then gives a wrong
 * code and then the right one through enter, and after each it checks the device's login flag and
 * the texts on screen. The @After step closes the app driver.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D4 and D9: a pairing-mode device asks for its code on a number pad; a wrong code says so. */
@RunWith(RobolectricTestRunner.class)
public class PairingLoginTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void wrongPairingCodeIsRefusedAndTheRightOneLogsIn() throws Exception {
        // The device state is set before launch so that the app finds pairing mode on its first
        // connect.
        JsonObject device = Device.get().state().getAsJsonObject("device");
        device.addProperty("pairingMode", 2);
        device.addProperty("pairingCode", "4321");
        device.addProperty("pairingEnable", true);
        Activity activity = AppDriver.launchAllowed();
        AppDriver.run(2500);
        AppDriver.agreePrivacy(activity);
        AppDriver.tap(activity, R.id.tvConnect);
        AppDriver.run(500);

        EditText field = UiSteps.view(activity, R.id.editText);
        // Masking to the class bits drops variation and flags, so only the number-pad class is
        // compared.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
        enter(activity, field, "1234");
        assertFalse(Device.get().isLoggedIn());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, activity.getString(R.string.alert_code_error)));

        enter(activity, UiSteps.view(activity, R.id.editText), "4321");
        assertTrue(Device.get().isLoggedIn());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Scene 1"));
    }

    /**
     * After connect, 3000 ms of app time runs so that the login reply is handled before the caller
     * asserts.
     */
    private static void enter(Activity activity, EditText field, String code) throws InterruptedException {
        field.setText(code);
        AppDriver.tap(activity, R.id.tvConnect);
        AppDriver.run(3000);
    }
}
