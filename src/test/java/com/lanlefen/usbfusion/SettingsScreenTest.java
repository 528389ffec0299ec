package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * T1-T4 and M5: About / Settings shows the device, opens its licence page, closes, and logs out.
 * One launch per test JVM (the app keeps process-wide singletons), so the jobs run in one go.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void settingsShowTheDeviceOpenTheLicenceCloseAndLogOut() throws Exception {
        Activity activity = AppDriver.connected();
        UiSteps.press(activity, "More");
        UiSteps.press(activity, "About");

        // T1
        String shown = AppDriver.texts(activity).toString();
        assertTrue(shown, UiSteps.shows(activity, "SN0001"));
        assertTrue(shown, UiSteps.shows(activity, Device.host()));
        assertTrue(shown, UiSteps.shows(activity, Device.get().state().getAsJsonObject("device").get("firmwareVersion").getAsString()));
        assertTrue(shown, UiSteps.shows(activity, BuildConfig.VERSION_NAME));

        // T2
        UiSteps.press(activity, activity.getString(R.string.setting_item_license));
        WebView page = UiSteps.view(activity, R.id.webView);
        assertTrue(page.isShown());
        assertEquals("file:///android_asset/app-eula_en.html", shadowOf(page).getLastLoadedUrl());
        // Climb from the WebView through its parents until one contains the back button of the
        // page's frame.
        View frame = page;
        while (frame.findViewById(R.id.ivBack) == null) frame = (View) frame.getParent();
        UiSteps.press(frame.findViewById(R.id.ivBack));
        // Back only hides the page: About, with its logout button, stays on screen.
        assertFalse(page.isShown());
        assertTrue(UiSteps.shown(activity, R.id.tvLogout));

        // T4
        UiSteps.press(activity, "Back");
        assertFalse(UiSteps.shown(activity, R.id.tvLogout));
        // Back closes the screen but keeps the session, so the later Log out is what ends it.
        assertTrue(Device.get().isLoggedIn());

        // T3 / M5
        UiSteps.press(activity, "More");
        UiSteps.press(activity, "About");
        UiSteps.press(activity, "Log out");
        AppDriver.run(1000);
        assertFalse(Device.get().isLoggedIn());
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.tvConnect));
        // Logging out also resets the remembered last connection to an empty string.
        assertEquals("", SharedPreferencesUtils.getLastConnectService(activity));
    }
}
