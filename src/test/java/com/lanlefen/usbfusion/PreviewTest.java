package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * P1-P4: the live picture and its overlays act on the device. One launch per JVM (see the pom's
 * surefire setup), so the jobs run one after the other in one session.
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
        finger(v, down, MotionEvent.ACTION_DOWN, fx * v.getWidth(), fy * v.getHeight());
        finger(v, down, MotionEvent.ACTION_UP, fx * v.getWidth(), fy * v.getHeight());
    }

    private static void finger(View v, long down, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Two taps 100 ms apart in the middle of the preview. */
    private void doubleTap() throws InterruptedException {
        ShadowToast.reset();
        tapPreview(0.5f, 0.5f);
        AppDriver.run(100);
        tapPreview(0.5f, 0.5f);
        AppDriver.run(500);
    }

    /** Switches to the scene named so in the side list, as a user taps it. */
    private void scene(String name) throws InterruptedException {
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
    }
}
