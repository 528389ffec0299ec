/*
 * Owns one GLES framebuffer object, optionally with a combined depth/stencil renderbuffer, and
 * uses it to render into textures. prepareFrameBuffer creates the objects on the current GL
 * context and destroy frees them, so both run on the thread where that context is current.
 * cacheTexture takes a free texture from a CacheTexturePool, reclaiming a used one if none is
 * free, waits on its release fence, draws the source texture into it, adds an acquire fence and
 * timestamps, and puts it in the pool's used queue. The bind methods attach a given texture as the
 * draw or read target.
 */
package com.lanlefen.usbfusion.core;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.lanlefen.usbfusion.core.composer.TextureHelper;
import com.lanlefen.usbfusion.core.gles.Drawable2d;
import com.lanlefen.usbfusion.core.gles.FullFrameRect;
import com.lanlefen.usbfusion.core.gles.GlUtil;
import com.lanlefen.usbfusion.utils.Log;

public class FBOHelper {
    /**
     * GL name of the framebuffer: 0 before prepareFrameBuffer and -1 after destroy, and both
     * values fail the > 0 check in destroy.
     */
    private int mFramebuffer;
    /**
     * Renderbuffer name, set only when prepareFrameBuffer is asked for a depth buffer.
     */
    private int mDepthBuffer;


    /**
     * Prepares framebuffer for the specified source resolution.
     *
     * @param width Source width.
     * @param height Source height.
     * @param saveDepthBuffer If true, creates and attaches a depth/stencil render buffer.
     */
    public void prepareFrameBuffer(int width, int height, boolean saveDepthBuffer) {
        GlUtil.checkGlError("prepareFramebuffer start");

        // One-slot array reused to receive each glGen call's output.
        int[] values = new int[1];

        // Create a new framebuffer object.  We have to do this before attaching a depth buffer,
        // because the AttachmentParameters that specify the depth buffer are tied to the current
        // framebuffer object.
        GLES20.glGenFramebuffers(1, values, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        mFramebuffer = values[0]; /* expect > 0 */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GlUtil.checkGlError("glBindFramebuffer " + mFramebuffer);

        // Create render buffer and bind it.
        if (saveDepthBuffer) {
            GLES20.glGenRenderbuffers(1, values, 0);
            GlUtil.checkGlError("glGenRenderbuffers");
            mDepthBuffer = values[0]; /* expect > 0 */
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBuffer);
            GlUtil.checkGlError("glBindRenderbuffer " + mDepthBuffer);

            // Allocate storage for depth buffer.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH24_STENCIL8, width, height);
            GlUtil.checkGlError("glRenderbufferStorage");

            // Attach the depth/stencil buffer to the framebuffer object.
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, mDepthBuffer);
            GlUtil.checkGlError("glFramebufferRenderbuffer");
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, mDepthBuffer);
            GlUtil.checkGlError("glFramebufferRenderbuffer");

