package com.lanlefen.usbfusion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * D1: the discovery view lists the device found on the network. D7: after a first connection the
 * device is a recent one; swiping its row and tapping Delete takes it out of "Recent connections"
 * and out of the saved recent list. D10: when the phone's network goes, the view says so and the
 * search stops; when it comes back, the search starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void listsTheDeviceDropsARecentOneAndFollowsTheNetwork() throws Exception {
        Activity activity = AppDriver.launchAllowed();
        AppDriver.waitFor(() -> AppDriver.find(activity, "Presenter") != null, 12000);
        assertNotNull(AppDriver.texts(activity).toString(), AppDriver.find(activity, "Presenter"));

        // D7: a first connection (then a log out) makes the device a recent one
        JsonObject device = Device.get().state().getAsJsonObject("device");
        String uuid = device.get("uuid").getAsString();
        String recents = activity.getString(R.string.recent_connect) + "(1)";
        AppDriver.agreePrivacy(activity);
        AppDriver.tap(activity, R.id.tvConnect);
        AppDriver.waitFor(() -> UiSteps.shown(activity, R.id.tvSceneName), 12000);
        AppDriver.waitFor(() -> !UiSteps.shown(activity, R.id.tvConnecting), 5000);
        AppDriver.run(1500);
        UiSteps.press(activity, "More");
        UiSteps.press(activity, "About");
        UiSteps.press(activity, "Log out");
        AppDriver.waitFor(() -> UiSteps.shown(activity, R.id.tvConnect), 5000);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, recents));
        assertTrue(SharedPreferencesUtils.getRecentServices(activity).contains(uuid));

        View row = UiSteps.view(activity, R.id.layoutSwipe);
        float y = row.getHeight() / 2f;
        UiSteps.drag(row, row.getWidth() - 40, y, row.getWidth() - 240, y, 0);
        AppDriver.run(500);
        AppDriver.tap(activity, R.id.tvDelete);
        AppDriver.run(500);
        String shown = AppDriver.texts(activity).toString();
        assertFalse(shown, shown.contains(activity.getString(R.string.recent_connect)));
        assertTrue(shown, UiSteps.shows(activity, activity.getString(R.string.other_online) + "(1)"));
        assertTrue(shown, UiSteps.shows(activity, "Presenter"));
        assertFalse(SharedPreferencesUtils.getRecentServices(activity).contains(uuid));

        // D1: the only device leaves the network: its row goes and the search view comes back
        device.addProperty("online", false);
        AppDriver.waitFor(() -> UiSteps.shown(activity, R.id.layoutDiscovery), 15000);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.layoutDiscovery));
        device.addProperty("online", true);
        AppDriver.waitFor(() -> UiSteps.shows(activity, "Presenter"), 8000);

        // D10: the phone's network goes: "No network", and no search hears the device fall asleep
        String noNetwork = activity.getString(R.string.alert_no_network);
        String sleeping = activity.getString(R.string.device_is_sleeping);
        assertFalse(UiSteps.shows(activity, noNetwork));
        network(false);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, noNetwork));
        device.addProperty("sleeping", true);
        AppDriver.run(6000);
        assertFalse(AppDriver.texts(activity).toString(), UiSteps.shows(activity, sleeping));

        // D10: the network is back: the search starts again and finds the device asleep
        network(true);
        assertFalse(AppDriver.texts(activity).toString(), UiSteps.shows(activity, noNetwork));
        AppDriver.waitFor(() -> UiSteps.shows(activity, sleeping), 8000);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shows(activity, sleeping));
    }

    /** The phone's Wi-Fi drops or comes back, and the system says so (CONNECTIVITY_ACTION). */
    private static void network(boolean on) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (!on) sDhcp = wifi.getDhcpInfo();
        shadowOf(wifi).setDhcpInfo(on ? sDhcp : new DhcpInfo());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.run(300);
    }

    private static DhcpInfo sDhcp;
}
