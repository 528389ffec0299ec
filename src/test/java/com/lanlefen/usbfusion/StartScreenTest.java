package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.UtilsTransActivity;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** S1-S4: start, storage permission, privacy terms and their pages, exit by double Back. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before
    public void freshApp() {
        // blankj keeps the first test's application in a static: point it at this test's one.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // A finishing MainActivity ends the process in onDestroy (System.exit): keep the test JVM.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            AppDriver.close();
        } catch (SecurityException expected) {
            // the app shut its managers down before the exit
        } finally {
            System.setSecurityManager(before);
        }
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void storageIsAskedForAndADenialStillStartsTheApp() throws Exception {
        Activity activity = AppDriver.launch();
        AppDriver.run(100);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no permission request", ask);
        ActivityController<UtilsTransActivity> asker = Robolectric.buildActivity(UtilsTransActivity.class, ask).setup();
        String[] asked = shadowOf(asker.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        asker.get().onRequestPermissionsResult(shadowOf(asker.get()).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppDriver.run(2500);
        assertTrue(AppDriver.texts(activity).toString(), shown(activity, R.id.tvAgree));
    }

    @Test
    public void agreeIsRememberedAndDisagreeClosesTheApp() throws Exception {
        grantStorage();
        Activity activity = AppDriver.launch();
        AppDriver.tap(activity, R.id.tvAgree);
        AppDriver.run(1500);
        assertFalse(activity.isFinishing());
        AppDriver.close();

        activity = AppDriver.launch();
        AppDriver.run(1500);
        assertFalse("privacy dialog shown again", shown(activity, R.id.tvAgree));
        AppDriver.close();

        RuntimeEnvironment.getApplication().getSharedPreferences("usbfusion_settings", 0).edit().clear().commit();
        activity = AppDriver.launch();
        AppDriver.tap(activity, R.id.tvDisagree);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenTheBundledPagesUntilBackIsPressed() throws Exception {
        grantStorage();
        Activity activity = AppDriver.launch();
        AppDriver.run(1500);
        TextView text = view(activity, R.id.tvSubscribe);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.getText().length(), URLSpan.class);
        assertEquals(2, links.length);

        links[1].onClick(text);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, web).setup();
        WebView view = page.get().findViewById(R.id.webView);
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().endsWith("/privacy-en.html"));

        // Coming back without the page's result reopens it.
        shadowOf(activity).receiveResult(web, Activity.RESULT_CANCELED, null);
        pauseResume(activity);
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        page.get().findViewById(R.id.ivBack).performClick();
        assertTrue(page.get().isFinishing());
        assertEquals(WebActivity.WEB_RESULT_ACTIVE_BACK, shadowOf(page.get()).getResultCode());
        shadowOf(activity).receiveResult(web, shadowOf(page.get()).getResultCode(), null);
        pauseResume(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        grantStorage();
        Activity activity = AppDriver.launch();
        AppDriver.tap(activity, R.id.tvAgree);
        AppDriver.run(1500);
        back(activity);
        AppDriver.run(2500);
        back(activity);
        assertFalse("a second Back after 2.5 s exits", activity.isFinishing());
        AppDriver.run(1000);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    static <T extends android.view.View> T view(Activity activity, int id) {
        T found = null;
        for (android.view.View root : AppDriver.roots(activity)) {
            if (root.findViewById(id) != null) found = root.findViewById(id);
        }
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), found);
        return found;
    }

    static boolean shown(Activity activity, int id) {
        for (android.view.View root : AppDriver.roots(activity)) {
            android.view.View v = root.findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    private static void pauseResume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
