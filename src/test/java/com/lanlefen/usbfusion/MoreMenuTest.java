package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E: the More menu and the popups it opens act on the device. One launch per JVM (see the pom's
 * surefire setup), so the jobs run one after the other in one session.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    private Activity activity;

    @After
    public void close() {
        AppDriver.close();
    }

    /** Presses v (or the clickable view around it), also where the "Connecting" cover lies over it. */
    static void press(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        AppDriver.touch(v);
    }

    /** The topmost shown view with this id. */
    static View shown(Activity activity, int id) {
        View found = null;
        for (View root : AppDriver.roots(activity)) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) found = v;
        }
        assertNotNull(AppDriver.texts(activity).toString(), found);
        return found;
    }

    /** Opens the More menu and taps the item labelled with string res. */
    private void menu(int res) throws Exception {
        press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(300);
        AppDriver.tap(activity, activity.getString(res));
        AppDriver.run(1000);
    }

    private static JsonObject state(String key) {
        return Device.get().state().getAsJsonObject(key);
    }

    @Test
    public void moreMenuJobs() throws Exception {
        // a second show to switch to, with one scene like the first show's
        JsonArray shows = Device.get().state().getAsJsonArray("shows");
        JsonObject talk = shows.get(0).getAsJsonObject().getAsJsonArray("sceneList").get(0).getAsJsonObject().deepCopy();
        talk.addProperty("id", 110);
        talk.addProperty("name", "Talk");
        JsonArray scenes = new JsonArray();
        scenes.add(talk);
        JsonObject show = new JsonObject();
        show.addProperty("id", 2);
        show.addProperty("name", "Show 2");
        show.add("sceneList", scenes);
        shows.add(show);
        activity = AppDriver.connected();

        // E6: the FTB item turns fade to black on, and off again
        menu(R.string.header_toolbar_ftb);
        assertEquals(1, state("status").get("ftbEnable").getAsInt());
        menu(R.string.header_toolbar_ftb);
        assertEquals(0, state("status").get("ftbEnable").getAsInt());

        // E7: SD in the preview quality dialog sets the device's preview encode mode
        menu(R.string.header_toolbar_preview_quality);
        AppDriver.tap(activity, activity.getString(R.string.str_preview_sd));
        AppDriver.run(1000);
        assertEquals(0, state("device").get("encodeMode").getAsInt());

        // E18, E19: Record starts a recording on the device; the same item (now Stop) ends it
        menu(R.string.header_toolbar_record);
        assertEquals(1, state("recordStatus").get("recording").getAsInt());
        menu(R.string.stop_record);
        assertEquals(0, state("recordStatus").get("recording").getAsInt());

        // E20: Snapshot adds a picture of the output to the device's album
        int album = Device.get().state().getAsJsonArray("album").size();
        menu(R.string.header_toolbar_snapshot);
        assertEquals(album + 1, Device.get().state().getAsJsonArray("album").size());

        // E1, E2: the show list lists the device's shows; a tap switches the device and the side list
        menu(R.string.strShow);
        AppDriver.tap(activity, "Show 2");
        AppDriver.run(1500);
        assertEquals(2, state("status").get("currentShowId").getAsInt());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Talk"));

        // E3: Create in the show list adds a show on the device under the proposed name
        menu(R.string.strShow);
        AppDriver.tap(activity, R.id.layoutCreate);
        AppDriver.run(500);
        AppDriver.tap(activity, R.id.tvComplete);
        AppDriver.run(1500);
        assertEquals(3, Device.get().state().getAsJsonArray("shows").size());
    }
}
