package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AS: the add-scene menu of the side list (F8) adds scenes on the device. One launch per JVM (see
 * the pom's surefire setup), so the jobs run one after the other in one session.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSceneTest {
    private Activity activity;

    @After
    public void close() {
        AppDriver.close();
    }

    /** Taps + at the foot of the scene list, then the menu item labelled with string res. */
    private void add(int res) throws InterruptedException {
        MoreMenuTest.press(MoreMenuTest.shown(activity, R.id.ivAdd));
        AppDriver.run(300);
        MoreMenuTest.press(AppDriver.find(activity, activity.getString(res)));
        AppDriver.run(1500);
    }

    private static JsonArray scenes() {
        return Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList");
    }

    /** The source of the first layer of the last scene of the device's current show. */
    private static JsonObject lastLayer() {
        JsonObject scene = scenes().get(scenes().size() - 1).getAsJsonObject();
        return scene.getAsJsonArray("layerList").get(0).getAsJsonObject();
    }

    @Test
    public void addSceneJobs() throws Exception {
        JsonObject clip = new JsonObject();
        clip.addProperty("id", 2002);
        clip.addProperty("type", 2);
        clip.addProperty("name", "clip.mp4");
        Device.get().state().getAsJsonArray("resources").add(clip);
        activity = AppDriver.connected();

        // AS1: Computer adds a scene showing the HDMI computer input (source 1); the list shows it
        add(R.string.volume_type_computer);
        assertEquals(1, lastLayer().get("sourceId").getAsInt());
        String name = scenes().get(scenes().size() - 1).getAsJsonObject().get("name").getAsString();
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.texts(activity).contains(name));

        // AS5: Web Page adds an empty web-page scene
        add(R.string.add_source_web);
        assertEquals(14, lastLayer().get("sourceType").getAsInt());

        // AS2: Picture opens the device's media library; picking a picture adds a scene showing it.
        // The library opens again in the same session (Video): a pick there adds a scene as well.
        add(R.string.add_source_pic);
        MoreMenuTest.press(AppDriver.find(activity, "photo.png"));
        AppDriver.run(1500);
        assertEquals(2001, lastLayer().get("sourceId").getAsInt());
        add(R.string.add_source_vid);
        MoreMenuTest.press(AppDriver.find(activity, "clip.mp4"));
        AppDriver.run(1500);
        assertEquals(2002, lastLayer().get("sourceId").getAsInt());

        // AS6: the custom item opens the scene editor on a new scene (the device is in edit mode)
        int count = scenes().size();
        add(R.string.add_scene_custom);
        assertEquals(1, Device.get().state().getAsJsonObject("status").get("editing").getAsInt());
        assertTrue(Device.get().state().has("editScene"));
        assertEquals(count, scenes().size());
    }
}
