package com.lanlefen.usbfusion.core.gles;

import android.opengl.GLES20;

/**
 * Draws a texture with one Texture2dProgram over a Drawable2d: as a strip (drawFrame, drawFrameWithMvp),
 * as a fan (drawFanFrame), or as a stencil mask (drawStencilFrame / closeStencil). Every call needs
 * the program's GL context current.
 */
public class FullFrameRect {
    private final Drawable2d mDefaultDrawable;
    private Texture2dProgram mProgram;

    /**
     * defaultDrawable is drawn when a draw call is given none.
     */
    public FullFrameRect(Texture2dProgram program, Drawable2d defaultDrawable) {
        mProgram = program;
        mDefaultDrawable = defaultDrawable;
    }

    /**
     * doEglCleanup deletes the program, which needs its context current; pass false when the
     * context is already gone.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    /**
     * A texture for the program's target (external OES for TEXTURE_EXT).
     */
    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * Fills the drawable's rectangle with the texture, sampled through texMatrix.
     */
    public void drawFrame(int textureId, float[] texMatrix, Drawable2d drawable) {
        mProgram.draw(GLES20.GL_TRIANGLE_STRIP, GlUtil.IDENTITY_MATRIX, texMatrix, shape(drawable), textureId);
    }

    /**
     * Like drawFrame, but the matrix moves the vertices (for example a vertical flip) and the
     * texture is sampled unchanged.
     */
    public void drawFrameWithMvp(int textureId, float[] mvpMatrix, Drawable2d drawable) {
        mProgram.draw(GLES20.GL_TRIANGLE_STRIP, mvpMatrix, GlUtil.IDENTITY_MATRIX, shape(drawable), textureId);
    }

    /**
     * Draws the drawable's polygon as a triangle fan. While a mask from drawStencilFrame is in
     * force, only the masked area is drawn.
     */
    public void drawFanFrame(int textureId, float[] texMatrix, Drawable2d drawable) {
        mProgram.draw(GLES20.GL_TRIANGLE_FAN, GlUtil.IDENTITY_MATRIX, texMatrix, shape(drawable), textureId);
    }

    /**
     * Writes ref into the stencil buffer over the drawable's polygon without touching colour, then
     * leaves the stencil test on so that later draws land only where the stencil equals ref, until
     * closeStencil.
     */
    public void drawStencilFrame(int textureId, float[] texMatrix, Drawable2d drawable, int ref) {
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glStencilMask(0xFF);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, ref, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
        GLES20.glColorMask(false, false, false, false);
        mProgram.draw(GLES20.GL_TRIANGLE_FAN, GlUtil.IDENTITY_MATRIX, texMatrix, shape(drawable), textureId);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glStencilFunc(GLES20.GL_EQUAL, ref, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
    }

    public void closeStencil() {
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }

    private Drawable2d shape(Drawable2d drawable) {
        return drawable != null ? drawable : mDefaultDrawable;
    }
}
