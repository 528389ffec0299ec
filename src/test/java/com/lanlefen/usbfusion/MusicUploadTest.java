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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.standin.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The music player (More menu, Music) and the device's music library, in one launch:
 * E10: play/pause (1016), previous (1021), next (1020), seek (1017) and the play mode (1018) with
 * its toast; play is disabled with no current track.
 * E11: a tap on a playlist track switches to it (1015); a tap on the current one sends nothing.
 * E12: a track dragged below another moves there (1024 with its new position).
 * E13: a track swiped open and deleted leaves the playlist (1023).
 * E15: "+ Add music" lists the library (20003); a picked track joins the playlist (1022).
 * E16: a library track swiped open and deleted is checked (20012), the dialog tells that a scene
 * uses it, and the confirm deletes it (20011).
 * E17: a music file picked on the phone is checked by the device, uploaded and imported, and shows
 * in the device's music library; a file that is no audio is refused.
 * E14: the music icon in the More menu pauses (1016 0) and plays (1016 1) the current track.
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

    /** The view with id in the nearest group around the view anchor that holds one. */
    private static <T extends View> T near(Activity activity, int anchor, int id) {
        View v = UiSteps.view(activity, anchor);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** The music player's own view id (not one of its playlist rows'). */
    private static <T extends View> T player(Activity activity, int id) {
        View root = UiSteps.view(activity, R.id.tvAddBGM);
        while (root.findViewById(R.id.progressBar) == null) root = (View) root.getParent();
        return root.findViewById(id);
    }

    /** The rows of a list, top down. */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    /** The texts of text view id in the rows of a list, top down. */
    private static List<String> titles(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.add(((TextView) row.findViewById(id)).getText().toString());
        return out;
    }

    /** The row of a list whose text view id shows title. */
    private static View row(RecyclerView list, int id, String title) {
        for (View row : rows(list)) {
            if (title.contentEquals(((TextView) row.findViewById(id)).getText())) return row;
        }
        throw new AssertionError("no row " + title + " in " + titles(list, id));
    }

    /** Swipes row (of list) to the left, which opens its menu, and taps its Delete. */
    private static void swipeDelete(RecyclerView list, View row) throws InterruptedException {
        float y = row.getTop() + row.getHeight() / 2f;
        UiSteps.drag(list, row.getWidth() * 0.9f, y, row.getWidth() * 0.3f, y, 0);
        AppDriver.run(300);
        AppDriver.touch(row.findViewById(R.id.swipeDelete));
        AppDriver.run(1000);
    }

    /** The requests code sent since log line from, as JSON. */
    private static List<JsonElement> sent(int from, int code) {
        List<String> log = Device.get().log();
        List<JsonElement> out = new ArrayList<>();
        for (String line : log.subList(from, log.size())) {
            if (line.startsWith(code + " ")) out.add(JsonParser.parseString(line.substring(line.indexOf(' ') + 1)));
        }
        return out;
    }

    /** Field key of the only request code sent since log line from. */
    private static int sentOnce(int from, int code, String key) {
        List<JsonElement> sent = sent(from, code);
        assertEquals(Device.get().log().subList(from, Device.get().log().size()).toString(), 1, sent.size());
        return sent.get(0).getAsJsonObject().get(key).getAsInt();
    }

    /** The next line of the device's request log. */
    private static int mark() {
        return Device.get().log().size();
    }

    /** The device's playback state. */
    private static JsonObject music() {
        return Device.get().state().getAsJsonObject("musicStatus");
    }

    /** A music file of the device's library, titled name. */
    private static JsonObject track(int id, String name) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("title", name);
        t.addProperty("name", name + ".mp3");
        t.addProperty("artist", "B");
        t.addProperty("duration", 200000);
        t.addProperty("type", 6);
        t.addProperty("filePath", "file/" + name + ".mp3");
        return t;
    }

    /** Taps the play mode button; the toast it shows. */
    private static String mode(Activity activity) throws InterruptedException {
        ShadowToast.reset();
        AppDriver.touch(player(activity, R.id.ivPlayMode));
        AppDriver.run(500);
        assertEquals(1, ShadowToast.shownToastCount());
        return text(ShadowToast.getLatestToast().getView());
    }

    @Test
    public void aPickedTrackIsUploadedIntoTheLibrary() throws Exception {
        // The device's library: Song and Rain in the playlist, Wind used by a scene of a second
        // show, Dawn in the library only.
        JsonObject s = Device.get().state();
        s.getAsJsonArray("musicSources").add(track(5002, "Rain"));
        s.getAsJsonArray("musicSources").add(track(5003, "Wind"));
        s.getAsJsonArray("musicSources").add(track(5004, "Dawn"));
        s.getAsJsonArray("musicPlaylist").add(5002);
        JsonObject scene = s.getAsJsonArray("shows").get(0).getAsJsonObject().getAsJsonArray("sceneList").get(0).getAsJsonObject().deepCopy();
        scene.addProperty("id", 120);
        scene.addProperty("name", "Concert");
        JsonObject layer = scene.getAsJsonArray("layerList").get(0).getAsJsonObject();
        layer.addProperty("sourceId", 5003);
        layer.addProperty("sourceType", 6);
        JsonArray layers = new JsonArray();
        layers.add(layer);
        scene.add("layerList", layers);
        UiSteps.addShow(s, 2, "Show 2", scene);

        Activity activity = AppDriver.connected();
        MoreMenuTest.press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(300);
        AppDriver.tap(activity, activity.getString(R.string.header_toolbar_bgm));
        AppDriver.run(1000);
        RecyclerView playlist = UiSteps.view(activity, R.id.bgmRecyclerView);
        AppDriver.waitFor(() -> playlist.getChildCount() == 2, 5000);
        assertEquals(List.of("Song", "Rain"), titles(playlist, R.id.tvTitle));

        // E10: with no current track, play is disabled and a tap on it sends nothing
        ImageView play = player(activity, R.id.ivPlay);
        assertFalse(play.isEnabled());
        int from = mark();
        AppDriver.touch(play);
        AppDriver.run(500);
        assertTrue(sent(from, 1016).isEmpty());

        // E11: a tap on Rain switches the device to it; a second tap on it (now current) sends nothing
        from = mark();
        UiSteps.press(row(playlist, R.id.tvTitle, "Rain").findViewById(R.id.layoutContent));
        AppDriver.waitFor(() -> music().get("currentMusicId").getAsInt() == 5002, 3000);
        assertEquals(5002, sentOnce(from, 1015, "musicId"));
        assertEquals("Rain", ((TextView) player(activity, R.id.tvTitle)).getText().toString());
        assertTrue(play.isEnabled());
        UiSteps.press(row(playlist, R.id.tvTitle, "Rain").findViewById(R.id.layoutContent));
        AppDriver.run(500);
        assertEquals(1, sent(from, 1015).size());

        // E10: pause and play again
        from = mark();
        AppDriver.touch(play);
        AppDriver.waitFor(() -> music().get("status").getAsInt() == 0, 3000);
        assertEquals(0, sentOnce(from, 1016, "status"));
        from = mark();
        AppDriver.touch(play);
        AppDriver.waitFor(() -> music().get("status").getAsInt() == 1, 3000);
        assertEquals(1, sentOnce(from, 1016, "status"));

        // E10: previous goes back to Song, next on to Rain
        TextView title = player(activity, R.id.tvTitle);
        from = mark();
        AppDriver.touch(player(activity, R.id.ivPrev));
        AppDriver.waitFor(() -> "Song".contentEquals(title.getText()), 3000);
        assertEquals(1, sent(from, 1021).size());
        assertEquals(5001, music().get("currentMusicId").getAsInt());
        assertEquals("Song", title.getText().toString());
        from = mark();
        AppDriver.touch(player(activity, R.id.ivNext));
        AppDriver.waitFor(() -> "Rain".contentEquals(title.getText()), 3000);
        assertEquals(1, sent(from, 1020).size());
        assertEquals(5002, music().get("currentMusicId").getAsInt());
        assertEquals("Rain", title.getText().toString());

        // E10: the seek bar dragged to its middle seeks the device there
        SeekBar bar = player(activity, R.id.progressBar);
        from = mark();
        UiSteps.drag(bar, bar.getWidth() * 0.1f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f, 0);
        AppDriver.run(500);
        List<JsonElement> seeks = sent(from, 1017);
        assertFalse(seeks.isEmpty());
        int progress = seeks.get(seeks.size() - 1).getAsJsonObject().get("progress").getAsInt();
        assertTrue(String.valueOf(progress), progress > 400000 && progress < 600000);
        assertEquals(progress, music().get("progress").getAsInt());
        assertEquals(1, music().get("status").getAsInt());

        // E10: the play mode cycles shuffle, repeat one, loop list, in order, each with its toast
        from = mark();
        assertEquals(activity.getString(R.string.bgm_policy_random), mode(activity));
        assertEquals(activity.getString(R.string.bgm_policy_single), mode(activity));
        assertEquals(activity.getString(R.string.bgm_policy_loop), mode(activity));
        assertEquals(activity.getString(R.string.bgm_policy_order), mode(activity));
        List<Integer> policies = new ArrayList<>();
        for (JsonElement e : sent(from, 1018)) policies.add(e.getAsJsonObject().get("musicPolicy").getAsInt());
        assertEquals(List.of(2, 3, 4, 1), policies);
        assertEquals(1, music().get("policy").getAsInt());

        // E12: Song held and dragged below Rain moves to position 1
        View song = row(playlist, R.id.tvTitle, "Song");
        from = mark();
        float x = song.getWidth() / 3f, y = song.getTop() + song.getHeight() / 2f;
        UiSteps.drag(playlist, x, y, x, y + song.getHeight() * 1.6f, 800);
        AppDriver.run(1000);
        List<JsonElement> moves = sent(from, 1024);
        assertEquals(1, moves.size());
        assertEquals(5001, moves.get(0).getAsJsonObject().get("musicId").getAsInt());
        assertEquals(1, moves.get(0).getAsJsonObject().get("position").getAsInt());
        assertEquals("[5002,5001]", s.getAsJsonArray("musicPlaylist").toString());
        assertEquals(List.of("Rain", "Song"), titles(playlist, R.id.tvTitle));

        // E13: Song swiped open and deleted leaves the playlist
        from = mark();
        swipeDelete(playlist, row(playlist, R.id.tvTitle, "Song"));
        assertEquals(5001, sentOnce(from, 1023, "musicId"));
        assertEquals("[5002]", s.getAsJsonArray("musicPlaylist").toString());
        assertEquals(List.of("Rain"), titles(playlist, R.id.tvTitle));

        // E15: "+ Add music" lists the library; Dawn picked there joins the playlist
        from = mark();
        AppDriver.tap(activity, R.id.tvAddBGM);
        AppDriver.run(1000);
        assertEquals(1, sent(from, 20003).size());
        RecyclerView library = near(activity, R.id.tvUpload, R.id.recyclerView);
        assertEquals(List.of("song.mp3", "Rain.mp3", "Wind.mp3", "Dawn.mp3"), titles(library, R.id.tvName));
        UiSteps.press(row(library, R.id.tvName, "Dawn.mp3").findViewById(R.id.layoutRoot));
        AppDriver.run(500);
        assertEquals(5004, sentOnce(from, 1022, "musicId"));
        assertEquals("[5002,5004]", s.getAsJsonArray("musicPlaylist").toString());
        assertFalse(UiSteps.shown(activity, R.id.tvUpload));
        AppDriver.waitFor(() -> titles(playlist, R.id.tvTitle).equals(List.of("Rain", "Dawn")), 3000);
        assertEquals(List.of("Rain", "Dawn"), titles(playlist, R.id.tvTitle));

        // E16: Wind (in a scene) swiped open and deleted in the library: checked, the dialog says a
        // scene uses it, the confirm deletes it
        AppDriver.tap(activity, R.id.tvAddBGM);
        AppDriver.run(1000);
        RecyclerView lib = near(activity, R.id.tvUpload, R.id.recyclerView);
        from = mark();
        swipeDelete(lib, row(lib, R.id.tvName, "Wind.mp3"));
        assertEquals(5003, sentOnce(from, 20012, "sourceId"));
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, activity.getString(R.string.resource_delete_confirm_2)));
        assertTrue(sent(from, 20011).isEmpty());
        AppDriver.tap(activity, R.id.tvDelete);
        AppDriver.run(1000);
        assertEquals(5003, sentOnce(from, 20011, "sourceId"));
        assertFalse(s.getAsJsonArray("musicSources").toString().contains("Wind"));
        AppDriver.waitFor(() -> lib.getChildCount() == 3, 3000);
        assertEquals(List.of("song.mp3", "Rain.mp3", "Dawn.mp3"), titles(lib, R.id.tvName));

        // E17: a track picked on the phone is uploaded into the library
        byte[] songFile = new byte[4096];
        for (int i = 0; i < songFile.length; i++) songFile[i] = (byte) (i * 31);
        pick(activity, UiSteps.phoneFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Evening.mp3", "audio/mpeg", songFile));
        AppDriver.waitFor(() -> AppDriver.find(activity, "Evening.mp3") != null, 10000);
        String log = Device.get().log().toString();
        assertTrue(log, log.contains("20001 ") && log.contains("20000 "));
        JsonObject upload = Device.get().state().getAsJsonObject("uploads").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("Evening.mp3", upload.get("fileName").getAsString());
        assertEquals(songFile.length, upload.get("size").getAsInt());
        assertTrue(Device.get().state().getAsJsonArray("musicSources").toString().contains("Evening.mp3"));
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Evening.mp3"));
        assertFalse(UiSteps.shows(activity, activity.getString(R.string.upload_music)));

        // E17: a file that is no audio is refused, and nothing more goes to the device
        ShadowToast.reset();
        pick(activity, UiSteps.phoneFile(MediaStore.Files.getContentUri("external"), "notes.txt", "text/plain",
                "a note".getBytes(StandardCharsets.UTF_8)));
        AppDriver.run(2000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.unsupport_media_type), text(ShadowToast.getLatestToast().getView()));
        assertEquals(1, Device.get().state().getAsJsonObject("uploads").size());

        // E14: the music icon in the More menu pauses the current track (Rain), and plays it again;
        // the library is closed first, and a tap outside the player (on More) closes it
        AppDriver.touch(near(activity, R.id.tvUpload, R.id.ivClose));
        AppDriver.run(500);
        MoreMenuTest.press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(1000);
        assertFalse(UiSteps.shown(activity, R.id.tvAddBGM));
        MoreMenuTest.press(AppDriver.find(activity, activity.getString(R.string.header_toolbar_more)));
        AppDriver.run(500);
        from = mark();
        AppDriver.touch(UiSteps.view(activity, R.id.layoutMusic));
        AppDriver.waitFor(() -> music().get("status").getAsInt() == 0, 3000);
        assertEquals(0, sentOnce(from, 1016, "status"));
        assertEquals(R.drawable.music_status_play, shadowOf(((ImageView) near(activity, R.id.layoutMusic, R.id.ivItem)).getDrawable()).getCreatedFromResId());
        from = mark();
        AppDriver.touch(UiSteps.view(activity, R.id.layoutMusic));
        AppDriver.waitFor(() -> music().get("status").getAsInt() == 1, 3000);
        assertEquals(1, sentOnce(from, 1016, "status"));
        assertEquals(5002, music().get("currentMusicId").getAsInt());
        assertEquals(R.drawable.music_status_suspended, shadowOf(((ImageView) near(activity, R.id.layoutMusic, R.id.ivItem)).getDrawable()).getCreatedFromResId());
    }
}
