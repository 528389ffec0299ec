package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F: the scene list at the side: rename, delete, copy and reorder scenes on the device. */
@RunWith(RobolectricTestRunner.class)
public class SideToolbarTest {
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

    /** The scenes of the device's current show, in order. */
    private static JsonArray scenes() {
        return Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList");
    }

    private static JsonObject scene(int id) {
        for (JsonElement e : scenes()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Opens the cover menu of the selected (current) scene with its "more" button and taps item id. */
    private void coverMenu(int id) throws InterruptedException {
        AppDriver.tap(activity, R.id.ivMore);
        AppDriver.run(500);
        AppDriver.tap(activity, id);
        AppDriver.run(500);
    }

    /** F3: Rename on the current scene renames it on the device and in the list. */
    @Test
    public void renameScene() throws Exception {
        coverMenu(R.id.tvRename);
        EditText name = null;
        for (View root : AppDriver.roots(activity)) {
            if (root.findViewById(R.id.editText) instanceof EditText) name = root.findViewById(R.id.editText);
        }
        assertNotNull(AppDriver.texts(activity).toString(), name);
        name.setText("Intro");
        AppDriver.tap(activity, R.id.tvComplete);
        AppDriver.run(1000);
        assertEquals("Intro", scene(100).get("name").getAsString());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Intro"));
    }

    /** F4: Delete, once confirmed, removes the scene from the device and from the list. */
    @Test
    public void deleteScene() throws Exception {
        coverMenu(R.id.tvRemove);
        AppDriver.tap(activity, R.id.tvDelete);
        AppDriver.run(1000);
        assertNull(scene(100));
        assertNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Scene 1"));
    }

    /** F5: Copy adds a copy of the scene right after it, under a copy name. */
    @Test
    public void copyScene() throws Exception {
        coverMenu(R.id.tvCopyScene);
        AppDriver.run(500);
        JsonObject copy = scenes().get(1).getAsJsonObject();
        assertTrue(copy.get("id").getAsInt() != 102);
        assertEquals(scene(100).get("layerList"), copy.get("layerList"));
        assertTrue(copy.get("name").getAsString(), copy.get("name").getAsString().startsWith("Scene 1"));
    }

    /** F2: dragging the first scene onto the second moves it there on the device. */
    @Test
    public void reorderScenes() throws Exception {
        RecyclerView list = null;
        for (View root : AppDriver.roots(activity)) {
            if (root.findViewById(R.id.recycleThumb) != null) list = root.findViewById(R.id.recycleThumb);
        }
        ItemTouchHelper.Callback callback = null;
        for (int n = 0; n < list.getItemDecorationCount(); n++) {
            if (list.getItemDecorationAt(n) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                callback = (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(n));
            }
        }
        // what the ItemTouchHelper calls when the dragged row passes the next one
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        AppDriver.run(1000);
        assertEquals(102, scenes().get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(100, scenes().get(1).getAsJsonObject().get("id").getAsInt());
    }
}
