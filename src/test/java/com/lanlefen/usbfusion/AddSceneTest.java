package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AS: the add-scene menu of the side list (F8) adds scenes on the device. */
@RunWith(RobolectricTestRunner.class)
public class AddSceneTest {
    private Activity activity;

    @Before
    public void connect() throws Exception {
        Device.reset();
        activity = AppDriver.connected();
    }

    @After
    public void close() {
        AppDriver.close();
    }

    /** Taps + at the foot of the scene list, then the menu item labelled with string res. */
    private void add(int res) throws InterruptedException {
        AppDriver.tap(activity, R.id.ivAdd);
        AppDriver.run(300);
        AppDriver.tap(activity, activity.getString(res));
        AppDriver.run(1500);
    }

    /** The last scene of the device's current show. */
    private static JsonObject lastScene() {
        JsonArray list = Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList");
        return list.get(list.size() - 1).getAsJsonObject();
    }

    private static JsonObject firstLayer(JsonObject scene) {
        return scene.getAsJsonArray("layerList").get(0).getAsJsonObject();
    }

    /** AS1: Computer adds a scene showing the HDMI computer input (source 1), and the list shows it. */
    @Test
    public void addLiveInputScene() throws Exception {
        add(R.string.volume_type_computer);
        JsonObject scene = lastScene();
        assertEquals(1, firstLayer(scene).get("sourceId").getAsInt());
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.texts(activity).contains(scene.get("name").getAsString()));
    }

    /** AS2: Picture opens the device's media library; picking a picture adds a scene showing it. */
    @Test
    public void addPictureScene() throws Exception {
        add(R.string.add_source_pic);
        AppDriver.tap(activity, "photo.png");
        AppDriver.run(1500);
        assertEquals(2001, firstLayer(lastScene()).get("sourceId").getAsInt());
    }

    /** AS5: Web Page adds an empty web-page scene. */
    @Test
    public void addWebPageScene() throws Exception {
        add(R.string.add_source_web);
        assertEquals(14, firstLayer(lastScene()).get("sourceType").getAsInt());
    }

    /** AS6: the custom item opens the scene editor on a new scene (the device is in edit mode). */
    @Test
    public void customSceneOpensTheEditor() throws Exception {
        int scenes = Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList").size();
        add(R.string.add_scene_custom);
        JsonObject status = Device.get().state().getAsJsonObject("status");
        assertEquals(1, status.get("editing").getAsInt());
        assertTrue(Device.get().state().has("editScene"));
        assertEquals(scenes, Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList").size());
    }
}