            // See if GLES is happy with all this.
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // Completeness is checked only in the depth branch; otherwise the framebuffer has no
            // attachment until a bind method or cacheTexture attaches a color texture.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Framebuffer not complete, status=" + status);
            }
            // Unbind the render buffer.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

        }
        // Leaves the default framebuffer bound, so drawing goes to the current EGL surface until a
        // bind method is called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GlUtil.checkGlError("prepareFramebuffer done");
    }

    /**
     * Releases "egl context"-related resources (FBO and depth buffer).
     */
    public void destroy() {
        int[] values = new int[1];

        // Names are deleted only when positive and then set to -1, so a second destroy, or one
        // before prepare, issues no GL calls.
        if (mFramebuffer > 0) {
            values[0] = mFramebuffer;
            GLES20.glDeleteFramebuffers(1, values, 0);
            mFramebuffer = -1;
        }
        if (mDepthBuffer > 0) {
            values[0] = mDepthBuffer;
            GLES20.glDeleteRenderbuffers(1, values, 0);
            mDepthBuffer = -1;
        }
    }

    private static final String TAG = "FBOHelper";

    /*
     * @return False if there are no cache texture could be used.
     * */
    public boolean cacheTexture(FullFrameRect ffr, Drawable2d drawable, long timesNs, long remoteTimesNS,
                                long recvTimeMs, int texId, int surfaceW, int surfaceH, int textureId,
                                TextureHelper.CacheTexturePool texturePool, FBOHelper.DebugInfo debugInfo) {
        // texId is the texture drawn, textureId is stored only as the owner tag, and surfaceW and
        // surfaceH set the viewport. When no texture can be had even after reclaiming, it returns
        // false with no GL calls made and, if given, debugInfo records the pool sizes.
        TextureHelper.CacheTexture cacheTexture = texturePool.dequeueNotUsed();
        if (cacheTexture == null) {
            final int usedSize = texturePool.usedSize();
            // When every texture is in use, the used entry at index usedSize - 1 is reset and
            // dequeued again; with 3 used, index 2 is reset.
            if (usedSize > 0) {
                // Reset a used texture so it can be reused.
                texturePool.usedReset(usedSize - 1);
                cacheTexture = texturePool.dequeueNotUsed();
            }
            // Still null when the pool has no free texture and nothing used to reclaim, such as an
            // empty pool.
            if (cacheTexture == null) {
                if (debugInfo != null) {
                    debugInfo.poolUnUsedSize = texturePool.notUsedSize();
                    debugInfo.poolUsedSize = texturePool.usedSize();
                }
                return false;
            }
        }
        // -1 marks no pending fence. Waiting on the fence lets GPU work issued before it finish
        // before this texture is overwritten.
        if (cacheTexture.releaseFence != -1) {
            long l = System.nanoTime();
            // Waits at most 15,000,000 ns, 15 ms; the flush bit submits pending commands so the
            // fence can signal. A timeout does not stop the overwrite.
            int status = GLES30.glClientWaitSync(cacheTexture.releaseFence, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, 15000000);
            long cost = System.nanoTime() - l;
            // cost is in nanoseconds, so only waits over 5 ms are logged: 7,200,000 / 1,000,000 =
            // 7 is logged, 5,900,000 gives 5 and is not.
            if ((cost / 1000000) > 5) {
                Log.d(TAG, "GL Client Wait releaseFence Result = " + status + " glClientWaitSync cost time " + (System.nanoTime() - l) / 1000000);
            }

            // The sync is deleted and cleared whatever the wait result, so each fence is waited on
            // once.
            GLES30.glDeleteSync(cacheTexture.releaseFence);
            cacheTexture.releaseFence = -1;
        }
        // Cache texture to cache list
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        // Attaches the pooled texture as the color target, replacing any texture attached to this
        // framebuffer before.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, cacheTexture.texId, 0);
        GlUtil.checkGlError("cacheTexture glFramebufferTexture2D");
        // The viewport comes from the surface size; the pooled texture's own size is not checked
        // here.
        GLES20.glViewport(0, 0, surfaceW, surfaceH);
        // The identity matrix draws the source texture untransformed, using the given drawable's
        // geometry.
        ffr.drawFrame(texId, TextureHelper.getIdentityMatrix(), drawable);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Must add acquire fence and then change the status of this texture cache.
        cacheTexture.acquireFence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // Timestamps and the owner tag are set before the texture enters the used queue, so any
        // reader that takes it from there finds them filled.
        cacheTexture.timestampNs = timesNs;
        cacheTexture.remoteTimestampNs = remoteTimesNS;
        cacheTexture.recvTimeMs = recvTimeMs;
        cacheTexture.texOwner = textureId;
        texturePool.enqueueUsed(cacheTexture);
        return true;
    }

    /**
     * Leaves this framebuffer bound with tex2DId as its color target; the caller draws and then
     * calls unBindFramebuffer.
     */
    public void bindFramebuffer(int tex2DId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GlUtil.checkGlError(String.format("bindFramebuffer1 mFramebuffer "+ mFramebuffer + " tex2dId " + tex2DId));
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex2DId, 0);
        GlUtil.checkGlError("bindFramebuffer2");
    }

    /**
     * Binds only the GLES 3 read target, so reads and blits take pixels from tex2DId while the
     * draw binding stays as it was.
     */
    public void bindReadFramebuffer(int tex2DId) {
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, mFramebuffer);
        GlUtil.checkGlError(String.format("bindFramebuffer1 mFramebuffer "+ mFramebuffer + " tex2dId " + tex2DId));
        GLES20.glFramebufferTexture2D(GLES30.GL_READ_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex2DId, 0);
        GlUtil.checkGlError("bindFramebuffer2");
    }

    /**
     * Binding 0 to GL_FRAMEBUFFER also resets the read binding set by bindReadFramebuffer. The
     * texture stays attached until the next bind replaces it.
     */
    public void unBindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
    }

    /**
     * Filled by cacheTexture only when it returns false; name is not set in this class.
     */
    public static class DebugInfo {
        public String name;
        public int poolUnUsedSize;
        public int poolUsedSize;

        @Override
        public String toString() {
            return "DebugInfo poolUsedSize " + poolUsedSize + " poolUnUsedSize " + poolUnUsedSize;
        }
    }
}
