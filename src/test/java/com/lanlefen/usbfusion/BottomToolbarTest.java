package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.standin.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B2, B4, B6: the bottom annotation toolbar draws on, edits and saves the device's picture. */
@RunWith(RobolectricTestRunner.class)
public class BottomToolbarTest {
    private Activity mActivity;

    @Before
    public void connect() throws Exception {
        Device.reset();
        mActivity = AppDriver.connected();
        // The GL thread's first frame initialises the annotation engine; Robolectric draws no GL frame.
        MainManager.getInstance().getAnnotationManager().init(1920, 1080);
    }

    @After
    public void close() {
        AppDriver.close();
    }

    /** The annotations (1006) the device received, oldest first. */
    private static List<JsonObject> annotations() {
        List<JsonObject> out = new ArrayList<>();
        for (String line : Device.get().log()) {
            if (line.startsWith("1006 ")) out.add(JsonParser.parseString(line.substring(5)).getAsJsonObject());
        }
        return out;
    }

    private static int notes() {
        int n = 0;
        for (JsonElement e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            if (e.getAsJsonObject().get("type").getAsInt() == 4) n++;
        }
        return n;
    }

    /** A touch on the preview, through the listener the app sets on it. */
    private void touch(View v, int action, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        at.pressure = 1;
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
        ((MainActivity) mActivity).getMainController().getTouchListener().onTouch(v, e);
        e.recycle();
        AppDriver.run(50);
    }

    // One session: a second launch in the same test JVM finds no device yet (see the report).
    @Test
    public void drawEditAndSave() throws Exception {
        // B2: draw a stroke on the preview with a stylus (which annotates with the current tool).
        View preview = mActivity.findViewById(R.id.glSurfaceView);
        float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;
        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        touch(preview, MotionEvent.ACTION_MOVE, x + 20, y + 10);
        touch(preview, MotionEvent.ACTION_UP, x + 20, y + 10);
        List<Integer> actions = new ArrayList<>();
        for (JsonObject a : annotations()) {
            if (a.get("event").getAsInt() == 0) actions.add(a.get("actionType").getAsInt());
        }
        assertTrue("touch actions sent: " + actions, !actions.isEmpty());

        // B4: undo, redo, clear (tools 7, 8, 9).
        for (int tool : new int[]{7, 8, 9}) {
            ((MainActivity) mActivity).getMainController().onBottomBarEvent(tool, true);
        }
        AppDriver.run(300);
        List<Integer> ops = new ArrayList<>();
        for (JsonObject a : annotations()) {
            if (a.get("event").getAsInt() == 3) ops.add(a.get("operationType").getAsInt());
        }
        assertEquals("[0, 1, 2]", ops.toString());

        // B6: save the screen as a note (tool 10 outside a note scene).
        int notes = notes();
        ((MainActivity) mActivity).getMainController().onBottomBarEvent(10, true);
        AppDriver.run(500);
        assertEquals(notes + 1, notes());
    }
}
