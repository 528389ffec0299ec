package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1: the gallery lists the device's album with its counts. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Activity mActivity;

    @Before
    public void openGallery() throws Exception {
        Device.reset();
        mActivity = AppDriver.connected();
        // E21 / H4: the album entry.
        ((MainActivity) mActivity).getMainView().go2Gallery();
        AppDriver.run(2000);
    }

    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void theAlbumShowsTheDevicesItemsWithCounts() throws Exception {
        int photos = 0;
        for (JsonElement item : Device.get().state().getAsJsonArray("album")) {
            if (item.getAsJsonObject().get("type").getAsInt() == 1) photos++;
        }
        TextView count = mActivity.findViewById(R.id.tvImageCount);
        assertEquals(String.valueOf(photos), count.getText().toString());
    }
}
