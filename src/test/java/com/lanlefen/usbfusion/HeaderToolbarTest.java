package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * H: the header toolbar, in one launch. H1 and H2: the Notes tab opens the device's note, the
 * Scenes tab goes back to the last scene. M13: the preview begins at the side bar's right edge; the
 * selected tab again goes full screen with no part of the bar on screen, a swipe from the left edge
 * brings the bar back. H5: the device's record status shows as recording time
 * and time left (red at 300 s or less), a record error as a toast. H3: the header's record item
 * stops the recording (40003); a scheduled one only after its alert. X3: a scheduled recording's
 * countdown in the header, its start and its end. M7: another operator, lock and annotation
 * rights turn the header and toolbars to the watcher's, a later login back to the operator's. H4:
 * the album thumbnail opens the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderToolbarTest {
    private Activity activity;

    @After
    public void close() {
        AppDriver.close();
    }

    /** The device's record status with these fields set (name, number, ...): the notice 40006 carries it. */
    private static JsonObject record(Object... fields) {
        JsonObject rec = Device.get().state().getAsJsonObject("recordStatus");
        for (int i = 0; i < fields.length; i += 2) rec.addProperty((String) fields[i], (Number) fields[i + 1]);
        return rec;
    }

    /** The device's observer status changed (notice 60001 type 2097154). */
    private static void observerNotice() {
        JsonObject info = new JsonObject();
        info.add("observerStatus", Device.get().state().getAsJsonObject("observerStatus").deepCopy());
        JsonObject notice = new JsonObject();
        notice.addProperty("type", 2097154);
        notice.add("info", info);
        Device.get().notice(60001, notice);
    }

    /** The requests with this code the device received. */
    private static long sent(int code) {
        return Device.get().log().stream().filter(line -> line.startsWith(code + " ")).count();
    }

    private int x(int id) {
        int[] at = new int[2];
        UiSteps.view(activity, id).getLocationOnScreen(at);
        return at[0];
    }

    private boolean showsMatch(String regex) {
        List<String> texts = AppDriver.texts(activity);
        return texts.stream().anyMatch(t -> t.matches(regex));
    }

    @Test
    public void headerJobs() throws Exception {
        activity = AppDriver.connected();

        // H2, H1
        UiSteps.press(activity, "Notes");
        AppDriver.run(1000);
        assertEquals(101, currentSceneId());
        UiSteps.press(activity, "Scenes");
        AppDriver.run(1000);
        assertEquals(100, currentSceneId());

        // M13: the background and the preview begin at the side bar's right edge; the selected tab
        // again moves the whole bar off screen and the background to the left edge; a swipe right from
        // the left edge brings it back
        int bar = UiSteps.view(activity, R.id.layoutSidebar).getWidth();
        assertEquals(List.of(0, bar, bar), List.of(x(R.id.layoutSidebar), x(R.id.layoutBackground), x(R.id.glSurfaceView)));
        UiSteps.press(activity, "Scenes");
        AppDriver.run(1000);
        assertTrue(x(R.id.layoutSidebar) + bar <= 0);
        assertEquals(0, x(R.id.layoutBackground));
        View preview = UiSteps.view(activity, R.id.glSurfaceView);
        UiSteps.drag(preview, 10, preview.getHeight() / 2f, 400, preview.getHeight() / 2f, 0);
        AppDriver.run(1000);
        assertEquals(List.of(0, bar, bar), List.of(x(R.id.layoutSidebar), x(R.id.layoutBackground), x(R.id.glSurfaceView)));

        // H5: the device records and reports 103 s done, 250 s left: shown, the time left in red;
        // then a record error (1: file size limit) as a toast
        Device.get().notice(40006, record("recording", 1, "recordState", 1, "timeRecording", 100, "timeRemaining", 3600));
        AppDriver.run(1000);
        Device.get().notice(40006, record("timeRecording", 103, "timeRemaining", 250));
        AppDriver.run(1500);
        assertTrue(AppDriver.texts(activity).toString(), showsMatch("00:01:4\\d") && showsMatch("Time left: 00d 00:04:\\d\\d"));
        TextView left = UiSteps.view(activity, R.id.layoutRecordingSubscribe).findViewById(R.id.tvAbout);
        assertEquals(activity.getColor(R.color.red5), left.getCurrentTextColor());
        ShadowToast.reset();
        Device.get().notice(40006, record("lastRecordError", 1));
        AppDriver.run(500);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.toast_record_less_than_1), toast.getText().toString());
        record("lastRecordError", 0);

        // H3: the header's record item stops the recording; the album thumbnail takes its place
        UiSteps.press(activity, "Record");
        AppDriver.run(1500);
        assertEquals(1, sent(40003));
        assertEquals(0, record().get("recording").getAsInt());
        assertFalse(UiSteps.shows(activity, "Record"));
        assertTrue(UiSteps.shows(activity, "Gallery"));

        // X3: a scheduled recording counts down to its start in the header, ...
        Device.get().notice(40006, record("recordState", 3, "startCountDown", 8));
        AppDriver.run(1500);
        assertTrue(AppDriver.texts(activity).toString(), showsMatch("Recording starts in 00:00:0\\d"));
        // ... starts (the record item comes) and counts down to its end
        Device.get().notice(40006, record("recording", 1, "recordState", 2, "startCountDown", 0, "endCountDown", 600,
                "endstartTimestamp", System.currentTimeMillis() + 600000));
        AppDriver.run(1500);
        assertTrue(AppDriver.texts(activity).toString(),
                UiSteps.shows(activity, "Record") && showsMatch("Recording ends in 00:(10:00|09:5\\d)"));

        // H3: stopping a scheduled recording asks first; only Stop recording sends 40003
        UiSteps.press(activity, "Record");
        AppDriver.run(500);
        assertTrue(UiSteps.shows(activity, activity.getString(R.string.scheduled_record_end_title)));
        assertEquals(1, sent(40003));
        AppDriver.tap(activity, activity.getString(R.string.scheduled_record_stop));
        AppDriver.run(1500);
        assertEquals(2, sent(40003));
        assertEquals(0, record().get("recording").getAsInt());
        assertFalse(UiSteps.shows(activity, "Record"));

        // X3: a scheduled recording that ends on the device (state 4) puts the album thumbnail back
        Device.get().notice(40006, record("recording", 1, "recordState", 2, "endCountDown", 5));
        AppDriver.run(1500);
        assertTrue(UiSteps.shows(activity, "Record"));
        Device.get().notice(40006, record("recording", 0, "recordState", 4, "endCountDown", 0));
        AppDriver.run(1500);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Gallery") && !UiSteps.shows(activity, "Record")
                && !showsMatch("Recording ends in .*"));

        // M7: back from a dropped link while another phone operates: the watcher's header (no
        // tabs, no media items) and no annotation toolbar
        JsonObject observers = Device.get().state().getAsJsonObject("observerStatus");
        observers.addProperty("operatorClientId", "other-phone");
        observers.addProperty("observerCount", 1);
        observers.addProperty("onlineClientCount", 2);
        Device.get().disconnect();
        AppDriver.run(3000);
        assertFalse(UiSteps.shows(activity, "Scenes") || UiSteps.shows(activity, "Gallery"));
        assertTrue(UiSteps.shown(activity, R.id.layoutHeader));
        assertFalse(UiSteps.shown(activity, R.id.layoutToolbar));
        // the operator locks the watchers: no header
        observers.addProperty("observerLocked", true);
        observerNotice();
        AppDriver.run(1000);
        assertFalse(UiSteps.shown(activity, R.id.layoutHeader));
        // unlocked and allowed to annotate: the header and the annotation toolbar
        observers.addProperty("observerLocked", false);
        observers.addProperty("observerAnnotateEnable", true);
        observerNotice();
        AppDriver.run(1000);
        assertTrue(UiSteps.shown(activity, R.id.layoutHeader) && UiSteps.shown(activity, R.id.layoutToolbar));
        assertFalse(UiSteps.shows(activity, "Scenes"));
        // the other phone gone and the watcher places full: back from a dropped link as operator (62000)
        observers.addProperty("operatorClientId", "");
        long operatorAsks = sent(62000);
        Device.get().disconnect();
        AppDriver.run(3000);
        assertEquals(operatorAsks + 1, sent(62000));
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, "Scenes") && UiSteps.shows(activity, "Gallery"));

        // H4: the album thumbnail opens the gallery, which asks for its first page
        UiSteps.press(activity, "Gallery");
        AppDriver.waitFor(() -> UiSteps.shown(activity, R.id.tvImageCount), 5000);
        List<String> pages = Device.get().log().stream().filter(line -> line.startsWith("40000 ")).toList();
        assertTrue(pages.toString(), pages.stream().anyMatch(line -> line.contains("\"pageIndex\":0,\"pageSize\":40")));
        assertTrue(UiSteps.shown(activity, R.id.tvImageCount));
    }

    private static int currentSceneId() {
        return Device.get().state().getAsJsonObject("status").get("currentSceneId").getAsInt();
    }
}
