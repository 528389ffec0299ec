package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Utils.MovedImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * K1-K8, K10-K12, K17: the scene editor, opened on the device's scenes, in one session. The layer
 * tapped is zoomed (the scale shown), rotated, flipped and cropped (saved, then cancelled); the
 * scene gets a background colour and picture and a GFX from the device's lists; its template
 * changes; it is left saved or cancelled (asked first). On a side-by-side scene: PTZ settings of
 * the HDMI layer (illegal IP and port refused), the divider's width and colour, its handle
 * dragged; as picture in picture, a corner of the floating layer dragged and its frame set, saved
 * with Done. On the video scene: the start, end and switch policies saved.
 */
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
    public void editorToolsSendTheirEdits() throws Exception {
        // K3: select the picture layer (it fills the preview) by a tap, zoom in, then out: each
        // step sends the layer's source window and shows the scale.
        tapLayer(0);
        int n = log();
        ShadowToast.reset();
        UiSteps.press(headerItem(R.id.layoutSize, "Zoom in"));
        assertEquals("101%", toast());
        UiSteps.press(headerItem(R.id.layoutSize, "Zoom out"));
        assertEquals("100%", toast());
        List<JsonObject> zoom = edits(n, 8);
        assertEquals(2, zoom.size());
        assertEquals(1010000, window(zoom.get(0), "srcWindow").get("width").getAsInt());
        assertEquals(1000000, window(zoom.get(1), "srcWindow").get("width").getAsInt());

        // K4: rotate left, then flip horizontally, from the direction panel.
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "FlipRotate"));
        UiSteps.press(UiSteps.view(mActivity, R.id.rotate_left));
        UiSteps.press(UiSteps.view(mActivity, R.id.flip_h));
        tapOutside();
        assertEquals(90, edits(n, 76).get(0).getAsJsonObject("info").get("rotation").getAsInt());
        assertEquals(2, edits(n, 40).get(0).getAsJsonObject("info").get("flip").getAsInt());
        assertEquals(90, layer(0).get("rotation").getAsInt());
        assertEquals(2, layer(0).get("flip").getAsInt());

        // K8: the background layer: a colour, then a picture of the device's background list (20004).
        Device.get().state().getAsJsonArray("bgLayerSources").add(2001);
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "Picture in picture"));
        RecyclerView colours = UiSteps.view(mActivity, R.id.colorRecyclerView);
        UiSteps.press(colours.getChildAt(3).findViewById(R.id.layoutContent));
        RecyclerView pictures = UiSteps.view(mActivity, R.id.imageRecyclerView);
        AppDriver.waitFor(() -> pictures.getChildCount() > 1, 3000);
        UiSteps.press(pictures.getChildAt(0).findViewById(R.id.layoutRoot));
        tapOutside();
        assertEquals(1, sent(n, 20004).size());
        List<JsonObject> bg = edits(n, 131072);
        assertEquals(2, bg.size());
        assertEquals(12, bg.get(0).getAsJsonObject("info").get("sourceType").getAsInt());
        assertEquals(0xED1B24FF, bg.get(0).getAsJsonObject("info").get("sourceColor").getAsInt());
        assertEquals(11, editScene().getAsJsonObject("bgLayer").get("sourceType").getAsInt());
        assertEquals(2001, editScene().getAsJsonObject("bgLayer").get("sourceId").getAsInt());

        // K10: a GFX of the device's list (61000) on this scene; the list closes.
        JsonObject gfx = current().deepCopy();
        gfx.addProperty("id", 900);
        gfx.addProperty("name", "Logo");
        Device.get().state().getAsJsonArray("osdList").add(gfx);
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "GFX"));
        RecyclerView gfxList = UiSteps.view(mActivity, R.id.recyclerView);
        AppDriver.waitFor(() -> gfxList.getChildCount() > 1, 3000);
        UiSteps.press(gfxList.getChildAt(1).findViewById(R.id.layoutRoot));
        assertEquals(1, sent(n, 61000).size());
        assertEquals(900, edits(n, 8192).get(0).getAsJsonObject("info").get("sceneGfxId").getAsInt());
        assertEquals(900, editScene().getAsJsonObject("sceneGfxInfo").get("sceneGfxId").getAsInt());
        assertFalse(gfxList.isShown());

        // K5: crop: enter (10007), 4:3 (the type, 10004 editType 128), Done sends the crop window
        // of that type (236) and leaves (10008).
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "Crop"));
        assertEquals(1, sent(n, 10007).size());
        assertEquals(1, status().get("cropping").getAsInt());
        UiSteps.press(AppDriver.find(mActivity, "4:3"));
        assertEquals(1, edits(n, 128).size());
        UiSteps.press(UiSteps.view(mActivity, R.id.tvEditSave));
        assertEquals(2, edits(n, 236).get(0).getAsJsonObject("info").getAsJsonObject("cropWindow").get("type").getAsInt());
        assertEquals(1, sent(n, 10008).size());
        assertEquals(2, layer(0).getAsJsonObject("cropWindow").get("type").getAsInt());
        assertEquals(0, status().get("cropping").getAsInt());
        // crop again to 16:9, then Cancel: no crop window is sent, crop mode ends, the editor's
        // tools are back
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "Crop"));
        UiSteps.press(AppDriver.find(mActivity, "16:9"));
        UiSteps.press(UiSteps.view(mActivity, R.id.tvEditCancel));
        assertEquals(0, edits(n, 236).size());
        assertEquals(1, sent(n, 10008).size());
        assertEquals(0, status().get("cropping").getAsInt());
        assertTrue(UiSteps.shown(mActivity, R.id.layoutEditor));
        assertFalse(UiSteps.shown(mActivity, R.id.layoutCropper));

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

        // K2: edit again, then the editor's Cancel; it asks (Done is enabled), Discard leaves it.
        mController.startEditMode(false);
        AppDriver.run(800);
        assertEquals(1, status().get("editing").getAsInt());
        UiSteps.press(UiSteps.view(mActivity, R.id.tvEditCancel));
        UiSteps.press(mActivity, "Discard");
        assertEquals(1, AppDriver.roots(mActivity).size());
        assertEquals(0, status().get("editing").getAsInt());
        assertTrue(lastExit(), lastExit().contains("\"apply\":0"));

        // F1, F6: select Scene 2 (side by side: the HDMI input, a picture on the right) and edit it
        // from its cover menu.
        UiSteps.editFromCover(mActivity, "Scene 2");
        assertEquals(102, editScene().get("id").getAsInt());

        // K11: PTZ for the HDMI layer (tapped): an illegal IP, then an illegal port, keep Confirm
        // disabled with the tip; a tap on it sends nothing. Valid ones are sent (10004 editType 16384).
        tapPreview(0.25f, 0.5f);
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "PTZ"));
        UiSteps.press(UiSteps.view(mActivity, R.id.ptz_using_switch));
        EditText ip = UiSteps.view(mActivity, R.id.ip_address);
        EditText port = UiSteps.view(mActivity, R.id.ptz_port);
        TextView tip = UiSteps.view(mActivity, R.id.tvIllegalTip);
        View confirm = UiSteps.view(mActivity, R.id.confirmButton);
        ip.setText("192.168.1.300");
        AppDriver.run(300);
        assertTrue(tip.isShown());
        assertEquals(mActivity.getString(R.string.ip_illegal_tip), tip.getText().toString());
        assertFalse(confirm.isEnabled());
        ip.setText("192.168.1.20");
        port.setText("70000");
        AppDriver.run(300);
        assertEquals(mActivity.getString(R.string.port_illegal_tip), tip.getText().toString());
        assertFalse(confirm.isEnabled());
        UiSteps.press(confirm);
        assertEquals(0, edits(n, 16384).size());
        assertTrue(confirm.isShown());
        port.setText("52381");
        AppDriver.run(300);
        assertFalse(tip.isShown());
        UiSteps.press(confirm);
        JsonObject ptz = edits(n, 16384).get(0);
        assertEquals(0, ptz.get("layerId").getAsInt());
        assertEquals("192.168.1.20", ptz.getAsJsonObject("info").get("ptzIP").getAsString());
        assertEquals(52381, ptz.getAsJsonObject("info").get("ptzPort").getAsInt());
        assertTrue(layer(0).getAsJsonObject("ptzBean").get("ptzUsing").getAsBoolean());
        assertFalse(confirm.isShown());

        // K7: the divider's width (the third size) and colour (the fourth) send the divider (4104).
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "Divider"));
        ViewGroup widths = UiSteps.view(mActivity, R.id.layoutWidth);
        UiSteps.press(widths.getChildAt(2));
        colours = UiSteps.view(mActivity, R.id.colorRecyclerView);
        UiSteps.press(colours.getChildAt(3).findViewById(R.id.layoutContent));
        tapOutside();
        assertEquals(2, edits(n, 4104).size());
        assertEquals(4, editScene().getAsJsonObject("dividerLine").get("width").getAsInt());
        assertEquals(0xED1B24FF, editScene().getAsJsonObject("dividerLine").get("color").getAsInt());

        // K17: the divider's handle dragged 100 px to the right moves the divider (4104).
        List<View> handles = handles();
        assertEquals(1, handles.size());
        Rect h = new Rect();
        handles.get(0).getGlobalVisibleRect(h);
        View root = UiSteps.view(mActivity, R.id.aspectLayout).getRootView();
        n = log();
        UiSteps.drag(root, h.exactCenterX(), h.exactCenterY(), h.exactCenterX() + 100, h.exactCenterY(), 100);
        AppDriver.run(500);
        assertFalse(edits(n, 4104).isEmpty());
        assertTrue(editScene().toString(), editScene().getAsJsonObject("dividerLine").get("x1").getAsInt() > 550000);

        // K6 to picture in picture, then K17: the floating picture (tapped) gets four corner
        // handles; its top left one dragged up and left enlarges its window (10004 editType 4).
        ViewGroup templates = UiSteps.view(mActivity, R.id.layoutTemplate);
        UiSteps.press(templates.getChildAt(0));
        AppDriver.tap(mActivity, R.id.layoutBlack);
        AppDriver.run(1000);
        assertEquals(0, editScene().get("template").getAsInt());
        int width = layer(1).getAsJsonObject("window").get("width").getAsInt();
        tapLayer(1);
        handles = handles();
        assertEquals(4, handles.size());
        View corner = handles.get(0);
        for (View v : handles) {
            if (v.getX() + v.getY() < corner.getX() + corner.getY()) corner = v;
        }
        corner.getGlobalVisibleRect(h);
        n = log();
        UiSteps.drag(root, h.exactCenterX(), h.exactCenterY(), h.exactCenterX() - 80, h.exactCenterY() - 45, 100);
        AppDriver.run(500);
        List<JsonObject> moved = edits(n, 4);
        assertFalse(moved.isEmpty());
        assertEquals(1, moved.get(0).get("layerId").getAsInt());
        assertTrue(layer(1).toString(), layer(1).getAsJsonObject("window").get("width").getAsInt() > width);

        // K7: the floating picture's frame: width (the third size: 8) and colour send the frame (16).
        n = log();
        UiSteps.press(headerItem(R.id.layoutCrop, "Frame"));
        widths = UiSteps.view(mActivity, R.id.layoutWidth);
        UiSteps.press(widths.getChildAt(2));
        colours = UiSteps.view(mActivity, R.id.colorRecyclerView);
        UiSteps.press(colours.getChildAt(3).findViewById(R.id.layoutContent));
        tapOutside();
        assertEquals(2, edits(n, 16).size());
        assertEquals(8, layer(1).getAsJsonObject("frame").get("width").getAsInt());
        assertEquals(0xED1B24FF, layer(1).getAsJsonObject("frame").get("color").getAsInt());
        // K1 as a user: Done saves it.
        UiSteps.press(UiSteps.view(mActivity, R.id.tvEditSave));
        assertEquals(0, status().get("editing").getAsInt());
        assertEquals(0, current().get("template").getAsInt());

        // F1, F6: edit the video scene; K13's entry (Video settings, 10023) shows the policy tools.
        // K12: start, end and switch policies, chosen in their lists, go with Done (1013).
        UiSteps.editFromCover(mActivity, "Clip");
        UiSteps.press(headerItem(R.id.layoutCrop, mActivity.getString(R.string.edit_video_property)));
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.layoutVideoPolicyMenu), 3000);
        n = log();
        UiSteps.press(headerItem(R.id.layoutVideoPolicyMenu, mActivity.getString(R.string.video_policy_start)));
        UiSteps.press(mActivity, mActivity.getString(R.string.video_policy_manual_play));
        UiSteps.press(headerItem(R.id.layoutVideoPolicyMenu, mActivity.getString(R.string.video_policy_end)));
        UiSteps.press(mActivity, mActivity.getString(R.string.video_policy_black));
        UiSteps.press(headerItem(R.id.layoutVideoPolicyMenu, mActivity.getString(R.string.video_policy_switch)));
        UiSteps.press(mActivity, mActivity.getString(R.string.video_policy_again));
        assertEquals(0, sent(n, 1013).size());
        UiSteps.press(UiSteps.view(mActivity, R.id.tvEditSave));
        AppDriver.waitFor(() -> status().get("videoRangeSetting").getAsInt() == 0, 3000);
        JsonObject policy = sent(n, 1013).get(0);
        assertEquals(103, policy.get("sceneId").getAsInt());
        assertEquals(1, policy.get("videoPolicyIn").getAsInt());
        assertEquals(4, policy.get("videoPolicy").getAsInt());
        assertEquals(1, policy.get("videoPolicyOut").getAsInt());
        assertEquals(4, layer(0).get("videoPolicy").getAsInt());
        assertEquals(0, status().get("videoRangeSetting").getAsInt());
        assertTrue(UiSteps.shown(mActivity, R.id.layoutEditor));
    }

    /** The drag handles the editor shows over the preview (divider, corners of a floating layer). */
    private List<View> handles() {
        ViewGroup aspect = UiSteps.view(mActivity, R.id.aspectLayout);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < aspect.getChildCount(); i++) {
            View v = aspect.getChildAt(i);
            if (v instanceof MovedImageView && v.isShown()) out.add(v);
        }
        return out;
    }

    /** A tap in the preview at fx, fy of its width and height. */
    private void tapPreview(float fx, float fy) throws InterruptedException {
        Rect p = preview();
        tapScreen(UiSteps.view(mActivity, R.id.aspectLayout).getRootView(), p.left + fx * p.width(), p.top + fy * p.height());
    }

    /** Entries of the device's log so far. */
    private static int log() {
        return Device.get().log().size();
    }

    /** The requests with this code the device received since entry from of its log, as JSON. */
    private static List<JsonObject> sent(int from, int code) {
        List<JsonObject> out = new ArrayList<>();
        List<String> log = Device.get().log();
        for (String line : log.subList(from, log.size())) {
            if (line.startsWith(code + " ")) {
                String json = line.substring(line.indexOf(' ') + 1);
                out.add(json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject());
            }
        }
        return out;
    }

    /** The edits (10004) of this editType since entry from of the log. */
    private static List<JsonObject> edits(int from, int editType) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : sent(from, 10004)) {
            if (q.get("editType").getAsInt() == editType) out.add(q);
        }
        return out;
    }

    /** Layer n of the scene being edited, as the device holds it. */
    private static JsonObject layer(int n) {
        return editScene().getAsJsonArray("layerList").get(n).getAsJsonObject();
    }

    private static JsonObject window(JsonObject edit, String key) {
        return edit.getAsJsonObject("info").getAsJsonObject(key);
    }

    private static JsonObject editScene() {
        return Device.get().state().getAsJsonObject("editScene");
    }

    /** The text of the latest toast. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        TextView text = toast.getView().findViewById(android.R.id.message);
        return text.getText().toString();
    }

    /** The item labelled text in the editor header's group with this id. */
    private View headerItem(int group, String text) {
        ViewGroup items = UiSteps.view(mActivity, group);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = items.getChildAt(i).findViewById(R.id.tvItem);
            if (name != null && text.contentEquals(name.getText())) return items.getChildAt(i);
        }
        throw new AssertionError("no header item " + text + " in " + AppDriver.texts(mActivity));
    }

    /** The preview (the editor's GL surface) on screen. */
    private Rect preview() {
        ViewGroup aspect = UiSteps.view(mActivity, R.id.aspectLayout);
        Rect rect = new Rect();
        for (int i = 0; i < aspect.getChildCount(); i++) {
            if (aspect.getChildAt(i) instanceof GLSurfaceView) aspect.getChildAt(i).getGlobalVisibleRect(rect);
        }
        return rect;
    }

    /** The middle of the device's window of layer n of the scene being edited, on screen (y counts from the bottom). */
    private PointF layerCentre(int n) {
        JsonObject w = editScene().getAsJsonArray("layerList").get(n).getAsJsonObject().getAsJsonObject("window");
        Rect p = preview();
        float x = (w.get("x").getAsInt() + w.get("width").getAsInt() / 2f) / 1e6f;
        float y = (w.get("y").getAsInt() + w.get("height").getAsInt() / 2f) / 1e6f;
        return new PointF(p.left + x * p.width(), p.bottom - y * p.height());
    }

    /** A finger down and up on layer n in the preview, as a user selects it. */
    private void tapLayer(int n) throws InterruptedException {
        PointF at = layerCentre(n);
        tapScreen(UiSteps.view(mActivity, R.id.aspectLayout).getRootView(), at.x, at.y);
    }

    /** A finger down and up at x, y on the screen, given to the window of root. */
    private static void tapScreen(View root, float x, float y) throws InterruptedException {
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - at[0], y - at[1], 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        AppDriver.run(500);
    }

    /** A tap on the screen above and left of the topmost popup, which closes it (outside touches go to it). */
    private void tapOutside() throws InterruptedException {
        List<View> roots = AppDriver.roots(mActivity);
        View popup = roots.get(roots.size() - 1);
        int[] at = new int[2];
        popup.getLocationOnScreen(at);
        tapScreen(popup, at[0] / 2f, at[1] / 2f);
    }

    private static JsonObject current() {
        int id = status().get("currentSceneId").getAsInt();
        for (com.google.gson.JsonElement e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }
}
