package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F1: tapping a scene in the side list makes it the device's current scene, and the header names it. */
@RunWith(RobolectricTestRunner.class)
public class SceneSwitchTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void tappingASceneSwitchesTheDeviceToIt() throws Exception {
        Activity activity = AppDriver.connected();
        View scene2 = AppDriver.find(activity, "Scene 2");
        while (scene2.getId() != R.id.layoutRoot) scene2 = (View) scene2.getParent();
        AppDriver.touchUnderCover(scene2);
        AppDriver.run(1000);
        assertEquals(102, Device.get().state().getAsJsonObject("status").get("currentSceneId").getAsInt());
        assertEquals("Scene 2", ((TextView) activity.findViewById(R.id.tvSceneName)).getText().toString());
    }
}
