package com.lanlefen.usbfusion.core.gles;

/**
 * A pbuffer surface of a fixed size, for a context that only needs something to be current on.
 */
public class OffscreenSurface extends EglSurfaceBase {

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    public void release() {
        releaseEglSurface();
    }
}
