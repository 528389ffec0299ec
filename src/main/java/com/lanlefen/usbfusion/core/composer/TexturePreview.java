package com.lanlefen.usbfusion.core.composer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.blankj.utilcode.util.LogUtils;

/**
 * The TextureView counterpart of GLSurfacePreview: it hands the view's SurfaceTexture to the
 * callback, which points a mixer at it, and reports size changes and the end of the surface.
 */
public class TexturePreview implements TextureView.SurfaceTextureListener {
    public static final String TAG = "TexturePreview";
    private TextureView mTextureView;
    private Callback mCallback;
    private SurfaceTexture mSurfaceTexture;
    private Surface mVideoSurface;

    /**
     * If the view already has its texture, surfaceCreated is called at once; otherwise when the
     * view makes one.
     */
    public TexturePreview(TextureView view, Callback callback) {
        this.mTextureView = view;
        this.mCallback = callback;
        this.mTextureView.setSurfaceTextureListener(this);
        if (this.mTextureView.isAvailable()) {
            onSurfaceTextureAvailable(this.mTextureView.getSurfaceTexture(), this.mTextureView.getWidth(),
                    this.mTextureView.getHeight());
        }
    }

    /**
     * The texture last handed to surfaceCreated. It is kept after the view lets it go, so callers
     * can still ask it isReleased(); null before the first one.
     */
    public SurfaceTexture getSurfaceTexture() {
        return this.mSurfaceTexture;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtils.d(TAG + " onSurfaceTextureAvailable w: " + width + " h: " + height);
        this.mSurfaceTexture = surface;
        this.mVideoSurface = new Surface(surface);
        this.mCallback.surfaceCreated(surface);
        this.mCallback.surfaceSizeChanged(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogUtils.d(TAG + " onSurfaceTextureSizeChanged w: " + width + " h: " + height);
        this.mCallback.surfaceSizeChanged(width, height);
    }

    /**
     * Returning true lets the view release the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtils.d(TAG + " onSurfaceTextureDestroyed");
        this.mCallback.surfaceDestroyed(this.mVideoSurface);
        if (this.mVideoSurface != null) {
            this.mVideoSurface.release();
            this.mVideoSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface Callback {
        void surfaceCreated(SurfaceTexture surfaceTexture);

        void surfaceDestroyed(Surface videoSurface);

        void surfaceSizeChanged(int width, int height);
    }
}
