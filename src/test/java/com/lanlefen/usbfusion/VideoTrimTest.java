package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.VideoStateManager;
import com.lanlefen.usbfusion.standin.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** K13: in the editor's trim view of a video layer, play and pause each bring one video status. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimTest {
    private int mStatuses;

    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void playAndPauseInTheTrimView() throws Exception {
        Activity activity = AppDriver.connected();
        // F1 and F6: select the video scene and open it in the editor from its cover menu.
        UiSteps.editFromCover(activity, "Clip");
        UiSteps.press(activity, activity.getString(R.string.edit_video_property));
        AppDriver.run(1000);
        assertEquals(1, Device.get().state().getAsJsonObject("status").get("videoRangeSetting").getAsInt());

        // The video statuses (1012) the app takes in; when they keep coming the device drops the
        // session, which ends them (the app's event bus catches what a listener throws).
        MainManager.getInstance().getVideoStateManager().addVideoProgressChangeListener(() -> {
            if (++mStatuses > 5) Device.get().disconnect();
        });
        UiSteps.press(UiSteps.view(activity, R.id.play_state));
        AppDriver.run(1000);
        assertEquals(1, mStatuses);
        JsonObject video = Device.get().state().getAsJsonObject("videos").getAsJsonObject("0");
        assertEquals(1, video.get("playStatus").getAsInt());
        // the trimmed range of the clip's layer is 10 s to 40 s of 60 s
        long progress = video.get("progress").getAsLong();
        assertTrue(String.valueOf(progress), progress >= 166666 && progress <= 666667);

        UiSteps.press(UiSteps.view(activity, R.id.play_state));
        AppDriver.run(1000);
        assertEquals(2, mStatuses);
        assertEquals(0, video.get("playStatus").getAsInt());
    }
}
