package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.standin.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * P11: the PTZ panel of a scene with a PTZ camera layer pans from the pad's middle, zooms in at the
 * zoom strip's top and sets the focus from the focus strip; each move reaches the device as a
 * VISCA request (31001).
 */
@RunWith(RobolectricTestRunner.class)
public class PtzControlTest {
    @After
    public void close() {
        AppDriver.close();
    }

    /** The PTZ parts of the 31001 requests the device got since the log had skip lines. */
    private static List<JsonObject> ptz(int skip) {
        List<JsonObject> out = new ArrayList<>();
        List<String> log = Device.get().log();
        for (String line : log.subList(skip, log.size())) {
            if (line.startsWith("31001 ")) out.add(JsonParser.parseString(line.substring(6)).getAsJsonObject().getAsJsonObject("ptz"));
        }
        return out;
    }

    @Test
    public void panZoomAndFocus() throws Exception {
        // Scene 1 shows the computer input, with a PTZ camera set on its layer.
        JsonObject layer = Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")
                .get(0).getAsJsonObject().getAsJsonArray("layerList").get(0).getAsJsonObject();
        layer.addProperty("sourceId", 1);
        layer.addProperty("sourceType", 3);
        JsonObject camera = new JsonObject();
        camera.addProperty("ptzUsing", true);
        camera.addProperty("uuid", "ptz-1");
        layer.add("ptzBean", camera);
        Activity activity = AppDriver.connected();
        AppDriver.run(1000);
        // The floating PTZ button (not clickable as a view: it takes the touch itself) opens the panel.
        View button = UiSteps.view(activity, R.id.ptz_control);
        UiSteps.drag(button, button.getWidth() / 2f, button.getHeight() / 2f, button.getWidth() / 2f, button.getHeight() / 2f, 100);

        // Pan: from the pad's middle towards its right edge, held past the one-second send interval
        // (the first move then sends a pan to the right, the release a stop).
        View pad = UiSteps.view(activity, R.id.direction_ctrl_root_view);
        int n = Device.get().log().size();
        UiSteps.drag(pad, pad.getWidth() / 2f, pad.getHeight() / 2f, pad.getWidth() - 1, pad.getHeight() / 2f, 1100);
        List<JsonObject> sent = ptz(n);
        assertTrue(sent.toString(), sent.size() >= 2);
        JsonObject pan = sent.get(sent.size() - 2).getAsJsonObject("pan_tilt");
        assertTrue(sent.toString(), pan.get("pan").getAsFloat() > 0.1f);
        assertEquals(0f, pan.get("tilt").getAsFloat(), 0.05f);

        // Zoom in: a touch at the top of the zoom strip.
        View zoom = UiSteps.view(activity, R.id.adj_zoom_view);
        n = Device.get().log().size();
        UiSteps.drag(zoom, zoom.getWidth() / 2f, 2, zoom.getWidth() / 2f, 2, 100);
        sent = ptz(n);
        assertEquals(sent.toString(), "zoom", sent.get(0).get("cmd").getAsString());
        assertTrue(sent.toString(), sent.get(0).getAsJsonObject("zoom").get("speed").getAsFloat() > 0.5f);

        // Focus: a touch a quarter down the focus strip sets the focus a quarter above the middle.
        View focus = UiSteps.view(activity, R.id.adj_focus_view);
        n = Device.get().log().size();
        UiSteps.drag(focus, focus.getWidth() / 2f, focus.getHeight() / 4f, focus.getWidth() / 2f, focus.getHeight() / 4f, 100);
        sent = ptz(n);
        assertEquals(sent.toString(), "focus", sent.get(0).get("cmd").getAsString());
        assertEquals(sent.toString(), 0.25f, sent.get(0).getAsJsonObject("focus").get("value").getAsFloat(), 0.02f);
    }
}
