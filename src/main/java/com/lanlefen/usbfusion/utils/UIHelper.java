/*
 * Stateless static helpers for an Android screen layer: window and system-bar setup, screen and
 * bar measurements, time and version-style text formatting, bitmap creation and blurring,
 * file-type checks by suffix, toasts and animations. The methods mostly stand alone; the links are
 * these. fullscreen hands off to immersiveView. roundFormatDuration converts to seconds and reuses
 * formatTime. The resource-id overload of showWithAnim loads both animations and delegates to the
 * Animation overload. copySceneName reads the shared scene list held by the MainManager singleton.
 * The only class-level state is the scale factor used by blurBitmap and the shadow padding used by
 * calShadowLayerY.
 */
package com.lanlefen.usbfusion.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;

public class UIHelper {

    /**
     * Shadow padding in pixels, converted from 5dp once at class initialisation and subtracted by
     * calShadowLayerY.
     */
    public static int SHADOW_CARDVIEW_DEFAULT_PADDING = SizeUtils.dp2px(5);

    // default scale 0.4
    private static final float BITMAP_SCALE = 0.4f;

    /**
     * Removes the title and status bar and lets the window draw into a display cutout on API 28+.
     * requestWindowFeature must run before the activity sets its content view, because the
     * framework throws once content exists. The action bar is hidden and sticky immersive mode
     * applied only when the activity is an AppCompatActivity.
     */
    public static void fullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();

            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
        if (activity instanceof AppCompatActivity) {

            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            if (appCompatActivity.getSupportActionBar() != null) appCompatActivity.getSupportActionBar().hide();
            if (activity.getWindow() != null) immersiveView(activity.getWindow().getDecorView());
        }
    }

    /**
     * hides the status bar and the navigation bar (sticky immersive mode)
     */
    public static void immersiveView(View view) {
        if (view != null) {
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            view.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Returns the part after the last '/', e.g. "/a/b/c.mp4" gives "c.mp4" and "/dir/" gives an
     * empty string. A name without a slash comes back unchanged, and null stays null.
     */
    public static String getFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int start = fileName.lastIndexOf("/");
        int end = fileName.length();
        if (start != -1 && end != 0) {
            fileName = fileName.substring(start + 1, end);
            return fileName;
        } else {
            return fileName;
        }
    }

    /**
     * Free bytes on primary external storage, the count of available blocks times the block size,
     * both taken as longs.
     */
    public static long getSDAvailableSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return (availableBlocks * blockSize);
    }

    /**
     * Picks a singular or plural format from a string array resource, which needs at least two
     * entries. Index 0 serves any value up to 1, including 0 and negatives, and index 1 serves the
     * rest; value fills the format, e.g. 3 with "%d files" gives "3 files".
     */
    public static String getString(Context context, int arrayId, int value) {
        String[] result = context.getResources().getStringArray(arrayId);
        if (value <= 1) {
            return String.format(result[0], value);
        } else {
            return String.format(result[1], value);
        }
    }

    /**
     * getRealSize reports the full display, including system bars, so this height can exceed the
     * app's usable area.
     */
    public static int getScreenHeight(Activity activity) {
        Display display = ( (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE) )
                .getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int height = point.y;
        int width = point.x;
        LogUtils.d("getScreenHeight Height=" + height + " Width=" + width);
        return height;
    }

    public static int getScreenWidth(Activity activity) {

        Display display = ( (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE) )
                .getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.x;
    }

    public static Point getScreenPoint(Activity activity) {
        Display display = ( (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE) )
                .getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /**
     * Returns 0 for a non-Activity context. Otherwise it takes the gap between the bottom of the
     * window's visible frame and the real display height, e.g. 2400 - 2280 = 120. Both orientation
     * branches return this same value, so the result needs the decor view to be laid out.
     */
    public static int getNavigationBarHeight(Context context) {
        if (!(context instanceof Activity)) {
            return 0;
        }
        int navigationBarHeight = 0;
        Activity activity = (Activity) context;
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getRealSize(size);
        View decorView = activity.getWindow().getDecorView();

        if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {

            View contentView = decorView.findViewById(android.R.id.content);

            int virtualBarHeigh = Math.abs(size.x - contentView.getWidth());

            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            navigationBarHeight = Math.abs(rect.bottom - size.y);

            LogUtils.d("getNavigationBarHeight: " + navigationBarHeight + " height: " + Math.abs(
                    rect.bottom - size.y));

        } else {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            navigationBarHeight = Math.abs(rect.bottom - size.y);
        }
        return navigationBarHeight;
    }


    /**
     * A null context falls back to the application context. The height is the framework's
     * status_bar_height dimension looked up by name, and 0 is returned when that resource id is
     * not found.
     */
    public static int getStatusBarHeight(Context context) {

        if (context == null) {
            context = CustomApplication.getContext();
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    public static boolean isVisible(View view) {

        if (view.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Loads both animation resources, even though only one of them is played, then delegates to
     * the Animation overload.
     */
    public static void showWithAnim(boolean open, View view, Activity context, int openAnim, int closeAnim,
            FrameAnimationHelper.AnimationImp animationImp) {
        Animation openAnimation = AnimationUtils.loadAnimation(context, openAnim);
        Animation closeAnimation = AnimationUtils.loadAnimation(context, closeAnim);

        showWithAnim(open, view, context, openAnimation, closeAnimation, animationImp);
    }

    public static void showWithAnim(boolean open, View view, Activity context, Animation openAnim,
            Animation closeAnim, FrameAnimationHelper.AnimationImp animationImp) {
        if (open) {
            FrameAnimationHelper.startAnimation(view, context, openAnim, animationImp);
        } else {
            FrameAnimationHelper.startAnimation(view, context, closeAnim, animationImp);
        }
    }

    /**
     * Blocking network read, so it has to run off the main thread, where Android throws before any
     * I/O. An IOException or an undecodable stream yields null, which the caller must handle.
     */
    public static Drawable loadImageFromNetwork(String imageUrl) {
        Drawable drawable = null;
        try (InputStream is = new URL(imageUrl).openStream()) {
            drawable = Drawable.createFromStream(is, "image.jpg");
        } catch (IOException e) {
            LogUtils.d("loadImageFromNetwork", e.getMessage());
        }
        if (drawable == null) {
            LogUtils.d("loadImageFromNetwork", "null drawable");
        } else {
            LogUtils.d("loadImageFromNetwork", "not null drawable");
        }

        return drawable;
    }

    /**
     * Applies non-sticky immersive flags only when some system UI flag is already set; a decor
     * view whose flags are 0 is left unchanged.
     */
    public static void hideNavigationBar(Activity context) {
        View decorview = context.getWindow().getDecorView();
        if (decorview != null && decorview.getSystemUiVisibility() != 0) {
            decorview.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Inclusive tolerance test that is true when a and b differ by at most tolerance, e.g. 1.0 and
     * 1.05 with tolerance 0.1. A negative tolerance always gives false.
     */
    public static boolean contains_f_unit(float a, float b, float tolerance) {
        float diff = Math.abs(a - b);
        if (diff <= tolerance) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves alpha from the top byte to the low byte, e.g. 0x80112233 becomes 0x11223380.
     */
    public static int argb2rgba(int argb) {
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        int a = Color.alpha(argb);
        return a | (r << 24) | (g << 16) | (b << 8);
    }

    /**
     * Reverses argb2rgba. Despite the variable names, the top byte of an RGBA int is red and the
     * low byte is alpha, so 0x11223380 becomes 0x80112233.
     */
    public static int rgba2argb(int rgba) {
        int r = Color.alpha(rgba);
        int g = Color.red(rgba);
        int b = Color.green(rgba);
        int a = Color.blue(rgba);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Formats seconds as minutes:seconds, widening the minutes field as it grows. Minutes up to 99
     * get 2 digits, 100 to 999 get 3, and 1000 or more get at least 4. For example, 125 gives
     * "02:05" and 6000 gives "100:00".
     */
    public static String formatTime(long timeUnit) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        long second = timeUnit % 60;
        String strSecond = decimalFormat.format(second);
        long minute = timeUnit / 60;
        if (minute <= 99) {
            decimalFormat = new DecimalFormat("00");
            String strMinute = decimalFormat.format(minute);
            return new String(strMinute + ":" + strSecond);
        } else if (minute >= 1000) {
            decimalFormat = new DecimalFormat("0000");
            String strMinute = decimalFormat.format(minute);
            return new String(strMinute + ":" + strSecond);
        } else {
            decimalFormat = new DecimalFormat("000");
            String strMinute = decimalFormat.format(minute);
            return new String(strMinute + ":" + strSecond);
        }
    }

    /**
     * Hours are not wrapped at 24, so 90061 seconds gives "25:01:01".
     */
    public static String formatRecordTime(long timeUnit) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        long hour = timeUnit / 3600;
        String strHour = decimalFormat.format(hour);
        decimalFormat = new DecimalFormat("00");
        long minute = ( timeUnit % 3600 ) / 60;
        String strMinute = decimalFormat.format(minute);
        decimalFormat = new DecimalFormat("00");
        long second = timeUnit % 60;
        String strSecond = decimalFormat.format(second);
        decimalFormat = new DecimalFormat("00");
        long strDay = hour / 24;
        decimalFormat = new DecimalFormat("00");
        long strHour1 = hour;
        String strHour2 = decimalFormat.format(strHour1);
        return new String(strHour2 + ":" + strMinute + ":" + strSecond);

    }

    /**
     * Splits seconds into days and hours modulo 24, e.g. 90061 gives "01d 01:01:01".
     */
    public static String formatRemainTime(long timeUnit) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        long hour = timeUnit / 3600;
        String strHour = decimalFormat.format(hour);
        decimalFormat = new DecimalFormat("00");
        long minute = ( timeUnit % 3600 ) / 60;
        String strMinute = decimalFormat.format(minute);
        decimalFormat = new DecimalFormat("00");
        long second = timeUnit % 60;
        String strSecond = decimalFormat.format(second);
        decimalFormat = new DecimalFormat("00");
        String strDay = decimalFormat.format(hour / 24);
        decimalFormat = new DecimalFormat("00");
        long strHour1 = hour % 24;
        String strHour2 = decimalFormat.format(strHour1);
        return new String(strDay + "d " + strHour2 + ":" + strMinute + ":" + strSecond);
    }

    /**
     * downscales the bitmap and blurs it
     *
     * @param context
     *            context used to create the RenderScript
     * @param source
     *            original image
     * @param blurRadius
     *            blurRadius
     * @return blured bitmap
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, float blurRadius) {

        // Blurring runs on a copy scaled to 40% of the source, which cuts the work, e.g. 1000x500
        // becomes 400x200. The returned bitmap keeps that smaller size. ScriptIntrinsicBlur
        // accepts radii only in (0, 25], so blurRadius must lie in that range.
        Bitmap inputBmp = Bitmap.createScaledBitmap(source,
                Math.round(source.getWidth() * BITMAP_SCALE), Math.round(source.getHeight() *
                        BITMAP_SCALE),
                false);
        Bitmap outputBmp = Bitmap.createBitmap(inputBmp);

        // Instantiate a new Renderscript
        RenderScript rs = RenderScript.create(context);

        // Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // Create the Allocations (in/out) with the Renderscript and the in/out
        // bitmaps
        Allocation allIn = Allocation.createFromBitmap(rs, inputBmp);
        Allocation allOut = Allocation.createFromBitmap(rs, outputBmp);

        blurScript.setRadius(blurRadius);
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);

        // The result is copied back into outputBmp before the allocations, script and context are
        // destroyed, since the pixels cannot be read afterwards.
        allOut.copyTo(outputBmp);
        allIn.destroy();
        allOut.destroy();
        blurScript.destroy();
        rs.destroy();
        return outputBmp;
    }

    /**
     * Builds a width-by-height ARGB_8888 bitmap from an int array, whose elements start at 0.
     */
    public static Bitmap getTransparentBitmap(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] & 0x00FFFFFF;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getWhiteBitmap(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fills every pixel with one ARGB color; width * height must be positive and fit in an int for
     * the array and bitmap to be created.
     */
    public static Bitmap getBitmap(int width, int height, int color) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. Any failure gives 0: a bad
     * path, or a missing duration that makes parseInt fail on null. The retriever is released in
     * finally whether or not extraction succeeded.
     */
    public static int getLocalVideoDuration(String source_path) {
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source_path);
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return duration;
    }

    /**
     * Suffix checks match only all-lowercase or all-uppercase extensions, so "clip.Mp4" is
     * rejected; the same holds for the image, PDF and audio checks below.
     */
    public static boolean supportVideo(String filename) {
        if (filename != null && ( filename.endsWith(".mp4") || filename.endsWith(".MP4") || filename.endsWith(
                ".mov") || filename
                .endsWith(".MOV")
                || filename.endsWith(".mkv") || filename.endsWith(".MKV") )) {
            return true;
        }
        return false;
    }

    public static boolean supportImage(String filename) {
        if (filename != null && ( filename.endsWith(".png") || filename.endsWith(".PNG") || filename.endsWith(
                ".jpg") || filename
                .endsWith(".JPG")
                || filename.endsWith(".jpeg") || filename.endsWith(".JPEG") || filename.endsWith(".bmp") || filename
                .endsWith(".BMP") )) {
            return true;
        }
        return false;
    }

    public static boolean supportPdf(String filename) {
        if (filename != null && ( filename.endsWith(".pdf") || filename.endsWith(".PDF") )) {
            return true;
        }
        return false;
    }

    public static boolean supportAudio(String filename) {
        if (filename != null && ( filename.endsWith(".mp3") || filename.endsWith(".MP3") ||
                filename.endsWith(".m4a") || filename.endsWith(
                        ".M4A")
                || filename.endsWith(".wav") || filename.endsWith(".WAV") )) {
            return true;
        }
        return false;
    }

    /**
     * Logs each frame of the calling thread's stack at error level; a thread missing from the
     * snapshot map logs nothing.
     */
    public static void dumpStackTrace() {
        Thread t = Thread.currentThread();
        StackTraceElement[] trace = Thread.getAllStackTraces().get(t);
        if (trace == null)
            return;

        for (StackTraceElement ste : trace) {
            Log.e("SS     ", ste.toString());
        }
    }

    public static void dumpStackTrace(String tag) {
        Thread t = Thread.currentThread();
        StackTraceElement[] trace = Thread.getAllStackTraces().get(t);
        if (trace == null)
            return;

        for (StackTraceElement ste : trace) {
            Log.e(tag, ste.toString());
        }
    }

    /**
     * Offsets a y coordinate upward by the shadow padding, e.g. 100 minus 15px when 5dp converts
     * to 15px.
     */
    public static int calShadowLayerY(int y) {
        return y - SHADOW_CARDVIEW_DEFAULT_PADDING;
    }

    /**
     * scale animation between the thumbnail window and the target window
     *
     * @param open
     *            true for open anim , false for close anim
     * @param sWindowRek
     *            thumbnail window
     * @param dWinodwRek
     *            target window
     * @return the scale animation
     */
    public static Animation scaleAnim(boolean open, Rect sWindowRek, Rect dWinodwRek) {
        // Each scale factor is the target size over the source size, e.g. 200/100 = 2. A factor of
        // exactly 1 uses pivot 0, because the pivot formulas divide by zero there.
        Animation scaleAnim = null;
        float scaleWidth = dWinodwRek.width() * 1.0f / sWindowRek.width();
        float scaleHeight = dWinodwRek.height() * 1.0f / sWindowRek.height();
        if (open) {
            // The pivot is solved so that the source's right edge, after scaling, lands on the
            // target's right edge. For example, source 0..100 and target 100..300 give s=2 and
            // pivotX=(300-0-200)/(1-2)=-100. Local 0 then maps to -100+(0+100)*2=100, the target's
            // left edge.
            float pivotX = scaleWidth == 1f ? 0 : (dWinodwRek.right - sWindowRek.left - ( (float) sWindowRek.width() ) * scaleWidth) / (1 - scaleWidth);
            float pivotY = scaleHeight == 1f ? 0 : (dWinodwRek.bottom - sWindowRek.top - ( (float) sWindowRek.height() ) * scaleHeight) / (1 - scaleHeight);
            scaleAnim = new ScaleAnimation(1.0f, scaleWidth, 1.0f, scaleHeight, pivotX, pivotY);
        } else {
            // Closing starts at 1/s and shrinks to 1, with the pivot solved so the left edge ends
            // on the source's left. With s=2, sLeft=0 and dLeft=100, pivotX=-100/0.5=-200, so
            // local 0 maps to -200+200*0.5=-100, which is sLeft minus dLeft.
            float pivotX = scaleWidth == 1f ? 0 : (float) ( sWindowRek.left - dWinodwRek.left ) / (1 - 1.0f / scaleWidth);
            float pivotY = scaleHeight == 1f ? 0 : (float) ( sWindowRek.top - dWinodwRek.top ) / (1 - 1.0f / scaleHeight);
            scaleAnim = new ScaleAnimation(1.0f / scaleWidth, 1.0f, 1.0f / scaleHeight, 1.0f, pivotX, pivotY);
        }
        return scaleAnim;
    }

    /**
     * Reads a raw resource line by line and joins the lines with no separators, so line breaks are
     * dropped. An IOException returns whatever was read so far.
     */
    public static String getSelectJson(Context context, int id) {
        StringBuilder result = new StringBuilder();
        try (DataInputStream dis = new DataInputStream(context.getResources().openRawResource(id))) {
            String str;
            while( ( str = dis.readLine() ) != null ) {
                result.append(str);
            }

        } catch( IOException e ) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Makes a copy name one above the highest number found among existing scenes that share the
     * base name and end in a numbered "(n)". With "Scene (2)" and an existing "Scene (5)", the
     * base is "Scene " and the result is "Scene (6)". With "Scene" and an existing "Scene (3)",
     * the result is "Scene (4)", and with no numbered copies it is "Scene (1)". Empty input
     * returns null.
     */
    public static String copySceneName(String originName) {
        if (TextUtils.isEmpty(originName)) {
            return null;
        }

        int copyNum = 0;
        if (originName.endsWith(")") && originName.contains("(")) {
            String copyShow = originName.substring(originName.lastIndexOf("(") + 1, originName.lastIndexOf(")"));
            String baseOriginName = originName.substring(0, originName.lastIndexOf("("));

            LogUtils.d("OriginName " + originName);

            int preNum = 0;
            if (TextUtils.isDigitsOnly(copyShow)) {
                preNum = Integer.valueOf(copyShow);
            }

            for (SceneProtocol.SceneInfo scenes : MainManager.getInstance().getSceneManager().getSceneList()) {

                String subName = null;
                if (TextUtils.isEmpty(scenes.getName()) ||
                        scenes.getName().length() < baseOriginName.length() ||
                        !( scenes.getName().substring(0, baseOriginName.length()).equals(baseOriginName) ) ||
                        !scenes.getName().endsWith(")") || !scenes.getName().contains("(")) {
                    continue;
                }

                subName = scenes.getName()
                        .substring(scenes.getName().lastIndexOf("(") + 1, scenes.getName().lastIndexOf(")"));
                if (TextUtils.isDigitsOnly(subName)) {

                    if (Integer.valueOf(subName) > preNum) {
                        preNum = Integer.valueOf(subName);
                    }
                }
            }
            LogUtils.d("copyShow " + copyShow);

            // Replaces a numeric suffix in place. A non-numeric one, as in "A (x)", is kept, and a
            // new " (n)" is appended.
            if (TextUtils.isDigitsOnly(copyShow)) {
                copyNum = preNum + 1;
                return originName.substring(0, originName.lastIndexOf("(") + 1) + copyNum + ")";
            } else {
                copyNum = preNum + 1;
                return originName + " (" + copyNum + ")";
            }
        } else {

            for (SceneProtocol.SceneInfo scenes : MainManager.getInstance().getSceneManager().getSceneList()) {

                String subName = null;
                if (TextUtils.isEmpty(scenes.getName()) ||
                        scenes.getName().length() < originName.length() ||
                        !( scenes.getName().substring(0, originName.length()).equals(originName) ) ||
                        !scenes.getName().endsWith(")") || !scenes.getName().contains("(")) {
                    continue;
                }

                subName = scenes.getName()
                        .substring(scenes.getName().lastIndexOf("(") + 1, scenes.getName().lastIndexOf(")"));
                if (TextUtils.isDigitsOnly(subName)) {

                    if (Integer.valueOf(subName) > copyNum) {
                        copyNum = Integer.valueOf(subName);
                    }
                }
            }
            copyNum = copyNum + 1;
            return originName + " (" + copyNum + ")";
        }
    }

    /**
     * A StateListDrawable uses the first state set that matches, so order decides what shows. An
     * enabled, pressed view gets pressed. Any other enabled view gets normal, so focused shows
     * only for a disabled view in a focused window. The empty set is the fallback.
     */
    public static StateListDrawable newSelectorDrawable(Context context, Drawable normal,
            Drawable pressed, Drawable focused) {
        StateListDrawable bg = new StateListDrawable();
        // Pressed state.
        bg.addState(new int[] {
                android.R.attr.state_pressed, android.R.attr.state_enabled
        }, pressed);
        bg.addState(new int[] {
                android.R.attr.state_enabled
        }, normal);
        bg.addState(new int[] {
                android.R.attr.state_window_focused
        }, focused);
        // Default state.
        bg.addState(new int[] {}, normal);
        return bg;
    }

    /**
     * Rounds both millisecond timestamps to whole seconds before subtracting, e.g. 1400 and 62600
     * give 1 and 63, a difference of 62, shown as "01:02".
     */
    public static String roundFormatDuration(long start, long end) {
        long computeStart = Math.round(start / 1000.0f);
        long computeEnd = Math.round(end / 1000.0f);
        long computeTime = computeEnd - computeStart;
        return formatTime(computeTime);
    }

    /**
     * Shows a centered toast with a custom text view. Empty text, a null activity or a destroyed
     * one logs a warning and shows nothing.
     */
    public static void showToast(Activity act, String text) {
        if (TextUtils.isEmpty(text) || act == null || act.isDestroyed()) {
            Logger.w("UiHelper", "showToast text is null, activity is invalid.");
            return;
        }
        ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
        toast.show(new FrmToastText(act).tip(text).getViewGroup());
    }

    public static void showToast(Activity act, int resId) {
        ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
        toast.show(new FrmToastText(act).tip(act.getString(resId)).getViewGroup());
    }
}
