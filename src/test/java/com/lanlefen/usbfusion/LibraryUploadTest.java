package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.lanlefen.usbfusion.standin.Device;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * AS4, AS3, K16: a picture from the phone's gallery is uploaded into the device's library, from the
 * add menu and from the editor; a file of the library is deleted in its delete mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUploadTest {
    private Activity mActivity;

    @After
    public void close() {
        AppDriver.close();
    }

    /** A picture in the phone's MediaStore, as the camera leaves it. */
    static Uri phonePicture(String name, int rgb) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return UiSteps.phoneFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/png", png.toByteArray());
    }

    /** The system picker answers the app's pick request with uri. */
    private void pick(Uri uri, String type) throws InterruptedException {
        ShadowActivity activity = shadowOf(mActivity);
        Intent request = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals(type, request.getType());
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static boolean inLibrary(String name) {
        for (JsonElement e : Device.get().state().getAsJsonArray("resources")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return true;
        }
        return false;
    }

    private static int resourceId(String name) {
        for (JsonElement e : Device.get().state().getAsJsonArray("resources")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject().get("id").getAsInt();
        }
        return -1;
    }

    /** A finger held on the middle of v for 800 ms, given to its window. */
    static void longPress(View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        UiSteps.drag(v.getRootView(), x, y, x, y, 800);
        AppDriver.run(500);
    }

    @Test
    public void uploadPicturesIntoTheLibrary() throws Exception {
        mActivity = AppDriver.connected();
        Uri picture = phonePicture("holiday.png", 0x336699);

        // AS4: + Picture opens the library; its add button picks a picture from the phone.
        MoreMenuTest.press(MoreMenuTest.shown(mActivity, R.id.ivAdd));
        AppDriver.run(300);
        MoreMenuTest.press(AppDriver.find(mActivity, mActivity.getString(R.string.add_source_pic)));
        AppDriver.run(1500);
        AppDriver.tap(mActivity, R.id.layoutAdd);
        pick(picture, "image/*");
        AppDriver.waitFor(() -> AppDriver.find(mActivity, "holiday.png") != null, 8000);
        assertTrue(inLibrary("holiday.png"));
        assertNotNull(AppDriver.texts(mActivity).toString(), AppDriver.find(mActivity, "holiday.png"));

        // AS3: a long press puts the library in delete mode; a tap on holiday.png then has the device
        // check it (20012), and Delete in the confirmation removes it (20011) from the device and the list.
        int id = resourceId("holiday.png");
        int sent = Device.get().log().size();
        longPress(AppDriver.find(mActivity, "holiday.png"));
        AppDriver.touch(AppDriver.find(mActivity, "holiday.png"));
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.tvDelete), 3000);
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).toString(), Device.get().log()
                .subList(sent, Device.get().log().size()).contains("20012 {\"sourceId\":" + id + ",\"sourceType\":1}"));
        AppDriver.tap(mActivity, R.id.tvDelete);
        AppDriver.waitFor(() -> AppDriver.find(mActivity, "holiday.png") == null, 3000);
        assertTrue(Device.get().log().subList(sent, Device.get().log().size()).contains("20011 {\"sourceId\":" + id + ",\"sourceType\":1}"));
        assertFalse(inLibrary("holiday.png"));
        assertNull(AppDriver.texts(mActivity).toString(), AppDriver.find(mActivity, "holiday.png"));

        // K16: the editor's strip adds a picture from the phone ("add from local", row 0).
        ((MainActivity) mActivity).getMainController().startEditMode(false);
        AppDriver.run(1500);
        RecyclerView strip = UiSteps.view(mActivity, R.id.hlPopupView);
        int before = strip.getAdapter().getItemCount();
        AppDriver.tap(mActivity, R.id.layoutAddFromLocal);
        AppDriver.run(300);
        ViewGroup rows = UiSteps.view(mActivity, R.id.layoutContainer);
        AppDriver.touch(rows.getChildAt(0));
        pick(phonePicture("beach.png", 0x996633), "image/*");
        AppDriver.waitFor(() -> strip.getAdapter().getItemCount() > before, 8000);
        assertTrue(inLibrary("beach.png"));
        assertEquals(before + 1, strip.getAdapter().getItemCount());
    }
}
