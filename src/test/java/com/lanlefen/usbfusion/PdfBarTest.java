/*
 * Checks the page and zoom bar of a PDF scene. After connecting and pressing the Slides scene, the
 * test taps next, next and previous, then zoom in and zoom out. It counts the requests the device
 * logged under each code and reads the page counter, which must go from 1/3 to 2/3.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lanlefen.usbfusion.standin.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P6: the source bar of a PDF scene pages through the PDF and zooms it in and out on the device. */
@RunWith(RobolectricTestRunner.class)
public class PdfBarTest {
    @After
    public void close() {
        AppDriver.close();
    }

    /** The requests with this code the device received, oldest first. */
    private static List<String> sent(int code) {
        List<String> out = new ArrayList<>();
        for (String line : Device.get().log()) {
            // The code must be followed by a space, so with code 1001 a line such as "10016 {...}"
            // is not counted.
            if (line.startsWith(code + " ")) out.add(line);
        }
        return out;
    }

    private static String page(Activity activity) {
        return ((TextView) UiSteps.view(activity, R.id.tvPage)).getText().toString();
    }

    @Test
    public void pagesAndZoom() throws Exception {
        Activity activity = AppDriver.connected();
        UiSteps.press(activity, "Slides");
        AppDriver.run(1000);
        assertEquals("1/3", page(activity));

        // From 1/3, next, next and previous give 2/3, 3/3 and then 2/3; each tap sends one 10016
        // request, so three are expected.
        for (int id : new int[]{R.id.btnNext, R.id.btnNext, R.id.btnPrev}) {
            AppDriver.tap(activity, id);
            AppDriver.run(500);
        }
        assertEquals(3, sent(10016).size());
        assertEquals("2/3", page(activity));

        AppDriver.tap(activity, R.id.ivPdfEnlarge);
        AppDriver.run(500);
        assertTrue(UiSteps.view(activity, R.id.ivPdfNarrow).isEnabled());
        AppDriver.tap(activity, R.id.ivPdfNarrow);
        AppDriver.run(500);
        assertEquals(sent(10018).toString(), 2, sent(10018).size());
        assertFalse(UiSteps.view(activity, R.id.ivPdfNarrow).isEnabled());
    }
}
