package com.lanlefen.usbfusion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanlefen.usbfusion.standin.Device;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: launches the manifest's launcher activity under Robolectric (storage allowed
 * at an earlier start), with the stand-in native libraries and device, runs it for
 * -Dstart.seconds (default 5), prints the texts the window shows and writes a PNG of it to -Dstart.png (default target/start.png).
 * -Dstart.connect=true also answers the privacy dialog with Agree, taps Connect on the first device
 * found and runs as long again;
 * -Dstart.log=true prints the app's log; -Dstart.qualifiers sets the screen (default a landscape
 * 1280x720 tablet).
 * Not matched by surefire's default includes; run with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        Activity activity = AppDriver.launchAllowed();
        long ms = (long) (Double.parseDouble(System.getProperty("start.seconds", "5")) * 1000);
        AppDriver.run(ms);
        System.out.println("Shows: " + AppDriver.texts(activity));
        if (Boolean.getBoolean("start.connect")) {
            AppDriver.agreePrivacy(activity);
            AppDriver.tap(activity, R.id.tvConnect);
            AppDriver.run(ms);
            System.out.println("After Connect: " + AppDriver.texts(activity));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + " with the stand-in device at "
                + Device.address() + ", ran " + ms / 1000.0 + " s, screenshot " + png.getAbsolutePath()
                + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }
}
