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
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.blankj.utilcode.util.Utils;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * S2-S4 (S1: StoragePermissionTest): privacy terms agreed or refused; S3: a tap on a link of the
 * privacy text opens its bundled page (type 1 service, 2 privacy), reopened until its Back returns
 * result 1; exit by double Back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before
    public void freshApp() {
        // blankj keeps the first test's application in a static: point it at this test's one.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        withoutExit(AppDriver::close);
    }

    /** A finishing MainActivity ends the process in onDestroy (System.exit): keep the test JVM. */
    private static void withoutExit(Runnable closing) {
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
            closing.run();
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
    public void agreeIsRememberedAndDisagreeClosesTheApp() throws Exception {
        grantStorage();
        Activity activity = AppDriver.launch();
        AppDriver.tap(activity, R.id.tvAgree);
        AppDriver.run(1500);
        assertFalse(activity.isFinishing());
        AppDriver.close();

        activity = AppDriver.launch();
        AppDriver.run(1500);
        assertFalse("privacy dialog shown again", UiSteps.shown(activity, R.id.tvAgree));
        AppDriver.close();

        RuntimeEnvironment.getApplication().getSharedPreferences("usbfusion_settings", 0).edit().clear().commit();
        activity = AppDriver.launch();
        AppDriver.tap(activity, R.id.tvDisagree);
        assertTrue(activity.isFinishing());
    }

    /** Real text metrics (native graphics), so that a touch on the text maps to the link under it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linksOpenTheBundledPagesUntilBackIsPressed() throws Exception {
        grantStorage();
        Activity activity = AppDriver.launch();
        AppDriver.run(1500);
        TextView text = UiSteps.view(activity, R.id.tvSubscribe);

        // S3: each link of the privacy text opens its bundled page (1 service, 2 privacy) until Back
        String[][] links = {
                {activity.getString(R.string.privacy_license), "1", "service-en.html"},
                {activity.getString(R.string.privacy_privacy), "2", "privacy-en.html"}};
        for (String[] link : links) {
            tapText(text, link[0]);
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertNotNull(link[0], web);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(Integer.parseInt(link[1]), web.getIntExtra(WebActivity.WEB_PREVIEW_TYPE, 0));
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, web).setup();
            WebView view = page.get().findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + link[2], shadowOf(view).getLastLoadedUrl());
            page.get().getAssets().open(link[2]).close();

            // Coming back without the page's result reopens it.
            shadowOf(activity).receiveResult(web, Activity.RESULT_CANCELED, null);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
            Intent again = shadowOf(activity).getNextStartedActivity();
            assertNotNull(again);
            assertEquals(Integer.parseInt(link[1]), again.getIntExtra(WebActivity.WEB_PREVIEW_TYPE, 0));

            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            tapInPage(page.get().findViewById(R.id.ivBack));
            assertTrue(page.get().isFinishing());
            assertEquals(WebActivity.WEB_RESULT_ACTIVE_BACK, shadowOf(page.get()).getResultCode());
            shadowOf(activity).receiveResult(again, shadowOf(page.get()).getResultCode(), null);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
            assertNull(shadowOf(activity).getNextStartedActivity());
            page.pause().stop().destroy();
        }
        assertTrue(UiSteps.shown(activity, R.id.tvAgree));
    }

    /**
     * A finger down and up on the first occurrence of word in the text view: at the first place
     * of its line that the text's layout maps into the word.
     */
    private static void tapText(TextView text, String word) {
        int start = text.getText().toString().indexOf(word);
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(start);
        float x = 0;
        while (x < text.getWidth() && layout.getOffsetForHorizontal(line, x) <= start) x++;
        assertTrue(word, layout.getOffsetForHorizontal(line, x) < start + word.length());
        float y = text.getTotalPaddingTop() - text.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        tapAt(text, text.getTotalPaddingLeft() - text.getScrollX() + x, y);
    }

    /** A finger down and up on the middle of v, delivered to v's window (the page's, over the app's). */
    private static void tapInPage(View v) {
        tapAt(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private static void tapAt(View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
