/*
 * Checks that saving selected gallery items writes them into the phone's MediaStore. Each test
 * starts from an opened gallery and closes the activity afterwards. The test taps the select
 * control twice and then the share control, and waits for a toast. It then reads back the image
 * and video collections and compares the video's bytes with the device's own file. It also checks
 * that the progress view is hidden and that the toast shows the save-done text.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.lanlefen.usbfusion.standin.Device;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** G4: the gallery saves the selected album items into the phone's MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadTest {
    private Activity mActivity;

    @Before
    public void openGallery() throws Exception {
        mActivity = UiSteps.galleryOpened();
    }

    @After
    public void close() {
        AppDriver.close();
    }

    /** The display names of a MediaStore collection and the bytes behind each row. */
    private static List<String> saved(Uri collection, List<byte[]> bytes) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
                assertEquals(0, c.getInt(2));
                try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(collection, c.getString(0)))) {
                    bytes.add(in.readAllBytes());
                }
            }
        }
        return names;
    }

    private static byte[] deviceFile(String path) throws Exception {
        try (InputStream in = new URL("http://" + Device.address() + "/" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void selectAllAndDownloadSavesPhotosAndVideo() throws Exception {
        AppDriver.tap(mActivity, R.id.tvSelectMode);
        AppDriver.tap(mActivity, R.id.tvSelectMode);
        AppDriver.tap(mActivity, R.id.layoutShare);
        // waitFor does not fail on timeout, so a toast that never appears surfaces only at the
        // checks below.
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);

        List<byte[]> photos = new ArrayList<>();
        List<byte[]> videos = new ArrayList<>();
        // No sort order is passed to the query, so the two image names are sorted before
        // comparing. The single video needs no sort.
        assertEquals(List.of("shot-1.png_9001.jpeg", "shot-2.png_9002.jpeg"),
                saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos).stream().sorted().toList());
        assertEquals(List.of("record-3.mp4_9003.mp4"), saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos));
        // Only the video bytes are compared; the photo bytes are collected but not checked.
        assertArrayEquals(deviceFile("album/9003.mp4"), videos.get(0));
        assertFalse(UiSteps.shown(mActivity, R.id.tvPercent));
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.tvTip);
        assertEquals(mActivity.getString(R.string.album_save_done), tip.getText().toString());
    }
}
