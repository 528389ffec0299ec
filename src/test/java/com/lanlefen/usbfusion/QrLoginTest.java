/*
 * Checks that a scanned device QR code logs the app in: the test sets the device to pairing mode 2
 * with a code, launches the app and answers the privacy prompt, presses the QR button, confirms
 * the scanner activity was started, then feeds back a scan result built from the device's own
 * fields. It ends by checking the login, the first scene's name on screen and the saved last
 * connection IP.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.king.zxing.CameraScan;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D5: the QR button opens the scanner; the device's QR code logs in with its pairing code. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void scannedDeviceCodeLogsIn() throws Exception {
        JsonObject device = Device.get().state().getAsJsonObject("device");
        device.addProperty("pairingMode", 2);
        device.addProperty("pairingEnable", true);
        // The same "4321" goes into the scanned JSON below, so the code the app sends matches the
        // device's.
        device.addProperty("pairingCode", "4321");
        Activity activity = AppDriver.launchAllowed();
        AppDriver.run(2500);
        AppDriver.agreePrivacy(activity);

        UiSteps.press(UiSteps.view(activity, R.id.iv_qrcode_discovery));
        // receiveResult needs this exact started intent to route the fake scan result back to the
        // activity.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());

        JsonObject code = new JsonObject();
        code.addProperty("uuid", device.get("uuid").getAsString());
        code.addProperty("name", "Presenter");
        code.addProperty("sn", device.get("sn").getAsString());
        code.addProperty("serverIp", Device.address());
        code.addProperty("pairingCode", "4321");
        code.addProperty("tcpPort", device.get("tcpPort").getAsInt());
        // The scanner's answer is the JSON text under CameraScan.SCAN_RESULT, as the scanner
        // activity would return it with RESULT_OK.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, code.toString()));
        AppDriver.run(3000);

        assertTrue(Device.get().isLoggedIn());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Scene 1"));
        assertEquals(Device.address(), SharedPreferencesUtils.getLastConnectionIp(activity));
    }
}
