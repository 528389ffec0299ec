package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.standin.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * P: the live picture and its overlays act on the device: freeze by double tap (P1), the
 * picture-in-picture window swapped and moved (P2, P3), the side-by-side divider moved (P4), video
 * play, pause and seek (P5), the web page's bar and touches (P7, P8), text input the device asks
 * for (P9), the HID remote control float (P10), whiteboard and blackboard (P12). One launch per
 * JVM (see the pom's surefire setup), so the jobs run one after the other in one session.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private Activity activity;

    @After
    public void close() {
        AppDriver.close();
    }

    /** The bodies of the requests with this code the device received, oldest first. */
    private static List<JsonObject> sent(int code) {
        List<JsonObject> out = new ArrayList<>();
        for (String line : Device.get().log()) {
            if (line.startsWith(code + " ")) out.add(JsonParser.parseString(line.substring(line.indexOf(' ') + 1)).getAsJsonObject());
        }
        return out;
    }

    /** The body of the latest request with this code. */
    private static JsonObject last(int code) {
        List<JsonObject> all = sent(code);
        return all.get(all.size() - 1);
    }

    /** The texts of the latest toast's view. */
    private static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        StringBuilder s = new StringBuilder();
        collect(ShadowToast.getLatestToast().getView(), s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
        }
    }

    private View preview() {
        return activity.findViewById(R.id.glSurfaceView);
    }

    /** A finger down and up on the preview at (fx, fy), fractions of its width and height from its top left. */
    private void tapPreview(float fx, float fy) {
        View v = preview();
        long down = SystemClock.uptimeMillis();
        UiSteps.finger(v, down, MotionEvent.ACTION_DOWN, fx * v.getWidth(), fy * v.getHeight());
        UiSteps.finger(v, down, MotionEvent.ACTION_UP, fx * v.getWidth(), fy * v.getHeight());
    }

    /** Two taps 100 ms apart in the middle of the preview. */
    private void doubleTap() throws InterruptedException {
        ShadowToast.reset();
        tapPreview(0.5f, 0.5f);
        AppDriver.run(100);
        tapPreview(0.5f, 0.5f);
        AppDriver.run(500);
    }

    /** Switches to the scene named so in the side list, as a user taps it (scrolled to it where needed). */
    private void scene(String name) throws InterruptedException {
        View list = UiSteps.view(activity, R.id.recycleThumb);
        for (int i = 0; i < 4 && AppDriver.find(activity, name) == null; i++) {
            // the side list is longer than it shows: a finger scrolls it, up twice, then down
            float from = i < 2 ? 0.8f : 0.2f;
            UiSteps.drag(list, list.getWidth() / 2f, from * list.getHeight(), list.getWidth() / 2f, (1 - from) * list.getHeight(), 0);
            AppDriver.run(500);
        }
        UiSteps.press(activity, name);
        AppDriver.waitFor(() -> name.equals(sceneName()), 5000);
        AppDriver.run(500);
    }

    /** The device's scene with this id in its first show. */
    private static JsonObject deviceScene(int id) {
        for (var e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The window of a layer (0..1e6, y from the bottom). */
    private static void window(JsonObject layer, int x, int y, int w, int h) {
        JsonObject window = layer.getAsJsonObject("window");
        window.addProperty("x", x);
        window.addProperty("y", y);
        window.addProperty("width", w);
        window.addProperty("height", h);
    }

    /** A copy of the device's scene `from` under a new id and name. */
    private static JsonObject copyScene(int from, int id, String name) {
        JsonObject scene = deviceScene(from).deepCopy();
        scene.addProperty("id", id);
        scene.addProperty("name", name);
        return scene;
    }

    /** Presses the bottom toolbar's tool labelled name. */
    private void tool(String name) throws InterruptedException {
        List<TextView> found = new ArrayList<>();
        labels(UiSteps.view(activity, R.id.toolbarRecycleView), name, found);
        if (found.isEmpty()) throw new AssertionError("no tool " + name + " in " + AppDriver.texts(activity));
        UiSteps.press(found.get(0));
    }

    private static void labels(View v, String text, List<TextView> found) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) labels(((ViewGroup) v).getChildAt(i), text, found);
        }
    }

    /** The values of one field of the events or requests with this code, oldest first. */
    private static List<Integer> values(int code, String field) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject o : sent(code)) out.add(o.get(field).getAsInt());
        return out;
    }

    /** The scene name the header shows. */
    private String sceneName() {
        return ((TextView) activity.findViewById(R.id.tvSceneName)).getText().toString();
    }

    @Test
    public void previewJobs() throws Exception {
        // the show, short enough for the side list to show it whole: a picture alone (Scene 1), the
        // HDMI input side by side with a picture (Scene 2), the input with the picture in a small
        // window at the bottom right (PiP), a web page, a video (Clip)
        window(deviceScene(102).getAsJsonArray("layerList").get(0).getAsJsonObject(), 0, 0, 500000, 1000000);
        JsonObject pip = copyScene(102, 110, "PiP");
        pip.addProperty("template", 0);
        window(pip.getAsJsonArray("layerList").get(1).getAsJsonObject(), 650000, 50000, 300000, 300000);
        JsonObject web = copyScene(104, 111, "Web");
        JsonObject page = web.getAsJsonArray("layerList").get(0).getAsJsonObject();
        page.addProperty("sourceId", 3001);
        page.addProperty("sourceType", 14);
        page.remove("sourceTotalPageNumber");
        page.remove("pdfScaleValue");
        JsonArray scenes = new JsonArray();
        for (JsonObject scene : new JsonObject[]{deviceScene(100), deviceScene(102), pip, web, deviceScene(103)}) scenes.add(scene);
        Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().add("sceneList", scenes);
        activity = AppDriver.connected();

        // P1: a double tap on a scene of a live input freezes its picture, a second one unfreezes it
        scene("Scene 2");
        doubleTap();
        AppDriver.waitFor(() -> toast() != null, 3000);
        assertEquals(1, sent(10011).size());
        assertEquals(activity.getString(R.string.enable_frozen), toast());
        doubleTap();
        AppDriver.waitFor(() -> toast() != null, 3000);
        assertEquals(2, sent(10011).size());
        assertEquals(activity.getString(R.string.disable_frozen), toast());
        // a picture alone cannot be frozen: nothing is sent
        scene("Scene 1");
        doubleTap();
        AppDriver.run(1000);
        assertEquals(2, sent(10011).size());

        // P2: on a picture-in-picture scene a tap on the small window swaps the two windows
        scene("PiP");
        tapPreview(0.8f, 0.8f);
        AppDriver.run(1000);
        assertEquals(1, sent(10004).size());
        assertEquals(512, sent(10004).get(0).get("editType").getAsInt());
        JsonArray layers = deviceScene(110).getAsJsonArray("layerList");
        assertEquals(2001, layers.get(0).getAsJsonObject().get("sourceId").getAsInt());
        assertEquals(1, layers.get(1).getAsJsonObject().get("sourceId").getAsInt());

        // P3: dragging the small window (now the input's) by a fifth of the picture to the left
        // moves it there on the device
        JsonObject small = layers.get(1).getAsJsonObject().getAsJsonObject("window");
        int x = small.get("x").getAsInt(), y = small.get("y").getAsInt();
        View v = preview();
        UiSteps.drag(v, 0.8f * v.getWidth(), 0.8f * v.getHeight(), 0.6f * v.getWidth(), 0.8f * v.getHeight(), 0);
        AppDriver.run(1000);
        JsonObject moved = last(10004);
        assertEquals(4, moved.get("editType").getAsInt());
        assertEquals(1, moved.get("layerId").getAsInt());
        small = deviceScene(110).getAsJsonArray("layerList").get(1).getAsJsonObject().getAsJsonObject("window");
        assertEquals(x - 200000, small.get("x").getAsInt(), 5000);
        assertEquals(y, small.get("y").getAsInt());

        // P4: dragging the divider of the side-by-side scene to the right moves it on the device,
        // at most to 15/16 of the width
        scene("Scene 2");
        UiSteps.drag(v, 0.5f * v.getWidth(), 0.5f * v.getHeight(), 1.2f * v.getWidth(), 0.5f * v.getHeight(), 0);
        AppDriver.run(1000);
        assertEquals(4104, last(10004).get("editType").getAsInt());
        assertEquals(937500, deviceScene(102).getAsJsonObject("dividerLine").get("x1").getAsInt());

        // P10: with the HID switch of the annotation settings (the toolbar's More) on, a scene of a
        // PC input shows the remote control float; its four items send the HID actions 1-4 (the
        // settings close with a tap outside them)
        AppDriver.tap(activity, R.id.ivAnnotation);
        AppDriver.run(1000);
        tool(activity.getString(R.string.add_scene_custom));
        AppDriver.run(500);
        AppDriver.tap(activity, R.id.annotation_hid_switch);
        AppDriver.run(500);
        AppDriver.tap(activity, R.id.tvSceneName);
        AppDriver.run(1000);
        AppDriver.tap(activity, R.id.remote_iv);
        AppDriver.run(500);
        ViewGroup items = UiSteps.view(activity, R.id.remote_item_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            UiSteps.press(items.getChildAt(i).findViewById(R.id.item_ic));
        }
        assertEquals("[1, 2, 3, 4]", values(31000, "actionType").toString());

        // P12: the Whiteboard tool shows the whiteboard (1) and its control; the control swaps to
        // the blackboard (0) and back, and closes it (2); the tool again opens it and closes it
        tool(activity.getString(R.string.strWhiteBoard));
        assertTrue(UiSteps.shown(activity, R.id.layoutWBControl));
        AppDriver.tap(activity, R.id.layoutSwap);
        AppDriver.run(1000);
        AppDriver.tap(activity, R.id.layoutSwap);
        AppDriver.run(1000);
        AppDriver.tap(activity, R.id.ivClose);
        AppDriver.run(500);
        assertFalse(UiSteps.shown(activity, R.id.layoutWBControl));
        tool(activity.getString(R.string.strWhiteBoard));
        tool(activity.getString(R.string.strWhiteBoard));
        assertEquals("[1, 0, 1, 2, 1, 2]", values(1005, "boardMode").toString());
        assertEquals(2, Device.get().state().getAsJsonObject("annotationStatus").get("boardMode").getAsInt());
        // the annotation toolbar closes (on the preview a finger then no longer annotates)
        AppDriver.tap(activity, R.id.ivAnnotation);
        AppDriver.run(1000);

        // P9: the device asks for text input: the input bar shows; Send pastes the typed text,
        // Del and Clear delete on the device; the device's end of input hides the bar
        Device.get().notice(60004, JsonParser.parseString("{\"inputMode\":0}"));
        AppDriver.run(1000);
        View bar = AppDriver.find(activity, "Send");
        while (!(bar.findViewById(R.id.editText) instanceof EditText)) bar = (View) bar.getParent();
        ((EditText) bar.findViewById(R.id.editText)).setText("Hello");
        UiSteps.press(activity, "Send");
        UiSteps.press(activity, "Del");
        UiSteps.press(activity, "Clear");
        List<String> input = new ArrayList<>();
        for (JsonObject o : sent(10020)) input.add(o.get("event").getAsString() + " " + o.get("text").getAsString());
        assertEquals("[paste Hello, delete , clear ]", input.toString());
        Device.get().notice(60004, JsonParser.parseString("{\"inputMode\":1}"));
        AppDriver.run(1000);
        assertFalse(UiSteps.shows(activity, "Send"));

        // P5: a tap on the video shows its controls: play and pause set the device's video
        // playing (1) and paused (0); the seek bar moved to the middle seeks to the middle of the
        // range (10-40 s of 60 s, so 25 s); the time shown follows the device's position
        scene("Clip");
        tapPreview(0.5f, 0.5f);
        AppDriver.run(1000);
        AppDriver.tap(activity, R.id.ivPlayControl);
        AppDriver.run(500);
        AppDriver.tap(activity, R.id.ivPlayControl);
        AppDriver.run(500);
        assertEquals("[1, 0]", values(1010, "status").toString());
        View seek = UiSteps.view(activity, R.id.seekbar);
        UiSteps.drag(seek, seek.getWidth() * 0.1f, seek.getHeight() / 2f, seek.getWidth() * 0.5f, seek.getHeight() / 2f, 0);
        AppDriver.run(500);
        assertEquals(416667, last(1011).get("progress").getAsInt(), 5000);
        // the device is at 30 s (paused): a tap shows the controls again, at 20 s of the range
        Device.get().notice(1012, JsonParser.parseString("[{\"sourceId\":2002,\"sourceDuration\":60000,\"progress\":500000,"
                + "\"playStatus\":0,\"layerId\":0,\"videoRangeStart\":10000,\"videoRangeEnd\":40000}]"));
        AppDriver.run(1000);
        tapPreview(0.5f, 0.5f);
        AppDriver.run(1000);
        assertTrue(UiSteps.shown(activity, R.id.bottomPlayToolbar));
        TextView time = UiSteps.view(activity, R.id.bottomPlayToolbar).findViewById(R.id.tvPlayTime);
        assertEquals("00:20 | 00:30", time.getText().toString());

        // P7: the web page's bar: back and forward (which the device's page history enables),
        // reload, zoom in and out go to the device's browser (10018 actions 6, 7, 8, 5, 5); Home
        // and a typed address (Go) load a page (20010)
        scene("Web");
        JsonObject browser = Device.get().state().getAsJsonObject("webBrowser");
        browser.addProperty("canGoBack", 1);
        browser.addProperty("canGoForward", 1);
        JsonObject history = new JsonObject();
        history.addProperty("type", 67108864);
        history.add("info", browser.deepCopy());
        Device.get().notice(60001, history);
        AppDriver.run(500);
        for (int id : new int[]{R.id.btnBack, R.id.btnForward, R.id.btnFlush, R.id.ivWebEnlarge, R.id.ivWebNarrow, R.id.btnHome}) {
            AppDriver.tap(activity, id);
            AppDriver.run(500);
        }
        assertEquals("[6, 7, 8, 5, 5]", values(10018, "actionType").toString());
        assertEquals("[11000, 10000]", values(10018, "scale").subList(3, 5).toString());
        AppDriver.tap(activity, R.id.editUrl);
        EditText url = UiSteps.view(activity, R.id.editUrl);
        url.setText("https://example.com/news");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppDriver.run(1000);
        List<String> urls = new ArrayList<>();
        for (JsonObject o : sent(20010)) urls.add(o.get("url").getAsString());
        assertEquals("[https://example.org, https://example.com/news]", urls.toString());
        for (var r : Device.get().state().getAsJsonArray("resources")) {
            if (r.getAsJsonObject().get("id").getAsInt() == 3001) assertEquals("https://example.com/news", r.getAsJsonObject().get("name").getAsString());
        }

        // P8: a finger dragged across the web page moves on the device's page: down, moves, up
        // from 30 % to 70 % of its width (as action@x,y in % of the page)
        int before = sent(10018).size();
        UiSteps.drag(v, 0.3f * v.getWidth(), 0.5f * v.getHeight(), 0.7f * v.getWidth(), 0.5f * v.getHeight(), 0);
        AppDriver.run(1000);
        List<String> touch = new ArrayList<>();
        for (JsonObject o : sent(10018).subList(before, sent(10018).size())) {
            touch.add(o.get("actionType").getAsInt() + "@" + o.get("x").getAsInt() / 10000 + "," + o.get("y").getAsInt() / 10000);
        }
        assertEquals("[1@30,50, 2@38,50, 2@46,50, 2@54,50, 2@62,50, 2@70,50, 3@70,50]", touch.toString());
    }
}
