package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.Utils.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E: the More menu and the popups it opens act on the device: FTB (E6), preview quality (E7),
 * record and stop (E18, E19), snapshot (E20), the show list with switch, create, rename and delete
 * (E1-E5), Graphics (E8), Volume (E9), the menu following the device's notices (E24), About (E22),
 * Help (E23) and Gallery (E21). One launch per JVM (see the pom's surefire setup), so the jobs run
 * one after the other in one session.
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
        UiSteps.addShow(Device.get().state(), 2, "Show 2", talk);
        // two graphics (GFX) on the device for E8
        JsonArray gfx = Device.get().state().getAsJsonArray("osdList");
        for (int id : new int[]{300, 301}) {
            JsonObject osd = talk.deepCopy();
            osd.addProperty("id", id);
            osd.addProperty("name", "Logo " + id);
            osd.addProperty("type", 5);
            gfx.add(osd);
        }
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

        // E8: Graphics lists the device's two GFX after "None"; picking the second sets it on the device
        int n = Device.get().log().size();
        menu(R.string.header_toolbar_gfx);
        AppDriver.waitFor(() -> UiSteps.shows(activity, "002"), 3000);
        assertEquals(1, sent(n, 61000).size());
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "001"));
        AppDriver.tap(activity, "002");
        AppDriver.run(1000);
        assertEquals(List.of("{\"osdId\":301}"), sent(n, 61001));
        assertEquals(301, state("status").get("osdId").getAsInt());
        assertFalse(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "002"));

        // E9: Volume switches the level meter on; the output slider pulled to the top sends its
        // full volume, Mute sends it muted; closing switches the meter off
        n = Device.get().log().size();
        menu(R.string.header_toolbar_volume);
        View output = UiSteps.view(activity, R.id.volumeOutput);
        View slider = output.findViewById(R.id.vSeekBar);
        UiSteps.drag(slider, slider.getWidth() / 2f, slider.getHeight() / 2f, slider.getWidth() / 2f, 0, 100);
        JsonObject volume = json(last(sent(n, 1026)));
        assertEquals(1, volume.get("audioType").getAsInt());
        assertEquals(1000000, volume.get("volume").getAsInt());
        assertEquals(0, volume.get("muted").getAsInt());
        assertEquals("0", ((TextView) output.findViewById(R.id.volumeValue)).getText().toString());
        UiSteps.press(output.findViewById(R.id.layoutHDMIMute));
        volume = json(last(sent(n, 1026)));
        assertEquals(1, volume.get("muted").getAsInt());
        assertTrue(output.findViewById(R.id.ivMute).isSelected());
        View panel = output;
        while (panel.findViewById(R.id.ivClose) == null) panel = (View) panel.getParent();
        UiSteps.press(panel.findViewById(R.id.ivClose));
        AppDriver.run(1000);
        assertEquals(List.of("{\"switchStatus\":1}", "{\"switchStatus\":0}"), sent(n, 1027));
        assertFalse(output.isShown());

        // E4: Rename on Show 2's swiped row; a blank name keeps Done disabled, a new one renames it
        menu(R.string.strShow);
        swipe("Show 2");
        UiSteps.press(row("Show 2").findViewById(R.id.tvRename));
        EditText name = UiSteps.view(activity, R.id.editText);
        name.setText("   ");
        assertFalse(UiSteps.view(activity, R.id.tvComplete).isEnabled());
        name.setText("Review");
        n = Device.get().log().size();
        AppDriver.tap(activity, R.id.tvComplete);
        AppDriver.run(1000);
        assertEquals(List.of("{\"showId\":2,\"name\":\"Review\"}"), sent(n, 50003));
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Review"));
        assertNull(AppDriver.find(activity, "Show 2"));

        // E5: Delete on Show 1's swiped row; Cancel keeps it, Delete removes it on the device and in the list
        swipe("Show 1");
        UiSteps.press(row("Show 1").findViewById(R.id.tvDelete));
        AppDriver.tap(activity, R.id.tvCancel);
        AppDriver.run(500);
        assertEquals(List.of(), sent(n, 50002));
        swipe("Show 1");
        UiSteps.press(row("Show 1").findViewById(R.id.tvDelete));
        AppDriver.tap(activity, R.id.tvDelete);
        AppDriver.run(1500);
        assertEquals(List.of("{\"showId\":1}"), sent(n, 50002));
        assertNull(AppDriver.find(activity, "Show 1"));
        assertEquals(2, Device.get().state().getAsJsonArray("shows").size());
        // a tap beside the list closes it
        View list = UiSteps.view(activity, R.id.recyclerView);
        View popup = (View) list.getParent();
        UiSteps.drag(popup, popup.getWidth() - 10, popup.getHeight() - 10, popup.getWidth() - 10, popup.getHeight() - 10, 0);
        assertFalse(list.isShown());

        // E24: while the menu is open it follows the device's FTB, encode mode and record notices
        press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(300);
        Device.get().notice(60001, json("{\"type\":512,\"info\":{\"ftbEnable\":1}}"));
        Device.get().notice(60001, json("{\"type\":1048577,\"info\":{\"encodeMode\":1}}"));
        Device.get().notice(40006, json("{\"recording\":1,\"recordState\":1,\"timeRecording\":1,\"timeRemaining\":3600}"));
        AppDriver.run(500);
        assertTrue(inMenu(R.string.header_toolbar_ftb).isSelected());
        assertEquals(R.drawable.preview_type_hd, icon(R.string.header_toolbar_preview_quality));
        assertNotNull(inMenu(R.string.stop_record));
        assertNull(inMenu(R.string.header_toolbar_record));
        Device.get().notice(60001, json("{\"type\":512,\"info\":{\"ftbEnable\":0}}"));
        Device.get().notice(60001, json("{\"type\":1048577,\"info\":{\"encodeMode\":0}}"));
        Device.get().notice(40006, json("{\"recording\":0,\"recordState\":0,\"timeRemaining\":3600}"));
        AppDriver.run(500);
        assertFalse(inMenu(R.string.header_toolbar_ftb).isSelected());
        assertEquals(R.drawable.preview_type_sd, icon(R.string.header_toolbar_preview_quality));
        assertNotNull(inMenu(R.string.header_toolbar_record));
        assertNull(inMenu(R.string.stop_record));
        back();
        assertNull(AppDriver.find(activity, activity.getString(R.string.header_toolbar_ftb)));

        // E22: About opens the settings screen with the device; its Back closes it
        menu(R.string.strAbout);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.tvLogout));
        assertTrue(UiSteps.shows(activity, "SN0001"));
        UiSteps.press(activity, "Back");
        assertFalse(UiSteps.shown(activity, R.id.tvLogout));

        // E23: Help opens the online help for the phone's language, with the no-internet banner
        // when the help host cannot be found; its close button closes it
        menu(R.string.strHelp);
        WebView page = UiSteps.view(activity, R.id.webView);
        assertTrue(page.isShown());
        assertEquals(Common.HELP_HOST_EN, shadowOf(page).getLastLoadedUrl());
        AppDriver.run(2000);
        assertTrue(UiSteps.view(activity, R.id.layoutNoInternet).isShown());
        AppDriver.tap(activity, R.id.tvClose);
        AppDriver.run(500);
        assertFalse(page.isShown());
        Locale phone = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            menu(R.string.strHelp);
            assertEquals(Common.HELP_HOST_CN, shadowOf(page).getLastLoadedUrl());
        } finally {
            Locale.setDefault(phone);
        }
        AppDriver.tap(activity, R.id.tvClose);
        AppDriver.run(500);

        // E21: Gallery opens the gallery with the device's album
        int photos = 0;
        for (JsonElement item : Device.get().state().getAsJsonArray("album")) {
            if (item.getAsJsonObject().get("type").getAsInt() == 1) photos++;
        }
        menu(R.string.header_toolbar_gallery);
        AppDriver.waitFor(() -> UiSteps.shown(activity, R.id.tvImageCount), 3000);
        assertEquals(String.valueOf(photos), ((TextView) UiSteps.view(activity, R.id.tvImageCount)).getText().toString());
    }

    /** The label of the open menu (the topmost window) showing string res, or null. */
    private TextView inMenu(int res) {
        List<View> roots = AppDriver.roots(activity);
        return label(roots.get(roots.size() - 1), activity.getString(res));
    }

    private static TextView label(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = label(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The resource of the icon of the open menu's item labelled with string res. */
    private int icon(int res) {
        View item = inMenu(res);
        while (item.findViewById(R.id.ivItem) == null) item = (View) item.getParent();
        ImageView icon = item.findViewById(R.id.ivItem);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The Back key, to the topmost window. */
    private void back() throws InterruptedException {
        List<View> roots = AppDriver.roots(activity);
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.run(300);
    }

    /** The swipeable row of the show list showing this show name. */
    private SwipeMenuLayout row(String show) {
        View v = AppDriver.find(activity, show);
        assertNotNull(AppDriver.texts(activity).toString(), v);
        while (!(v instanceof SwipeMenuLayout)) v = (View) v.getParent();
        return (SwipeMenuLayout) v;
    }

    /** Drags the show's row to the left, which uncovers its Rename and Delete. */
    private void swipe(String show) throws InterruptedException {
        SwipeMenuLayout row = row(show);
        float y = row.getHeight() / 2f;
        UiSteps.drag(row, row.getWidth() * 0.8f, y, row.getWidth() * 0.3f, y, 0);
        AppDriver.run(300);
    }

    /** The JSON bodies of the requests with this code the device received since log line from. */
    private static List<String> sent(int from, int code) {
        List<String> log = Device.get().log();
        List<String> out = new ArrayList<>();
        for (String line : log.subList(from, log.size())) {
            if (line.startsWith(code + " ")) out.add(line.substring(line.indexOf(' ') + 1));
        }
        return out;
    }

    private static String last(List<String> list) {
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }
}
