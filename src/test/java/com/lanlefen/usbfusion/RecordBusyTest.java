/*
 * Checks that Record is refused while the device is busy: the busy status is set before
 * connecting, Record is tapped from the More menu, and the device must still not be recording nor
 * have received any 40002 request.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E18: a device that is busy (here: exporting) is not asked to record; nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class RecordBusyTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void recordRefusedWhileDeviceBusy() throws Exception {
        // Set before connecting so the busy status is already in the state the app loads.
        Device.get().state().getAsJsonObject("device").addProperty("deviceWorkingStatus", 4);
        Activity activity = AppDriver.connected();
        // Record sits in the More menu, so the menu is opened and given 300 ms before the tap.
        MoreMenuTest.press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(300);
        AppDriver.tap(activity, activity.getString(R.string.header_toolbar_record));
        AppDriver.run(1000);
        assertEquals(0, Device.get().state().getAsJsonObject("recordStatus").get("recording").getAsInt());
        assertFalse(Device.get().log().toString(), Device.get().log().toString().contains("40002"));
    }
}
