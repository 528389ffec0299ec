package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneTitlePopupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * K14, K15, K9: in the scene editor a tile of the resource strip, long pressed and dragged onto a
 * layer, becomes that layer's source; a web page is added from its address (none: nothing sent) and
 * deleted again; a picture from the phone is uploaded as a background-layer picture.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneSourceDragTest {
    @After
    public void close() {
        AppDriver.close();
    }

    /** The last request with this prefix ("code ") the device received since log line n, or null. */
    private static String sent(int n, String prefix) {
        String found = null;
        for (String line : Device.get().log().subList(n, Device.get().log().size())) {
            if (line.startsWith(prefix)) found = line;
        }
        return found;
    }

    private static int resourceId(String name) {
        for (JsonElement e : Device.get().state().getAsJsonArray("resources")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject().get("id").getAsInt();
        }
        return -1;
    }

    /** The strip's "add from local", then its Web Page row: the web page dialog. */
    private static void webPages(Activity activity) throws InterruptedException {
        AppDriver.tap(activity, R.id.layoutAddFromLocal);
        AppDriver.run(300);
        UiSteps.press(activity, activity.getString(R.string.add_source_web));
        AppDriver.run(1000);
    }

    /** The editor's header item labelled text in the header group with this id. */
    private static View headerItem(Activity activity, int group, String text) {
        ViewGroup items = UiSteps.view(activity, group);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            TextView name = item.findViewById(R.id.tvItem);
            if (item.isShown() && name != null && text.contentEquals(name.getText())) return item;
        }
        throw new AssertionError("no header item " + text);
    }

    @Test
    public void tileDraggedOntoALayerReplacesItsSource() throws Exception {
        Activity activity = AppDriver.connected();
        // F6: edit the current scene (one layer over the whole preview).
        ((MainActivity) activity).getMainController().startEditMode(false);
        AppDriver.run(1500);

        // The first tile the user sees in the strip.
        RecyclerView strip = UiSteps.view(activity, R.id.hlPopupView);
        View tile = null;
        Rect seen = new Rect();
        for (int i = 0; i < strip.getChildCount() && tile == null; i++) {
            View bg = strip.getChildAt(i).findViewById(R.id.layoutBg);
            if (bg != null && bg.isShown() && bg.getGlobalVisibleRect(seen) && seen.height() > 0) tile = strip.getChildAt(i);
        }
        assertNotNull("no tile to touch in the strip", tile);
        SceneProtocol.SceneInfo source = (SceneProtocol.SceneInfo) ((FrmSceneTitlePopupView.ScrollResourceAdapter) strip.getAdapter())
                .getItem(strip.getChildAdapterPosition(tile));
        long sourceId = source.getLayerList().get(0).getSourceId();

        // Long press on it, drag it to the middle of the preview (its one layer) and let go; the
        // editor's window takes the touch.
        Rect layer = new Rect();
        UiSteps.view(activity, R.id.aspectLayout).getGlobalVisibleRect(layer);
        int n = Device.get().log().size();
        UiSteps.drag(strip.getRootView(), seen.exactCenterX(), seen.exactCenterY(), layer.exactCenterX(), layer.exactCenterY(), 800);
        AppDriver.run(500);

        String update = null;
        for (String line : Device.get().log().subList(n, Device.get().log().size())) {
            if (line.startsWith("10004 ")) update = line;
        }
        assertTrue(String.valueOf(update), update != null && update.contains("\"sourceId\":" + sourceId));
        assertEquals(sourceId, Device.get().state().getAsJsonObject("editScene").getAsJsonArray("layerList")
                .get(0).getAsJsonObject().get("sourceId").getAsLong());

        // K15: "add from local", Web Page: Go with no address sends nothing; an address is imported
        // (20007) and listed when the dialog opens again; deleting it (long press, tap) has the device
        // check it (20012), then Delete removes it (20011).
        webPages(activity);
        n = Device.get().log().size();
        AppDriver.tap(activity, R.id.layoutGo);
        AppDriver.run(500);
        assertTrue(UiSteps.shown(activity, R.id.layoutGo) && sent(n, "20007 ") == null);
        ((EditText) UiSteps.view(activity, R.id.editText)).setText("https://example.net/news");
        AppDriver.tap(activity, R.id.layoutGo);
        AppDriver.waitFor(() -> !UiSteps.shown(activity, R.id.layoutGo), 3000);
        assertTrue(String.valueOf(sent(n, "20007 ")), String.valueOf(sent(n, "20007 ")).contains("example.net"));
        webPages(activity);
        AppDriver.waitFor(() -> AppDriver.find(activity, "example.net/news") != null, 3000);
        int page = resourceId("example.net");
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.find(activity, "example.net/news") != null && page >= 0);
        LibraryUploadTest.longPress(AppDriver.find(activity, "example.net/news"));
        AppDriver.touch(AppDriver.find(activity, "example.net/news"));
        AppDriver.waitFor(() -> UiSteps.shown(activity, R.id.tvDelete), 3000);
        assertEquals("20012 {\"sourceId\":" + page + ",\"sourceType\":14}", sent(n, "20012 "));
        AppDriver.tap(activity, R.id.tvDelete);
        AppDriver.waitFor(() -> AppDriver.find(activity, "example.net/news") == null, 3000);
        assertEquals("20011 {\"sourceId\":" + page + ",\"sourceType\":14}", sent(n, "20011 "));
        assertEquals(-1, resourceId("example.net"));
        AppDriver.tap(activity, R.id.ivClose);
        AppDriver.run(500);

        // K9: the background layer setting (header item 109, labelled like the template one) lists the layer pictures (20004); its "+" tile
        // picks a picture on the phone, which is uploaded (20001, the file, 20005) and listed.
        n = Device.get().log().size();
        UiSteps.press(headerItem(activity, R.id.layoutCrop, activity.getString(R.string.edit_pip)));
        RecyclerView pictures = UiSteps.view(activity, R.id.imageRecyclerView);
        AppDriver.waitFor(() -> pictures.getChildCount() > 0, 3000);
        assertTrue(String.valueOf(sent(n, "20004 ")), sent(n, "20004 ") != null);
        int tiles = pictures.getAdapter().getItemCount();
        UiSteps.press(pictures.getChildAt(pictures.getChildCount() - 1));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(LibraryUploadTest.phonePicture("marble.png", 0x887766)));
        AppDriver.waitFor(() -> pictures.getAdapter().getItemCount() > tiles, 8000);
        assertTrue(String.valueOf(sent(n, "20001 ")), sent(n, "20001 ") != null && String.valueOf(sent(n, "20005 ")).contains("marble.png"));
        assertEquals(tiles + 1, pictures.getAdapter().getItemCount());
        assertTrue(Device.get().state().getAsJsonArray("bgLayerSources").contains(new JsonPrimitive(resourceId("marble.png"))));
    }
}
