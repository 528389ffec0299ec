package com.lanlefen.usbfusion;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;

/** Steps the job tests share: find views in every window, press a text as a finger does. */
final class UiSteps {
    private UiSteps() {
    }

    /** A fresh device, the app connected to it and the gallery opened (E21 / H4: the album entry). */
    static Activity galleryOpened() throws Exception {
        Device.reset();
        Activity activity = AppDriver.connected();
        ((MainActivity) activity).getMainView().go2Gallery();
        AppDriver.run(2000);
        return activity;
    }

    /** Adds to the device state s a show with this id and name, holding the one scene given. */
    static void addShow(JsonObject s, int id, String name, JsonObject scene) {
        JsonArray scenes = new JsonArray();
        scenes.add(scene);
        JsonObject show = new JsonObject();
        show.addProperty("id", id);
        show.addProperty("name", name);
        show.add("sceneList", scenes);
        s.getAsJsonArray("shows").add(show);
    }

    /** A file in the phone's MediaStore collection, as a camera or a download leaves it; its content: Uri. */
    static Uri phoneFile(Uri collection, String name, String mimeType, byte[] content) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri uri = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(content);
        }
        return uri;
    }

    /** The view with this id in the topmost window that has one. */
    static <T extends View> T view(Activity activity, int id) {
        T found = null;
        for (View root : AppDriver.roots(activity)) {
            if (root.findViewById(id) != null) found = root.findViewById(id);
        }
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), found);
        return found;
    }

    static boolean shown(Activity activity, int id) {
        for (View root : AppDriver.roots(activity)) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return AppDriver.find(activity, text) != null;
    }

    /** F1 and F6 as a user: selects the scene named name in the side list and edits it from its cover menu. */
    static void editFromCover(Activity activity, String name) throws InterruptedException {
        press(activity, name);
        AppDriver.run(1000);
        RecyclerView list = view(activity, R.id.recycleThumb);
        for (int n = 0; n < list.getChildCount(); n++) {
            View more = list.getChildAt(n).findViewById(R.id.ivMore);
            if (more.isShown()) press(more);
        }
        press(MoreMenuTest.shown(activity, R.id.tvEdit));
        AppDriver.run(1500);
    }

    /** Presses the (clickable view around the) text and lets half a second pass. */
    static void press(Activity activity, String text) throws InterruptedException {
        View v = AppDriver.find(activity, text);
        if (v == null) throw new AssertionError("not on screen: " + text + " in " + AppDriver.texts(activity));
        press(v);
    }

    static void press(View v) throws InterruptedException {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        AppDriver.touch(v);
        AppDriver.run(500);
    }

    /** Two fingers on the middle of v, moved from `from` px apart to `to` px apart (spread or pinch) in 10 moves. */
    static void pinch(View v, float from, float to) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(v, down, MotionEvent.ACTION_DOWN, 1, from);
        fingers(v, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, from);
        for (int i = 1; i <= 10; i++) {
            AppDriver.run(16);
            fingers(v, down, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10);
        }
        fingers(v, down, MotionEvent.ACTION_POINTER_UP | second, 2, to);
        fingers(v, down, MotionEvent.ACTION_UP, 1, to);
        AppDriver.run(300);
    }

    private static void fingers(View v, long down, int action, int n, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = v.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = v.getHeight() / 2f;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * One finger down on v at (x0, y0), held holdMs, moved to (x1, y1) in 5 steps, lifted there;
     * the points are in v's coordinates (the end may lie outside v), the raw ones on the window.
     */
    static void drag(View v, float x0, float y0, float x1, float y1, long holdMs) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        finger(v, down, MotionEvent.ACTION_DOWN, x0, y0);
        AppDriver.run(holdMs);
        for (int i = 1; i <= 5; i++) {
            finger(v, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
            AppDriver.run(16);
        }
        finger(v, down, MotionEvent.ACTION_UP, x1, y1);
        AppDriver.run(300);
    }

    /** One finger event at (x, y) in v's coordinates, then a frame of v drawn (see drag). */
    static void finger(View v, long down, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(e);
        e.recycle();
        // A frame of v, as the screen would draw one (Robolectric draws none): what follows a
        // finger while it is drawn (a dragged list item) runs.
        v.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
