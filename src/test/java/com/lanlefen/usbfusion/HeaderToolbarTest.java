package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** H1 and H2: the Notes tab opens the device's note, the Scenes tab goes back to the last scene. */
@RunWith(RobolectricTestRunner.class)
public class HeaderToolbarTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void notesTabOpensTheNoteAndScenesTabTheLastScene() throws Exception {
        Activity activity = AppDriver.connected();

        UiSteps.press(activity, "Notes");
        AppDriver.run(1000);
        assertEquals(101, currentSceneId());

        UiSteps.press(activity, "Scenes");
        AppDriver.run(1000);
        assertEquals(100, currentSceneId());
    }

    private static int currentSceneId() {
        return Device.get().state().getAsJsonObject("status").get("currentSceneId").getAsInt();
    }
}
