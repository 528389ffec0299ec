/*
 * Puts Glide behind the ImageEngine interface and adds further loaders, all reached through one
 * shared instance. Each method builds a RequestOptions with a target size and a disk cache policy.
 * It then starts a Glide request bound to the given context that delivers into an ImageView or a
 * SimpleTarget. Several file-path loaders add a signature taken from the file's last-modified
 * time, so an edited file gets a new cache key. The onPause, onResume and onDestroy methods
 * forward lifecycle events to that context's request manager.
 */
package com.lanlefen.usbfusion.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.ObjectKey;

public class GlideEngine implements ImageEngine {

    /**
     * Created eagerly at class load and holds no state, so every caller shares it.
     */
    private static final GlideEngine INSTANCE = new GlideEngine();

    public static GlideEngine getInstance() {
        return INSTANCE;
    }


    /**
     * Produces a square thumbnail decoded to resize by resize and center-cropped. The disk cache
     * keeps the transformed result rather than the source. The placeholder shows until the image
     * loads, and the image cross-fades in when it arrives.
     */
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .override(resize, resize)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop();

        Glide.with(context)
                .load(uri)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    /**
     * Builds the same options and transition as loadThumbnail. It does not call asGif, so the
     * result follows Glide's default Drawable decoding.
     */
    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resize, resize)
                .centerCrop();

        Glide.with(context)
                .load(uri)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    /**
     * No transformation is set, so when loading into an ImageView Glide picks one from the view's
     * scale type.
     */
    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);

        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    /**
     * Bypasses both the memory cache and the disk cache, so every call decodes the source again.
     */
    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, String uri) {
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(resizeX, resizeY);

        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(imageView);
    }


    /**
     * The result is still cached on disk. The ObjectKey built from lastModify becomes part of the
     * cache key, so a new value misses the cache and reloads, while a repeated value reuses the
     * stored entry.
     */
    public void loadImageNoCache(Context context, int resizeX, int resizeY, ImageView imageView, String uri, long lastModify) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .signature(new ObjectKey(lastModify))
                .override(resizeX, resizeY);

        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Drawable drawable) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);

        Glide.with(context)
                .load(drawable)
                .apply(options)
                .into(imageView);
    }

    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Bitmap bitmap) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);

        Glide.with(context)
                .load(bitmap)
                .apply(options)
                .into(imageView);
    }

    /**
     * Unlike the three-argument overload, this one does not call asGif, and it scales to resizeX
     * by resizeY.
     */
    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, int resId) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);

        Glide.with(context)
                .load(resId)
                .apply(options)
                .into(imageView);
    }

    /**
     * asGif makes Glide decode the resource as an animated GIF. With no override, the size comes
     * from the ImageView.
     */
    public void loadGifImage(Context context, ImageView imageView, int resId) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        Glide.with(context)
                .asGif()
                .load(resId)
                .apply(options)
                .into(imageView);
    }


    @Override
    public boolean supportAnimatedGif() {
        return true;
    }

    /**
     * Returns null, so the fallback and error options built from it set no replacement image for a
     * null model or a failed load.
     */
    public Drawable getErrorDrawable(Context context) {
        return null;
    }

    /**
     * The signature is the file's last-modified time from FileUtils. Rewriting the file changes
     * the cache key and forces a fresh decode, while an unchanged file is served from the disk
     * cache.
     */
    public void reloadImage(Context context, int resizeX, int resizeY, ImageView imageView, String filePath) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY)
                .signature(new ObjectKey(FileUtils.getFileLastModified(filePath)));

        Glide.with(context)
                .load(filePath)
                .apply(options)
                .into(imageView);
    }

    /**
     * Delivers to a SimpleTarget instead of a view and, unlike getThumbnailDrawable, applies no
     * centerCrop.
     */
    public void getThumbnailFitXYDrawable(Context context, int resizeX, int resizeY, String filePath, SimpleTarget<Drawable> target) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY)
                .fallback(getErrorDrawable(context))
                .error(getErrorDrawable(context))
                .signature(new ObjectKey(FileUtils.getFileLastModified(filePath)));

        Glide.with(context)
                .load(filePath)
                .apply(options)
                .into(target);
    }

    /**
     * Loads by Uri with no signature, so the cache key is not tied to the file's modification
     * time.
     */
    public void getThumbnailFitXYDrawable_AndroidQ(Context context, int resizeX, int resizeY, Uri fileUri, ImageView target) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY)
                .fallback(getErrorDrawable(context))
                .error(getErrorDrawable(context));

        Glide.with(context)
                .load(fileUri)
                .apply(options)
                .into(target);
    }

    public void getThumbnailDrawable(Context context, int resizeX, int resizeY, String filePath, SimpleTarget<Drawable> target) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY)
                .centerCrop()
                .fallback(getErrorDrawable(context))
                .error(getErrorDrawable(context))
                .signature(new ObjectKey(FileUtils.getFileLastModified(filePath)));

        Glide.with(context)
                .load(filePath)
                .apply(options)
                .into(target);
    }

    /**
     * asBitmap makes Glide decode to a Bitmap, matching the SimpleTarget<Bitmap> type.
     */
    public void getThumbnailBitmap(Context context, int resizeX, int resizeY, String filePath, SimpleTarget<Bitmap> target) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY)
                .centerCrop()
                .fallback(getErrorDrawable(context))
                .error(getErrorDrawable(context))
                .signature(new ObjectKey(FileUtils.getFileLastModified(filePath)));

        Glide.with(context)
                .asBitmap()
                .load(filePath)
                .apply(options)
                .into(target);
    }

    /**
     * RequestManager.onStop pauses this context's in-progress requests, and onResume restarts them
     * through onStart.
     */
    public void onPause(Context context) {
        Glide.with(context).onStop();
    }

    public void onResume(Context context) {
        Glide.with(context).onStart();
    }

    /**
     * Clears the request manager's requests and targets for this context.
     */
    public void onDestroy(Context context) {
        Glide.with(context).onDestroy();
    }
}
