package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * E17: a music file picked on the phone is checked by the device, uploaded and imported, and shows
 * in the device's music library; a file that is no audio is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicUploadTest {
    @After
    public void close() {
        AppDriver.close();
    }

    /** Taps Upload in the music library and answers the file picker the app opens with file uri. */
    private static void pick(Activity activity, Uri uri) throws Exception {
        AppDriver.tap(activity, R.id.tvUpload);
        AppDriver.run(300);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The texts of a toast's view. */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void aPickedTrackIsUploadedIntoTheLibrary() throws Exception {
        Activity activity = AppDriver.connected();
        MoreMenuTest.press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(300);
        AppDriver.tap(activity, activity.getString(R.string.header_toolbar_bgm));
        AppDriver.run(1000);
        AppDriver.tap(activity, R.id.tvAddBGM);
        AppDriver.run(1000);

        byte[] song = new byte[4096];
        for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 31);
        pick(activity, UiSteps.phoneFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Evening.mp3", "audio/mpeg", song));
        AppDriver.waitFor(() -> AppDriver.find(activity, "Evening.mp3") != null, 10000);
        String log = Device.get().log().toString();
        assertTrue(log, log.contains("20001 ") && log.contains("20000 "));
        JsonObject upload = Device.get().state().getAsJsonObject("uploads").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("Evening.mp3", upload.get("fileName").getAsString());
        assertEquals(song.length, upload.get("size").getAsInt());
        assertTrue(Device.get().state().getAsJsonArray("musicSources").toString().contains("Evening.mp3"));
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Evening.mp3"));
        assertFalse(UiSteps.shows(activity, activity.getString(R.string.upload_music)));

        // a file that is no audio is refused, and nothing more goes to the device
        ShadowToast.reset();
        pick(activity, UiSteps.phoneFile(MediaStore.Files.getContentUri("external"), "notes.txt", "text/plain",
                "a note".getBytes(StandardCharsets.UTF_8)));
        AppDriver.run(2000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.unsupport_media_type), text(ShadowToast.getLatestToast().getView()));
        assertEquals(1, Device.get().state().getAsJsonObject("uploads").size());
    }
}
