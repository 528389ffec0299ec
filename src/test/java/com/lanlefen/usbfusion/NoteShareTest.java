package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanlefen.usbfusion.standin.Device;

import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** N6, N7: the note manager shares the selected notes as pictures, and as a PDF. */
@RunWith(RobolectricTestRunner.class)
public class NoteShareTest {
    private Activity mActivity;

    @Before
    public void openManager() throws Exception {
        Device.reset();
        mActivity = AppDriver.connected();
        // N1: the note shortcut's "manager" entry.
        ((MainActivity) mActivity).getMainView().handleNoteSceneShortcut(1, 0);
        AppDriver.run(500);
    }

    @After
    public void close() {
        AppDriver.close();
    }

    /** The intent the chooser started for result offers. */
    private Intent shared() throws InterruptedException {
        ShadowActivity activity = shadowOf(mActivity);
        // getNextStartedActivityForResult consumes the entry, so a second call waits for the next
        // chooser rather than returning this one.
        AppDriver.waitFor(() -> activity.peekNextStartedActivityForResult() != null, 5000);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static byte[] read(Uri uri) throws Exception {
        // try-with-resources closes the stream after the whole content is read through the app's
        // content resolver.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private void selectFirstNote() throws InterruptedException {
        // The first tap switches the manager into selection without selecting anything; the next
        // touch selects the first note.
        AppDriver.tap(mActivity, R.id.tvSelectAll);
        // The first note of the manager's grid (the main view has a layoutContent of its own).
        AppDriver.touch(((MainActivity) mActivity).getMainView().getNotePreviewView().getViewGroup().findViewById(R.id.layoutContent));
        AppDriver.run(600);
    }

    @Test
    public void shareNotesAsPicturesThenAsPdf() throws Exception {
        // N6: one PNG stream per selected note.
        selectFirstNote();
        AppDriver.tap(mActivity, R.id.layoutShare);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(1, streams.size());
        byte[] png = read(streams.get(0));
        // A PNG file starts with an 8-byte signature whose bytes 1 to 3 are "PNG".
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');

        // N7: the exported PDF, shared from its preview.
        ((MainActivity) mActivity).getMainView().handleNoteSceneShortcut(1, 0);
        AppDriver.run(500);
        selectFirstNote();
        AppDriver.tap(mActivity, "PDF");
        AppDriver.run(1000);
        AppDriver.tap(mActivity, R.id.tvExport);
        send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        byte[] pdf = read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Every PDF file begins with the ASCII header "%PDF", so the first 4 bytes are decoded and
        // compared.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
    }
}
