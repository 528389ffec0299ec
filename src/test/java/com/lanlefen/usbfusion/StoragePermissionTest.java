/*
 * Starts the app with both storage permissions denied, catches the permission request it launches
 * through the utility library's transparent activity, answers it with denials and checks the
 * agreement view still appears. It then grants storage and checks that two PermissionManager
 * requests each reach onGranted before returning. The order matters: the request activity has to
 * be built from the started intent before its result can be delivered.
 */
package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.lanlefen.usbfusion.controller.PermissionManager;
import com.lanlefen.usbfusion.standin.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** S1: the app asks for storage and starts whatever the answer. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    @Test
    public void storageIsAskedForAndADenialStillStartsTheApp() throws Exception {
        Host.prepare();
        // Denying first makes the app's own check fail, so it has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        // Lets posted startup work run, so the request activity gets started.
        AppDriver.run(100);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no permission request", ask != null);
        // Building the library activity from the captured intent is what makes it call
        // requestPermissions, which the shadow records.
        ActivityController<UtilsTransActivity> asker = Robolectric.buildActivity(UtilsTransActivity.class, ask).setup();
        String[] asked = shadowOf(asker.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Two denial codes, one per permission, so this expects exactly the two storage
        // permissions in asked.
        asker.get().onRequestPermissionsResult(shadowOf(asker.get()).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Gives startup after the denial time to reach the agreement screen.
        AppDriver.run(2500);
        assertTrue(AppDriver.texts(activity).toString(), UiSteps.shown(activity, R.id.tvAgree));

        // Once storage is granted, the library answers a request at once: each request, the
        // second one too, gets its answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-element array, so the anonymous callback can change the count.
        int[] granted = {0};
        PermissionUtils.SimpleCallback count = new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                granted[0]++;
            }

            @Override
            public void onDenied() {
            }
        };
        PermissionManager.getInstance().request(PermissionManager.REQUEST_STORAGE, count);
        PermissionManager.getInstance().request(PermissionManager.REQUEST_STORAGE, count);
        // Both answers arrive synchronously, so the count is already 2 here.
        assertEquals(2, granted[0]);
        app.pause().stop().destroy();
    }

}
