package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * N11, N1, N4, N3, N2, N5, N8: the full-screen note strip steps through the notes and opens the note
 * manager, which selects, creates, opens and deletes the device's notes; a spread widens its grid.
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
