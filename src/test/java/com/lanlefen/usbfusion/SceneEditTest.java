package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** K1, K2, K6: the scene editor opens on the device's scene, changes its template and leaves it saved or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SceneEditTest {
    private Activity mActivity;
    private FrmMainController mController;

    @Before
    public void openEditor() throws Exception {
        Device.reset();
        mActivity = AppDriver.connected();
        mController = ((MainActivity) mActivity).getMainController();
        // F6: edit the current scene.
        mController.startEditMode(false);
        AppDriver.run(800);
        assertEquals(1, status().get("editing").getAsInt());
    }

    @After
    public void close() {
        AppDriver.close();
    }

    private static JsonObject status() {
        return Device.get().state().getAsJsonObject("status");
    }

    private static String lastExit() {
        String exit = null;
        for (String line : Device.get().log()) {
            if (line.startsWith("10001 ")) exit = line;
        }
        return exit;
    }

    // One session: a second launch in the same test JVM finds no device yet (see the report).
    @Test
    public void templateSaveAndCancel() throws Exception {
        // K6: choose side-by-side in the template chooser (header item 108).
        ViewGroup template = null;
        for (View root : AppDriver.roots(mActivity)) {
            View v = root.findViewById(R.id.layoutTemplate);
            if (v != null && v.isShown()) template = (ViewGroup) v;
        }
        template.getChildAt(0).performClick();
        AppDriver.run(300);
        AppDriver.tap(mActivity, R.id.layoutBlue);
        AppDriver.run(500);
        String edit = null;
        for (String line : Device.get().log()) {
            if (line.startsWith("10004 ") && line.contains("\"editType\":6144")) edit = line;
        }
        assertTrue(String.valueOf(edit), edit != null && edit.contains("\"template\":1"));

        // K1: save.
        mController.cancelEditMode(true);
        AppDriver.run(500);
        assertEquals(0, status().get("editing").getAsInt());
        assertTrue(lastExit(), lastExit().contains("\"apply\":1"));
        assertEquals(1, current().get("template").getAsInt());

        // K2: edit again, then cancel.
        mController.startEditMode(false);
        AppDriver.run(800);
        assertEquals(1, status().get("editing").getAsInt());
        mController.cancelEditMode(false);
        AppDriver.run(500);
        assertEquals(0, status().get("editing").getAsInt());
        assertTrue(lastExit(), lastExit().contains("\"apply\":0"));
    }

    private static JsonObject current() {
        int id = status().get("currentSceneId").getAsInt();
        for (com.google.gson.JsonElement e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }
}
