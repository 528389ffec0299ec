/*
 * Switches the main view to note mode and taps the side list's "+" three times. After the n-th
 * tap, the device's first show must hold n more notes (scenes of type 4) than before the first
 * tap, and the side list must show the same total.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F9: in note mode the side list's "+" adds a new note at each tap, in one session. */
@RunWith(RobolectricTestRunner.class)
public class NoteAddTest {
    @After
    public void close() {
        AppDriver.close();
    }

    private static int notes() {
        int n = 0;
        for (JsonElement e : Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList")) {
            if (e.getAsJsonObject().get("type").getAsInt() == 4) n++;
        }
        return n;
    }

    @Test
    public void plusAddsANoteEachTime() throws Exception {
        Activity activity = AppDriver.connected();
        UiSteps.press(activity, "Notes");
        AppDriver.run(1000);
        int notes = notes();
        for (int n = 1; n <= 3; n++) {
            AppDriver.tap(activity, R.id.ivAdd);
            // The 2500 ms wait lets the device's reply and the list refresh land before counting.
            AppDriver.run(2500);
            assertEquals(notes + n, notes());
            assertEquals(notes + n, ((RecyclerView) UiSteps.view(activity, R.id.recycleThumb)).getAdapter().getItemCount());
        }
    }
}
