package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * What the device tells the app on its own, in one session. M6: with other clients allowed, the
 * app asks for a role; choosing Operator while another client got there first (62000 answered 5)
 * makes it a viewer with a toast and no annotation bar, after the next login the same choice
 * (answered 0) gives the operator's UI. M8: device-side changes of the scene list, the show list,
 * the status, fade to black and the volume are followed (requests sent again, UI changed); a
 * sleeping device ends the session with a toast. M10: a firmware of another major.minor version
 * shows a warning once. M11: a busy device refuses an upload with a toast. M14: the PTZ preset and
 * auto-focus notices show toasts. M15: a tap outside the remote text input bar hides the keyboard.
 * M9: a password change on the device logs the app out with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceNoticeTest {
    private Activity mActivity;

    @After
    public void close() {
        AppDriver.close();
    }

    /** A device status change (60001) pushed by the device. */
    private static void status(long type, JsonElement info) throws InterruptedException {
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.add("info", info);
        Device.get().notice(60001, n);
        AppDriver.run(800);
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    /** The requests the device received from index from on, by code. */
    private static int sent(List<String> log, int from, int code) {
        int n = 0;
        for (String line : log.subList(from, log.size())) {
            if (line.startsWith(code + " ")) n++;
        }
        return n;
    }

    /** The texts of the latest toast. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        StringBuilder s = new StringBuilder();
        collect(toast.getView(), s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
    }

    private boolean annotationBar() {
        return UiSteps.shown(mActivity, R.id.ivAnnotation);
    }

    private JsonObject observers() {
        return Device.get().state().getAsJsonObject("observerStatus");
    }

    /** Connect in the discovery list, then wait for the main view and its picture. */
    private void connect() throws InterruptedException {
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.tvConnect), 12000);
        AppDriver.tap(mActivity, R.id.tvConnect);
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.tvSceneName), 12000);
        AppDriver.waitFor(() -> !UiSteps.shown(mActivity, R.id.tvConnecting), 5000);
        AppDriver.run(1500);
    }

    /** In the role dialog: the Operator row, then Confirm. */
    private void chooseOperator() throws InterruptedException {
        UiSteps.press(mActivity, mActivity.getString(R.string.observer_role_operator));
        AppDriver.tap(mActivity, R.id.confirmButton);
        AppDriver.run(1000);
    }

    @Test
    public void followsWhatTheDeviceTells() throws Exception {
        // Two viewers allowed, nobody is the operator yet: the app asks for a role.
        observers().addProperty("observerCount", 2);
        observers().addProperty("onlineClientCount", 2);
        mActivity = AppDriver.connected();
        assertTrue(AppDriver.texts(mActivity).toString(), UiSteps.shown(mActivity, R.id.confirmButton));

        // M6: another client becomes the operator first: 62000 is answered 5, the app is a viewer
        observers().addProperty("operatorClientId", "other-client");
        ShadowToast.reset();
        int from = Device.get().log().size();
        chooseOperator();
        assertEquals(1, sent(Device.get().log(), from, 62000));
        assertEquals(mActivity.getString(R.string.observer_operational_imits), toast());
        assertFalse(UiSteps.shown(mActivity, R.id.confirmButton));
        assertFalse(annotationBar());

        // M8: the device goes to sleep: a toast, and the session ends
        status(1048578, new JsonObject());
        assertEquals(mActivity.getString(R.string.device_is_sleeping), toast());
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.tvConnect), 5000);
        assertFalse(Device.get().isLoggedIn());

        // M6: the other client has gone; choosing Operator at the next login (answered 0) gives the operator's UI
        observers().addProperty("operatorClientId", "");
        connect();
        assertTrue(AppDriver.texts(mActivity).toString(), UiSteps.shown(mActivity, R.id.confirmButton));
        assertFalse(annotationBar());
        from = Device.get().log().size();
        chooseOperator();
        assertEquals(1, sent(Device.get().log(), from, 62000));
        assertTrue(annotationBar());

        // M8: the scene list changed on the device (1003 again), the show list (50000) and the show (1003, 1007, 1014)
        JsonObject scene = Device.get().state().getAsJsonArray("shows").get(0).getAsJsonObject()
                .getAsJsonArray("sceneList").get(0).getAsJsonObject();
        scene.addProperty("name", "Renamed on device");
        from = Device.get().log().size();
        status(536870912, new JsonObject());
        assertEquals(1, sent(Device.get().log(), from, 1003));
        assertTrue(AppDriver.texts(mActivity).toString(), UiSteps.shows(mActivity, "Renamed on device"));
        from = Device.get().log().size();
        status(2, json("[{\"currentShowId\":1}]"));
        assertEquals(1, sent(Device.get().log(), from, 50000));
        from = Device.get().log().size();
        status(4, json("{\"currentShowId\":1}"));
        List<String> log = Device.get().log();
        assertTrue(log.subList(from, log.size()).toString(),
                sent(log, from, 1003) >= 1 && sent(log, from, 1007) == 1 && sent(log, from, 1014) == 1);

        // M10: the device's firmware is now 2.7: at its next status (streams changed, 2048) a warning, once
        Device.get().state().getAsJsonObject("device").addProperty("firmwareVersion", "2.7.0");
        from = Device.get().log().size();
        status(2048, new JsonObject());
        assertEquals(1, sent(Device.get().log(), from, 1007));
        assertTrue(AppDriver.texts(mActivity).toString(), UiSteps.shows(mActivity, mActivity.getString(R.string.warning_app_low_version)));
        AppDriver.tap(mActivity, R.id.tvCancel);
        AppDriver.run(300);
        assertFalse(UiSteps.shows(mActivity, mActivity.getString(R.string.warning_app_low_version)));
        status(2048, new JsonObject());
        assertFalse(UiSteps.shows(mActivity, mActivity.getString(R.string.warning_app_low_version)));

        // M8: fade to black on the device hides the annotation bar, off shows it again
        status(512, json("{\"ftbEnable\":1}"));
        assertFalse(annotationBar());
        status(512, json("{\"ftbEnable\":0}"));
        assertTrue(annotationBar());

        // M8: the output volume set on the device (16384) shows in the open volume panel
        UiSteps.press(mActivity, mActivity.getString(R.string.header_toolbar_more));
        UiSteps.press(mActivity, mActivity.getString(R.string.header_toolbar_volume));
        View row = AppDriver.find(mActivity, mActivity.getString(R.string.volume_type_out));
        while (row.findViewById(R.id.volumeValue) == null) row = (View) row.getParent();
        TextView value = row.findViewById(R.id.volumeValue);
        assertFalse(value.getText().toString(), "0".contentEquals(value.getText()));
        // 1000000: 0 dB as the app's slider scales the device's volume (10000 * 100 %)
        status(16384, json("[{\"type\":1,\"volume\":1000000,\"muted\":0}]"));
        assertEquals("0", value.getText().toString());
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.run(500);

        // M14: the PTZ camera recalled a preset, auto focus switched on
        status(1048582, json("{\"presetIndex\":3}"));
        assertEquals(String.format(mActivity.getString(R.string.ptz_recall_preset), 3), toast());
        status(1048583, json("{\"focusState\":1}"));
        assertEquals(mActivity.getString(R.string.ptz_auto_focus_on), toast());

        // M11: the device is recording (busy): a picture picked for the library is not uploaded
        status(1073741824, json("{\"deviceWorkingStatus\":1}"));
        ShadowToast.reset();
        MoreMenuTest.press(MoreMenuTest.shown(mActivity, R.id.ivAdd));
        AppDriver.run(300);
        MoreMenuTest.press(AppDriver.find(mActivity, mActivity.getString(R.string.add_source_pic)));
        AppDriver.run(1500);
        AppDriver.tap(mActivity, R.id.layoutAdd);
        pick(phonePicture("busy.png"));
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(mActivity.getString(R.string.disk_busy), toast());
        assertEquals(0, Device.get().state().getAsJsonObject("uploads").size());
        status(1073741824, json("{\"deviceWorkingStatus\":0}"));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.run(500);

        // M15: the device asks for text (60004): the input bar and the keyboard show; a tap outside the bar hides the keyboard
        Device.get().notice(60004, json("{\"inputMode\":0}"));
        AppDriver.run(500);
        InputMethodManager keyboard = mActivity.getSystemService(InputMethodManager.class);
        assertTrue(UiSteps.shown(mActivity, R.id.layoutSend));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        View bar = (View) UiSteps.view(mActivity, R.id.layoutSend).getParent();
        UiSteps.press(bar.findViewById(R.id.editText));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        UiSteps.press(UiSteps.view(mActivity, R.id.tvSceneName));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // M9: the device's password was changed: a toast, and the app is logged out to the device list
        Device.get().notice(60000, json("{\"needPassword\":1,\"passwordChanged\":1,\"pairingModeChanged\":0,\"pairingMode\":1}"));
        AppDriver.run(800);
        assertEquals(mActivity.getString(R.string.password_been_changed), toast());
        AppDriver.waitFor(() -> UiSteps.shown(mActivity, R.id.tvConnect), 5000);
        assertFalse(Device.get().isLoggedIn());
        assertEquals("", SharedPreferencesUtils.getLastConnectService(mActivity));
    }

    private static Uri phonePicture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return UiSteps.phoneFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/png", png.toByteArray());
    }

    /** The system picker answers the app's pick request with uri. */
    private void pick(Uri uri) {
        ShadowActivity activity = shadowOf(mActivity);
        Intent request = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
