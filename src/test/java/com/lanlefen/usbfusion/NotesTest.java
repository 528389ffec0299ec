package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.FrmMainView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * N11, N1, N4, N3, N2, N10, N9, N5, N8: the full-screen note strip steps through the notes and opens
 * the note manager, which selects, creates, opens and deletes the device's notes; a spread widens its
 * grid; the toolbar's note backgrounds take a picture from the phone (not other files) and set one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private Activity mActivity;
    private View mManager;

    @Before
    public void openNoteFullScreen() throws Exception {
        Device.reset();
        mActivity = AppDriver.connected();
        // Note mode with a second note (F9), then full screen: the second tap on the Notes tab.
        UiSteps.press(mActivity, "Notes");
        AppDriver.run(1000);
        AppDriver.tap(mActivity, R.id.ivAdd);
        AppDriver.run(2500);
        UiSteps.press(mActivity, "Notes");
        AppDriver.run(1500);
    }

    private static int current() {
        return Device.get().state().getAsJsonObject("status").get("currentSceneId").getAsInt();
    }

    /** The source of layer 0 (the background) of the device's current note. */
    private static int background() {
        for (JsonElement e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            if (e.getAsJsonObject().get("id").getAsInt() == current()) {
                return e.getAsJsonObject().getAsJsonArray("layerList").get(0).getAsJsonObject().get("sourceId").getAsInt();
            }
        }
        return -1;
    }

    /** Taps the "+" tile of the note backgrounds and answers the picker (pictures only) with uri. */
    private void pickBackground(RecyclerView backgrounds, Uri uri) throws InterruptedException {
        UiSteps.press(backgrounds.getChildAt(backgrounds.getChildCount() - 1));
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The texts of a toast's view. */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @After
    public void close() {
        AppDriver.close();
    }

    private static List<Integer> notes() {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            JsonObject scene = e.getAsJsonObject();
            if (scene.get("type").getAsInt() == 4) ids.add(scene.get("id").getAsInt());
        }
        return ids;
    }

    private void tap(int id) throws InterruptedException {
        mManager.findViewById(id).performClick();
        AppDriver.run(500);
    }

    // One session: a second launch in the same test JVM finds no device yet (see the report).
    @Test
    public void stepSelectCreateOpenAndDeleteNotes() throws Exception {
        // N11: the strip beside the full-screen note: previous, next, manager.
        FrmMainView main = ((MainActivity) mActivity).getMainView();
        ViewGroup strip = ((FrameHelper.AbsFrame) ReflectionHelpers.getField(main, "mFrmNoteShortcut")).getViewGroup();
        View prev = strip.getChildAt(0), next = strip.getChildAt(1);
        assertTrue(strip.isShown());
        List<Integer> notes = notes();
        assertEquals(2, notes.size());
        assertEquals(notes.get(0).intValue(), current());
        assertTrue(!prev.isEnabled() && next.isEnabled());
        int sent = Device.get().log().size();
        UiSteps.press(next);
        assertEquals(notes.get(1).intValue(), current());
        assertTrue(prev.isEnabled() && !next.isEnabled());
        UiSteps.press(prev);
        assertEquals(notes.get(0).intValue(), current());
        assertTrue(!prev.isEnabled() && next.isEnabled());
        assertEquals(2, Device.get().log().subList(sent, Device.get().log().size()).stream().filter(l -> l.startsWith("1004 ")).count());

        // N1: the strip's menu opens the manager: the notes are flushed (30009) and shown with
        // their thumbnails (30004, asked for when the note list showed them first).
        sent = Device.get().log().size();
        UiSteps.press(strip.getChildAt(2));
        mManager = main.getNotePreviewView().getViewGroup();
        assertTrue(mManager.isShown());
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).contains("30009 \"\""));
        RecyclerView grid = mManager.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getChildCount());
        for (int n = 0; n < 2; n++) {
            String id = "\"sceneId\":" + notes.get(n);
            assertTrue(Device.get().log().stream().anyMatch(l -> l.startsWith("30004 ") && l.contains(id)));
            assertTrue(((ImageView) grid.getChildAt(n).findViewById(R.id.ivPreview)).getDrawable() instanceof BitmapDrawable);
        }

        // N4: Select, Select all (every note, the actions enabled), Unselect all (none).
        TextView select = mManager.findViewById(R.id.tvSelectAll);
        tap(R.id.tvSelectAll);
        assertEquals(mActivity.getString(R.string.select_all), select.getText().toString());
        assertTrue(!mManager.findViewById(R.id.layoutDelete).isEnabled());
        tap(R.id.tvSelectAll);
        assertEquals(mActivity.getString(R.string.unselect_all), select.getText().toString());
        assertEquals(String.format(mActivity.getString(R.string.already_selected), 2),
                ((TextView) mManager.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(mManager.findViewById(R.id.layoutDelete).isEnabled());
        tap(R.id.tvSelectAll);
        assertTrue(!mManager.findViewById(R.id.layoutDelete).isEnabled());
        tap(R.id.tvClose);

        // N8: spreading two fingers over the grid shows fewer, larger notes (4 columns at first).
        UiSteps.pinch(mManager, 100, 700);
        assertTrue(((GridLayoutManager) grid.getLayoutManager()).getSpanCount() < 4);

        // N3: create.
        List<Integer> before = notes();
        tap(R.id.tvCreateNote);
        assertEquals(before.size() + 1, notes().size());

        // N2: open a note from the manager (creating closed it; open it again).
        ((MainActivity) mActivity).getMainView().handleNoteSceneShortcut(1, 0);
        AppDriver.run(500);
        tap(R.id.layoutContent);
        assertEquals(notes().get(0).intValue(),
                Device.get().state().getAsJsonObject("status").get("currentSceneId").getAsInt());

        // N10: the toolbar's Background in the note lists the note backgrounds (30000); its "+" tile
        // picks a picture on the phone, which is uploaded (20001, the file, 30005) and listed.
        sent = Device.get().log().size();
        UiSteps.press(mActivity, mActivity.getString(R.string.note_bg));
        RecyclerView backgrounds = main.getNoteBgSelector().getViewGroup().findViewById(R.id.recyclerView);
        AppDriver.waitFor(() -> backgrounds.getChildCount() > 0, 3000);
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).contains("30000 {}"));
        int rows = backgrounds.getAdapter().getItemCount();
        pickBackground(backgrounds, LibraryUploadTest.phonePicture("paper.png", 0xeeeecc));
        AppDriver.waitFor(() -> backgrounds.getAdapter().getItemCount() > rows, 8000);
        List<String> log = Device.get().log().subList(sent, Device.get().log().size());
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("20001 "))
                && log.stream().anyMatch(l -> l.startsWith("30005 ") && l.contains("paper.png")));
        assertEquals(rows + 1, backgrounds.getAdapter().getItemCount());
        JsonObject paper = (JsonObject) Device.get().state().getAsJsonArray("resources")
                .get(Device.get().state().getAsJsonArray("resources").size() - 1);
        assertEquals("paper.png", paper.get("name").getAsString());
        assertTrue(Device.get().state().getAsJsonArray("noteBgSources").contains(paper.get("id")));
        // a file that is no picture is refused: a toast, and nothing is imported
        ShadowToast.reset();
        pickBackground(backgrounds, UiSteps.phoneFile(MediaStore.Files.getContentUri("external"), "todo.txt", "text/plain",
                "milk".getBytes(StandardCharsets.UTF_8)));
        AppDriver.run(2000);
        assertEquals(mActivity.getString(R.string.unsupport_media_type), text(ShadowToast.getLatestToast().getView()));
        assertEquals(rows + 1, backgrounds.getAdapter().getItemCount());
        assertEquals(2, Device.get().state().getAsJsonArray("noteBgSources").size());

        // N9: picking the new background sets it on the current note (10004) and closes the list.
        sent = Device.get().log().size();
        UiSteps.press(backgrounds.getChildAt(1));
        AppDriver.run(1000);
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).stream().anyMatch(l -> l.startsWith("10004 ")));
        assertEquals(paper.get("id").getAsInt(), background());
        assertTrue(!main.getNoteBgSelector().hasParent());

        // N5: select the first note and delete it.
        ((MainActivity) mActivity).getMainView().handleNoteSceneShortcut(1, 0);
        AppDriver.run(500);
        int count = notes().size();
        tap(R.id.tvSelectAll);
        tap(R.id.layoutContent);
        tap(R.id.layoutDelete);
        AppDriver.tap(mActivity, R.id.tvDelete);
        AppDriver.run(500);
        assertEquals(count - 1, notes().size());

        // N4: with no notes left (all selected and deleted), Select is disabled.
        ((MainActivity) mActivity).getMainView().handleNoteSceneShortcut(1, 0);
        AppDriver.run(500);
        tap(R.id.tvSelectAll);
        tap(R.id.tvSelectAll);
        tap(R.id.layoutDelete);
        AppDriver.tap(mActivity, R.id.tvDelete);
        AppDriver.run(500);
        assertEquals(0, notes().size());
        assertTrue(!mManager.findViewById(R.id.tvSelectAll).isEnabled());
    }
}
