package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * D2, M1: Connect logs in to an open device and opens the main view with the device's scenes, whose
 * thumbnails it asks the device for; the "Connecting" cover goes with the first picture of the
 * device's stream. S4: the first Back there, with nothing open to close, asks for a second press to exit.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void connectOpensTheMainViewWithTheDevicesScenes() throws Exception {
        Activity activity = AppDriver.connected();
        assertTrue(Device.get().isLoggedIn());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Scene 1"));
        assertNotNull(AppDriver.find(activity, "Scene 2"));
        assertFalse(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Connecting to Presenter…"));
        String log = Device.get().log().toString();
        assertTrue(log, log.contains("1009 "));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.run(300);
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals(activity.getString(R.string.press_again_to_exit),
                ((TextView) toast.getView().findViewById(R.id.tvTip)).getText().toString());
    }
}
