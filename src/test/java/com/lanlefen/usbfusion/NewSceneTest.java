package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AS6 and K1: a custom scene made from the side list's "+" → More is edited, saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class NewSceneTest {
    @After
    public void close() {
        AppDriver.close();
    }

    private static JsonArray scenes() {
        return Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList");
    }

    /** How many scenes the side list shows. */
    private static int sideList(Activity activity) {
        // Counts the adapter's items rather than child views, so scenes scrolled out of sight
        // still count.
        return ((RecyclerView) UiSteps.view(activity, R.id.recycleThumb)).getAdapter().getItemCount();
    }

    @Test
    public void customSceneIsSaved() throws Exception {
        Activity activity = AppDriver.connected();
        int count = scenes().size();
        int listed = sideList(activity);
        UiSteps.press(UiSteps.view(activity, R.id.ivAdd));
        UiSteps.press(activity, activity.getString(R.string.add_scene_custom));
        AppDriver.run(1000);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.tvEditSave));

        // K14: the first layer takes the picture from the strip of sources.
        UiSteps.press(activity, "photo.png");
        AppDriver.run(1000);
        // K1: save.
        UiSteps.press(UiSteps.view(activity, R.id.tvEditSave));
        AppDriver.run(1500);

        List<String> log = Device.get().log();
        String exit = null;
        // Keeps the last 10001 line only, so an earlier exit request without apply cannot pass the
        // check.
        for (String line : log) {
            if (line.startsWith("10001 ")) exit = line;
        }
        assertTrue(String.valueOf(exit), exit != null && exit.contains("\"apply\":1"));
        assertEquals(count + 1, scenes().size());
        // Index count is the first slot past the old list, so the new scene must have been
        // appended.
        JsonObject made = scenes().get(count).getAsJsonObject();
        assertEquals(2001, made.getAsJsonArray("layerList").get(0).getAsJsonObject().get("sourceId").getAsInt());
        assertEquals(listed + 1, sideList(activity));
    }
}
