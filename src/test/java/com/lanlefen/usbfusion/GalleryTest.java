/*
 * Opens the gallery on a device album, then checks the header and the photo count against the
 * album state, and the 16:9 sizing of a grid cell. It opens an item full screen, swipes to the
 * next item, and abandons a drag back toward the first item. It then selects items and deletes
 * them while the device records. After each direct edit of the album state, a 60001 notice makes
 * the gallery reload the album. Later steps depend on the album and selection left by earlier
 * ones.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.Gallery.util.SquareFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1, G5, G2, G3: the gallery lists, shows full screen, selects and deletes the device's album items. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Set again before each test by openGallery.
     */
    private Activity mActivity;

    @Before
    public void openGallery() throws Exception {
        mActivity = UiSteps.galleryOpened();
    }

    @After
    public void close() {
        AppDriver.close();
    }

    /** The grid's thumbnails, newest item first. */
    private static List<View> thumbnails(View v, List<View> out) {
        // Only shown thumbnails count, and the walk is depth-first, so list index 0 is the first
        // shown cell in layout order.
        if (v.getId() == R.id.media_thumbnail && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) thumbnails(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) UiSteps.view(mActivity, id)).getText().toString();
    }

    @Test
    public void countsViewSwipeThenSelectAllAndDelete() throws Exception {
        assertEquals("Gallery of Presenter", text(R.id.tvLoadAll));
        // Only album items of type 1 count as photos; the tvImageCount text must equal that
        // number.
        int photos = 0;
        for (JsonElement item : Device.get().state().getAsJsonArray("album")) {
            if (item.getAsJsonObject().get("type").getAsInt() == 1) photos++;
        }
        assertEquals(String.valueOf(photos), text(R.id.tvImageCount));
        // A cell is as high as 16:9 of the width it is given, whatever its picture's size.
        View cell = thumbnails(mActivity.getWindow().getDecorView(), new ArrayList<>()).get(0);
        while (!(cell instanceof SquareFrameLayout)) cell = (View) cell.getParent();
        // The cell is measured 160 px wider than it was laid out, with an unspecified height, so
        // the height comes from the width alone: a 240 px cell is tried at 400 px and must measure
        // round(400 * 0.5625) = 225.
        int width = cell.getWidth() + 160;
        cell.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(Math.round(width * 0.5625f), cell.getMeasuredHeight());
        // Asks for a fresh layout pass, so the trial measurement does not stay on the cell for the
        // taps that follow.
        cell.requestLayout();

        // G5: the second newest item, a photo, full screen; the device stays awake while it is shown.
        AppDriver.touch(thumbnails(mActivity.getWindow().getDecorView(), new ArrayList<>()).get(1));
        AppDriver.run(1000);
        assertTrue(UiSteps.shows(mActivity, "shot-2.png"));
        // While the full-screen viewer is open, the device state holds blockSleep = 1; closing it
        // at ivBack must set it back to 0.
        assertEquals(1, Device.get().state().get("blockSleep").getAsInt());
        View pager = UiSteps.view(mActivity, R.id.viewPager);
        // A leftward drag from 80 % to 10 % of the pager width moves to the next, older item.
        UiSteps.drag(pager, pager.getWidth() * 0.8f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f, 0);
        // The frames the screen draws while the page settles (Robolectric draws none).
        for (int i = 0; i < 40; i++) {
            pager.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            AppDriver.run(16);
        }
        assertTrue(UiSteps.shows(mActivity, "shot-1.png"));
        // A drag back toward shot-2 that is given up, the finger going back before it lifts,
        // leaves shot-1 as it is.
        long down = SystemClock.uptimeMillis();
        UiSteps.finger(pager, down, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.2f, pager.getHeight() / 2f);
        for (int i = 1; i <= 10; i++) {
            // For i = 1..10 the finger sits at 0.25, 0.30, … 0.45 of the width at i = 5, then
            // returns to 0.20 at i = 10, so the drag peaks halfway and ends where it began.
            UiSteps.finger(pager, down, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.2f + 0.05f * (5 - Math.abs(5 - i))), pager.getHeight() / 2f);
            AppDriver.run(16);
            // At the furthest point of the drag the page must still show shot-1 alone.
            if (i == 5) assertTrue(UiSteps.shows(mActivity, "shot-1.png") && !UiSteps.shows(mActivity, "shot-2.png"));
        }
        // The finger lifts at its starting x, so the drag ends with no net movement.
        UiSteps.finger(pager, down, MotionEvent.ACTION_UP, pager.getWidth() * 0.2f, pager.getHeight() / 2f);
        for (int i = 0; i < 40; i++) {
            pager.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            AppDriver.run(16);
        }
        assertTrue(UiSteps.shows(mActivity, "shot-1.png") && !UiSteps.shows(mActivity, "shot-2.png"));
        AppDriver.tap(mActivity, R.id.ivBack);
        AppDriver.run(500);
        assertEquals(0, Device.get().state().get("blockSleep").getAsInt());

        // G2: select mode, one item, then all.
        AppDriver.tap(mActivity, R.id.tvSelectMode);
        AppDriver.touch(thumbnails(mActivity.getWindow().getDecorView(), new ArrayList<>()).get(0));
        assertEquals("1 selected", text(R.id.tvSelectCount));
        // A second tap on tvSelectMode, while in select mode, selects every item: the album holds
        // three.
        AppDriver.tap(mActivity, R.id.tvSelectMode);
        assertEquals("3 selected", text(R.id.tvSelectCount));

        // G3: while it records, the device asks again (11) before it deletes.
        Device.get().state().getAsJsonObject("recordStatus").addProperty("recording", 1);
        AppDriver.tap(mActivity, R.id.layoutDelete);
        AppDriver.tap(mActivity, "Delete 3 item(s)");
        AppDriver.run(1000);
        // While recording is 1, the first delete request leaves all three items in place, and the
        // album_delete_1 prompt asks again.
        assertEquals(3, Device.get().state().getAsJsonArray("album").size());
        assertTrue(UiSteps.shows(mActivity, mActivity.getString(R.string.album_delete_1)));
        AppDriver.tap(mActivity, R.id.tvDelete);
        AppDriver.run(2000);
        assertEquals(0, Device.get().state().getAsJsonArray("album").size());
        assertFalse(UiSteps.shown(mActivity, R.id.tvImageCount));
        assertFalse(UiSteps.shown(mActivity, R.id.media_thumbnail));
        List<String> removes = new ArrayList<>();
        for (String line : Device.get().log()) if (line.startsWith("40001 ")) removes.add(line);
        // Exactly two 40001 requests are expected: the refused one with force 0, then the
        // confirmed one with force 1.
        assertEquals(2, removes.size());
        assertTrue(removes.get(0).contains("\"force\":0") && removes.get(1).contains("\"force\":1"));

        // G2 once more: two selected neighbours that the device drops in one change both leave the
        // selection.
        JsonArray album = Device.get().state().getAsJsonArray("album");
        for (int id = 9101; id <= 9103; id++) {
            album.add(JsonParser.parseString("{\"id\":" + id + ",\"type\":1,\"name\":\"new-" + id
                    + ".png\",\"width\":1920,\"height\":1080,\"createTime\":" + (1700000000 + id)
                    + ",\"size\":2048,\"thumbPath\":\"album/thumb/9001.png\",\"filePath\":\"album/9001.png\"}"));
        }
        // The same type-64 notice is pushed after each edit of the album state, so the gallery
        // reads the album again.
        JsonElement changed = JsonParser.parseString("{\"type\":64,\"info\":{}}");
        Device.get().notice(60001, changed);
        AppDriver.run(2000);
        AppDriver.tap(mActivity, R.id.tvSelectMode);
        AppDriver.touch(thumbnails(mActivity.getWindow().getDecorView(), new ArrayList<>()).get(0));
        AppDriver.touch(thumbnails(mActivity.getWindow().getDecorView(), new ArrayList<>()).get(1));
        assertEquals("2 selected", text(R.id.tvSelectCount));
        // Index 2 is removed before index 1 so the second removal still hits the intended item;
        // removing 1 first would shift 9103 down to index 1 and leave it. Only 9101 remains.
        album.remove(2);
        album.remove(1);
        Device.get().notice(60001, changed);
        AppDriver.run(2000);
        // Once both selected items are gone, the selection is empty and the count falls back to
        // the select_item text.
        assertEquals(mActivity.getString(R.string.select_item), text(R.id.tvSelectCount));
    }
}
