package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** G6, G7: the viewer plays the album's 5 s video from the device, then saves it to the phone. */
@RunWith(RobolectricTestRunner.class)
public class AlbumVideoTest {
    private Activity mActivity;

    @Before
    public void openVideo() throws Exception {
        mActivity = UiSteps.galleryOpened();
        // G5: the newest item, the video, opens in the viewer.
        AppDriver.touch(UiSteps.view(mActivity, R.id.media_thumbnail));
        AppDriver.run(1000);
    }

    @After
    public void close() {
        AppDriver.close();
    }

    private String time() {
        return ((TextView) UiSteps.view(mActivity, R.id.tvPlayTime)).getText().toString();
    }

    @Test
    public void playPauseToTheEndThenDownload() throws Exception {
        // G6: the viewer prepares the stream (its duration shown) and plays it.
        assertEquals("00:01 | 00:05", time());
        // Playing hides the controls; a tap on the picture hides, a second one shows them.
        AppDriver.tap(mActivity, R.id.videoview);
        AppDriver.tap(mActivity, R.id.videoview);
        AppDriver.tap(mActivity, R.id.ivPlayControl);
        String paused = time();
        AppDriver.run(2000);
        assertEquals(paused, time());
        AppDriver.tap(mActivity, R.id.ivPlayControl);
        // Playing again hides them, and then one tap on the picture shows them.
        AppDriver.run(500);
        assertFalse(UiSteps.shown(mActivity, R.id.ivPlayControl));
        AppDriver.tap(mActivity, R.id.videoview);
        assertTrue(UiSteps.shown(mActivity, R.id.ivPlayControl));
        AppDriver.run(5000);
        assertEquals("00:05 | 00:05", time());

        // G7: the viewed item is saved.
        AppDriver.tap(mActivity, "Save");
        AppDriver.run(3000);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        // The system saves the app with the viewer open, ends it and starts it again from that
        // state: the viewer's pages come back without their items, and the app runs and stops.
        ActivityController<? extends Activity> ended = ReflectionHelpers.getStaticField(AppDriver.class, "sController");
        Bundle state = new Bundle();
        ended.pause().saveInstanceState(state).stop().destroy();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        ReflectionHelpers.setStaticField(AppDriver.class, "sController", again);
        AppDriver.run(1000);
        again.pause().stop().start().resume();
    }
}
