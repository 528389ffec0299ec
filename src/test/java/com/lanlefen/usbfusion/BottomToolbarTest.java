package com.lanlefen.usbfusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * B: the bottom annotation toolbar. B1 opens, moves and closes it; B2 draws on, B4 edits and B6
 * saves the device's picture; B3 (pen colour and width, shape) and B7 (stroke, auto-hide, pen only,
 * HID) change the annotation settings the device gets as 1006; B5 places a text; B8 customises the
 * tools the bar shows; B9 and B10 follow the device's own changes (60001 notices): a new annotation
 * set, the spotlight ended.
 */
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

    // One session for all jobs (the app keeps process-wide singletons); B8 ends it with a second launch.
    @Test
    public void annotationToolbarJobs() throws Exception {
        // B1: the annotation button opens the tool list; dragging the button up moves the bar to
        // the top, dragging it down puts it back; a second tap closes the list.
        View bar = view(R.id.layoutToolbar);
        View handle = view(R.id.ivAnnotation);
        UiSteps.press(handle);
        assertTrue(UiSteps.shown(mActivity, R.id.toolbarRecycleView) && UiSteps.shows(mActivity, "Laser Pointer"));
        float bottom = bar.getY();
        float cx = handle.getWidth() / 2f, cy = handle.getHeight() / 2f;
        UiSteps.drag(handle, cx, cy, cx, cy - 500, 0);
        AppDriver.run(600);
        assertTrue("toolbar at the top: " + bar.getY(), bar.getY() < mActivity.getWindow().getDecorView().getHeight() / 2f);
        UiSteps.drag(handle, cx, cy, cx, cy + 500, 0);
        AppDriver.run(600);
        assertEquals(bottom, bar.getY(), 1);
        UiSteps.press(handle);
        AppDriver.run(300);
        assertFalse(UiSteps.shown(mActivity, R.id.toolbarRecycleView));
        UiSteps.press(handle);
        AppDriver.run(300);

        // B3: tapping the active Pen opens its settings: red and the widest line go out as the
        // pen's colour and width; the Shape tool (showing its last shape, Line), tapped again, offers
        // Circle, which goes out as shape 2.
        UiSteps.press(mActivity, "Pen");
        UiSteps.press(inPopup(R.id.layoutContent).get(3));
        UiSteps.press(inPopup(R.id.ivItem).get(2));
        tapOutside();
        JsonObject colour = last(1, "propertyType", 9), width = last(1, "propertyType", 8);
        assertEquals(0xED1B24FF, colour.getAsJsonObject("propertyData").get("pathColor").getAsInt());
        assertEquals(8, width.getAsJsonObject("propertyData").get("pathWidth").getAsInt());
        UiSteps.press(mActivity, "Line");
        UiSteps.press(mActivity, "Line");
        UiSteps.press(mActivity, "Circle");
        tapOutside();
        last(2, "shapeType", 2);
        assertTrue(UiSteps.shows(mActivity, "Circle") && !UiSteps.shows(mActivity, "Line"));

        // B7: the settings behind More: pressure stroke on, auto-hide on and one second more, pen
        // only on (a finger then draws nothing), the HID switch on (saved on the phone).
        UiSteps.press(mActivity, "More");
        UiSteps.press(switchBeside("Pressure stroke"));
        UiSteps.press(switchBeside("Auto hide"));
        UiSteps.press(view(R.id.ivAdd));
        String seconds = ((TextView) view(R.id.tvTime)).getText().toString();
        UiSteps.press(switchBeside("Only pen annotates"));
        UiSteps.press(switchBeside("Annotate on device (HID)"));
        tapOutside();
        assertEquals(1, last(1, "propertyType", 7).getAsJsonObject("propertyData").get("useStroke").getAsInt());
        JsonObject ink = last(1, "propertyType", 6).getAsJsonObject("propertyData");
        assertEquals(1, ink.get("inkStyle").getAsInt());
        assertEquals(Integer.parseInt(seconds.replace("s", "")) * 1000, ink.get("inkDuration").getAsInt());
        assertTrue(SharedPreferencesUtils.getHidControlResult(mActivity));
        int sent = annotations().size();
        View preview = view(R.id.glSurfaceView);
        UiSteps.drag(preview, 300, 300, 400, 350, 0);
        assertEquals(sent, annotations().size());

        // B2: draw a stroke on the preview with a stylus (which annotates with the current tool).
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

        // B5: Text opens the input; Complete stays disabled while it is empty (a tap on it does
        // nothing); typed text is placed on the preview and, confirmed by a tap beside it, goes out
        // as shape 7 with its picture.
        UiSteps.press(mActivity, "Text");
        View complete = view(R.id.tvComplete);
        assertFalse(complete.isEnabled());
        UiSteps.press(complete);
        assertTrue(complete.isShown());
        View input = complete;
        while (input.findViewById(R.id.editText) == null) input = (View) input.getParent();
        ((EditText) input.findViewById(R.id.editText)).setText("Hello");
        assertTrue(complete.isEnabled());
        UiSteps.press(complete);
        assertTrue(UiSteps.shown(mActivity, R.id.ivFontConfirm) && UiSteps.shows(mActivity, "Hello"));
        UiSteps.drag(preview, 40, 40, 40, 40, 0);
        AppDriver.run(500);
        JsonObject text = last(2, "shapeType", 7);
        assertTrue(text.getAsJsonObject("shapeData").get("imageData").getAsString().length() > 0);
        assertFalse(UiSteps.shows(mActivity, "Hello"));

        // B10: the device turns the spotlight on and off again (60001 type 2097153): the toolbar
        // follows it and then gives back the tool used before, the Highlighter.
        UiSteps.press(mActivity, "Highlighter");
        Device.get().notice(60001, annotationStatus(10));
        AppDriver.run(500);
        assertTrue(selected("Spotlight"));
        Device.get().notice(60001, annotationStatus(3));
        AppDriver.run(500);
        assertTrue(selected("Highlighter") && !selected("Spotlight"));

        // B9: the device replaces the annotation set (60001 type 2097152): the preview holds the
        // decoded set for its next frame (Robolectric draws none).
        byte[] set = {1, 2, 3, 4, 5, 6};
        JsonObject primitives = new JsonObject();
        primitives.addProperty("type", 2097152);
        JsonObject info = new JsonObject();
        info.addProperty("encoding", "base64");
        info.addProperty("data", Base64.getEncoder().encodeToString(set));
        primitives.add("info", info);
        Device.get().notice(60001, primitives);
        AppDriver.run(300);
        Object renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                ((MainActivity) mActivity).getMainView(), "mPreviewManager"), "glSurfacePreview"), "mGLSurfaceRenderer");
        byte[] pending = ReflectionHelpers.getField(renderer, "mPrimitiveSet");
        assertNotNull("no annotation set for the next frame", pending);
        assertArrayEquals(set, Arrays.copyOf(pending, set.length));

        // B8: Customize toolbar (in the settings behind More) hides the Arrow Pen from the bar, and
        // the bar still leaves it out when the app is started again (it reconnects by itself).
        UiSteps.press(mActivity, "More");
        UiSteps.press(mActivity, "Customize toolbar");
        UiSteps.press(mActivity, "Arrow Pen");
        UiSteps.press(view(R.id.ivClose));
        assertFalse(UiSteps.shows(mActivity, "Arrow Pen"));
        Object glPreview = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ((MainActivity) mActivity).getMainView(), "mPreviewManager"), "glSurfacePreview");
        Object log = ReflectionHelpers.getField(((MainActivity) mActivity).getMainView(), "mFrmLogView");
        AppDriver.close();
        // The closed app's preview and log panel are let go by the event bus and the file log.
        assertFalse(EventBus.getDefault().isRegistered(glPreview));
        assertFalse(FileLogUtils.getInstance().mListeners.contains(log));
        mActivity = AppDriver.launchAllowed();
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.tvSceneName) && !UiSteps.shown(mActivity, R.id.tvConnecting), 15000);
        UiSteps.press(view(R.id.ivAnnotation));
        assertTrue(UiSteps.shows(mActivity, "Highlighter") && !UiSteps.shows(mActivity, "Arrow Pen"));
    }

    private static JsonObject annotationStatus(int shapeType) {
        JsonObject status = new JsonObject();
        status.addProperty("shapeType", shapeType);
        JsonObject info = new JsonObject();
        info.add("annotationStatus", status);
        JsonObject notice = new JsonObject();
        notice.addProperty("type", 2097153);
        notice.add("info", info);
        return notice;
    }

    private boolean selected(String tool) {
        return AppDriver.find(mActivity, tool).isSelected();
    }

    private View view(int id) {
        return UiSteps.view(mActivity, id);
    }

    /** The last annotation of this event with field == value the device received. */
    private static JsonObject last(int event, String field, int value) {
        JsonObject found = null;
        for (JsonObject a : annotations()) {
            if (a.get("event").getAsInt() == event && a.get(field).getAsInt() == value) found = a;
        }
        assertNotNull("no 1006 event " + event + " with " + field + " " + value, found);
        return found;
    }

    /** The shown views with this id in the topmost window (an open popup), in layout order. */
    private List<View> inPopup(int id) {
        List<View> roots = AppDriver.roots(mActivity);
        List<View> out = new ArrayList<>();
        collect(roots.get(roots.size() - 1), id, out);
        return out;
    }

    private static void collect(View v, int id, List<View> out) {
        if (!v.isShown()) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** The switch in the row labelled label. */
    private View switchBeside(String label) {
        ViewGroup row = (ViewGroup) AppDriver.find(mActivity, label).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Switch) return row.getChildAt(i);
        }
        throw new AssertionError("no switch beside " + label);
    }

    /** Closes an open popup with a tap outside it (on the toolbar's inert "+" at its far end). */
    private void tapOutside() throws InterruptedException {
        AppDriver.touch(view(R.id.tvAdd));
        AppDriver.run(500);
    }
}
