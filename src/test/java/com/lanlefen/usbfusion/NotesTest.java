package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.MainView.FrmMainView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** N3, N2, N5, N8: the note manager creates, opens and deletes the device's notes; a spread widens its grid. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private Activity mActivity;
    private View mManager;

    @Before
    public void openManager() throws Exception {
        Device.reset();
        mActivity = AppDriver.connected();
        FrmMainView main = ((MainActivity) mActivity).getMainView();
        // N1: the note shortcut's "manager" entry.
        main.handleNoteSceneShortcut(1, 0);
        AppDriver.run(500);
        mManager = main.getNotePreviewView().getViewGroup();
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
    public void createOpenAndDeleteNotes() throws Exception {
        // N8: spreading two fingers over the grid shows fewer, larger notes (4 columns at first).
        UiSteps.pinch(mManager, 100, 700);
        RecyclerView grid = mManager.findViewById(R.id.recyclerView);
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
    }
}
