/*
 * Implements ImageEngine with Glide. Each method builds RequestOptions that resize the decoded
 * image and cache only the transformed resource on disk. It then sends the request into an
 * ImageView or a caller's target. Thumbnail variants add a placeholder and a cross-fade; the
 * full-image variants use neither. One shared instance is exposed through getInstance, and the
 * class has no other fields.
 */
package com.lanlefen.usbfusion.ux.Gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;

public class GlideEngine implements ImageEngine {
    private static final GlideEngine INSTANCE = new GlideEngine();

    public static GlideEngine getInstance() {
        return INSTANCE;
    }

    public void loadThumbnail(Context context, int width, Drawable placeholder, ImageView imageView, byte[] bytes) {
        // The height is 0.5625 of the width, so a width of 320 gives round(180.0) = 180.
        // centerCrop fills that box and trims the overflow.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .override(width, Math.round(width * 0.5625f))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop();
        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context).load(bytes)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    /**
     * Builds the same request as the byte-array version, with the Bitmap as the source.
     */
    public void loadThumbnail(Context context, int width, Drawable placeholder, ImageView imageView, Bitmap bitmap) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .override(width, Math.round(width * 0.5625f))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop();
        Glide.with(context).load(bitmap)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    @Override
    public void loadThumbnail(Context context, int width, Drawable placeholder, ImageView imageView,
                              Uri uri) {
        // Unlike the other thumbnail calls, no centerCrop is requested, so how the image fits the
        // 16:9 box is left to Glide and the ImageView's scale type.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .override(width, Math.round(width * 0.5625f))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(context).load(uri)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    /**
     * Takes the width and height directly instead of deriving the height; for example, 200 by 200
     * gives a square, centre-cropped cell.
     */
    public void loadThumbnail(Context context, int resizeX, int resizeY, Drawable placeholder, ImageView imageView,
                              Uri uri) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .override(resizeX, resizeY)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(context).load(uri)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Uses a square box of resize by resize, centre-cropped, with the same placeholder and
        // cross-fade as the static thumbnails.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resize, resize)
                .centerCrop();
        Glide.with(context).load(uri)
                .apply(options)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView,
                          Uri uri) {
        // Full-size requests still resize to resizeX by resizeY, but they skip the placeholder and
        // cross-fade used for thumbnails.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);

        Glide.with(context).load(uri)
                .apply(options)
                .into(imageView);
    }

    /**
     * Delivers the decoded drawable to simpleTarget instead of an ImageView. The size and cache
     * options are the same as loadImage.
     */
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView,
                          Uri uri, SimpleTarget<Drawable> simpleTarget) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);
        Glide.with(context).load(uri)
                .apply(options)
                .into(simpleTarget);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView,
                             Uri uri) {
        // Builds the same request as loadImage for the same arguments.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(resizeX, resizeY);

        Glide.with(context).load(uri)
                .apply(options)
                .into(imageView);
    }

    @Override
    public boolean supportAnimatedGif() {
        // Reported as true, so callers may send animated files through the gif methods.
        return true;
    }
}
