/*
 * Declares image-loading operations: square thumbnails with a placeholder, sized loads from a Uri
 * or a string, sized loads of a resource id, and a query for animated GIF support. GlideEngine
 * implements them.
 */
package com.lanlefen.usbfusion.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {

    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, String uri);

    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, int Id);

    boolean supportAnimatedGif();
}
