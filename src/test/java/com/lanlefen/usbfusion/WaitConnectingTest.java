package com.lanlefen.usbfusion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M2: Cancel while waiting for the first picture logs out and goes back to the device list. */
@RunWith(RobolectricTestRunner.class)
public class WaitConnectingTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void cancelWhileConnectingLogsOut() throws Exception {
        // The device offers no preview stream (srtId 0), so no picture comes and the cover stays.
        Device.get().state().getAsJsonArray("srtStatus").remove(0);
        Activity activity = AppDriver.connected();
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Connecting to Presenter…"));
        AppDriver.tap(activity, "Cancel");
        AppDriver.run(1000);
        assertFalse(Device.get().isLoggedIn());
        assertFalse(((MainActivity) activity).isInMainView());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.tvConnect));
    }
}
