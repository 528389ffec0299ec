/*
 * Drives the app to the device list, starts a connection and cancels it from the "Connecting…"
 * dialog. It then checks three things: the device reports no login, the main view never opened,
 * and the connect button is back while the cancel button is gone.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D6: Cancel on the "Connecting…" dialog before the device answers ends the login attempt. */
@RunWith(RobolectricTestRunner.class)
public class CancelConnectTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void cancelBeforeTheAnswerStaysOnTheDeviceList() throws Exception {
        Activity activity = AppDriver.launchAllowed();
        AppDriver.waitFor(() -> AppDriver.shown(activity, R.id.tvConnect), 12000);
        AppDriver.agreePrivacy(activity);
        AppDriver.tap(activity, R.id.tvConnect);
        // The failure message is the list of visible texts, so a failed check shows what the
        // screen held at that moment.
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.shown(activity, R.id.btnCancel));
        AppDriver.tap(activity, R.id.btnCancel);
        // Lets two seconds pass, so any late device answer is processed before the checks.
        AppDriver.run(2000);
        assertFalse(Device.get().isLoggedIn());
        assertFalse(((MainActivity) activity).isInMainView());
        assertFalse(AppDriver.shown(activity, R.id.btnCancel));
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.shown(activity, R.id.tvConnect));
    }
}
