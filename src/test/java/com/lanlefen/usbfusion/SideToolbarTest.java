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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.standin.Device;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * F3, F4, F5, F2, F11, F7: the scene list at the side: rename, delete, copy and reorder scenes on
 * the device; a finger scroll asks for the shown rows to be preloaded; in note mode the menu opens
 * the note manager. One launch per JVM (see the pom's surefire setup), so the jobs run one after
 * the other in one session.
 */
@RunWith(RobolectricTestRunner.class)
public class SideToolbarTest {
    private Activity activity;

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

    private View view(int id) {
        return MoreMenuTest.shown(activity, id);
    }

    /** Opens the cover menu of the selected (current) scene with its "more" button and taps item id. */
    private void coverMenu(int id) throws InterruptedException {
        MoreMenuTest.press(view(R.id.ivMore));
        AppDriver.run(500);
        MoreMenuTest.press(view(id));
        AppDriver.run(500);
    }

    @Test
    public void sceneListJobs() throws Exception {
        activity = AppDriver.connected();

        // F3: Rename renames the scene on the device and in the list
        coverMenu(R.id.tvRename);
        ((EditText) view(R.id.editText)).setText("Intro");
        AppDriver.tap(activity, R.id.tvComplete);
        AppDriver.run(1000);
        assertEquals("Intro", scene(100).get("name").getAsString());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Intro"));

        // F4: Delete, once confirmed, removes the scene from the device and from the list
        coverMenu(R.id.tvRemove);
        AppDriver.tap(activity, R.id.tvDelete);
        AppDriver.run(1000);
        assertNull(scene(100));
        assertNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Intro"));

        // F5: Copy adds a copy of the current scene (now Scene 2) right after it, under a copy name
        coverMenu(R.id.tvCopyScene);
        AppDriver.run(500);
        JsonObject copy = scenes().get(1).getAsJsonObject();
        int copyId = copy.get("id").getAsInt();
        assertTrue(copyId != 102);
        assertEquals(scene(102).get("layerList"), copy.get("layerList"));
        assertTrue(copy.get("name").getAsString(), copy.get("name").getAsString().startsWith("Scene 2"));

        // F2: dragging the first scene (Scene 2) past the second moves it there on the device
        RecyclerView list = (RecyclerView) view(R.id.recycleThumb);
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
        assertEquals(copyId, scenes().get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(102, scenes().get(1).getAsJsonObject().get("id").getAsInt());

        // F11: a finger scrolling the list asks the device to preload the rows it shows (30006)
        StringBuilder shownIds = new StringBuilder();
        for (int n = 0; n < list.getChildCount(); n++) {
            SceneProtocol.SceneInfo info = (SceneProtocol.SceneInfo) ((BaseQuickAdapter<?, ?>) list.getAdapter())
                    .getItem(list.getChildAdapterPosition(list.getChildAt(n)));
            if (info != null && info.getType() >= 0) shownIds.append(shownIds.length() > 0 ? "," : "").append(info.getId());
        }
        int sent = Device.get().log().size();
        UiSteps.drag(list, list.getWidth() / 2f, list.getHeight() * 0.6f, list.getWidth() / 2f, list.getHeight() * 0.3f, 0);
        AppDriver.run(1000);
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).toString(),
                Device.get().log().subList(sent, Device.get().log().size()).contains("30006 {\"sceneIds\":\"" + shownIds + "\"}"));

        // F7: in note mode the cover menu's Manager opens the note manager, the notes flushed first (30009)
        UiSteps.press(activity, "Notes");
        AppDriver.run(1000);
        sent = Device.get().log().size();
        coverMenu(R.id.tvEdit);
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).contains("30009 \"\""));
        assertTrue(((MainActivity) activity).getMainView().getNotePreviewView().getViewGroup().isShown());
    }
}
