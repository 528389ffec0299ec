/*
 * Holds shared GL helpers for composing frames: prebuilt quads for common screen regions, a lazily
 * made identity matrix, and creation of empty 2D textures of a given size. CacheTexturePool moves
 * a fixed set of such textures between a free queue and a used queue under one lock, and it tracks
 * GL sync fences for each entry. It can also pick the frame in the used queue that best matches a
 * timestamp. Creating and deleting textures needs a current GL context, so the pool's constructor
 * and destroyPool must run on the thread that owns it. CacheTexture is the pooled entry.
 */
package com.lanlefen.usbfusion.core.composer;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.core.gles.Drawable2d;
import com.lanlefen.usbfusion.core.gles.GlUtil;
import com.lanlefen.usbfusion.utils.Log;

import java.nio.Buffer;
import java.util.Iterator;
import java.util.LinkedList;

public class TextureHelper {
    /**
     * The same array is handed to every caller, so writing into it changes it for all of them.
     */
    private static float[] identityMatrix = null;
    /**
     * Built once when the class loads and shared by every user, including GLSurfacePreview's
     * full-screen quad.
     */
    public static Drawable2d drawable2dFullScreen = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    public static Drawable2d drawable2dTopRight = new Drawable2d(Drawable2d.Prefab.TOP_RIGHT_RECTANGLE);
    public static Drawable2d drawable2dBottomLeft = new Drawable2d(Drawable2d.Prefab.BOTTOM_LEFT_RECTANGLE);
    public static Drawable2d drawable2dBottomRight = new Drawable2d(Drawable2d.Prefab.BOTTOM_RIGHT_RECTANGLE);
    public static Drawable2d drawable2dLeft = new Drawable2d(Drawable2d.Prefab.LEFT_RECTANGLE);
    public static Drawable2d drawable2dRight = new Drawable2d(Drawable2d.Prefab.RIGHT_RECTANGLE);

    public TextureHelper() {
    }

    public static float[] getIdentityMatrix() {
        if (identityMatrix == null) {
            identityMatrix = new float[16];
            Matrix.setIdentityM(identityMatrix, 0);
        }

        return identityMatrix;
    }

    public static Drawable2d getOverlayDrawable(float left, float top, float width, float height) {
        return new Drawable2d(left, top, width, height);
    }

    public static Drawable2d getOverlayDrawable(float[] pos, float[] texCoord) {
        return new Drawable2d(pos, texCoord);
    }

    /**
     * Needs a current GL context; the null buffer allocates storage of width by height without
     * filling it, each GL step is checked through GlUtil, and the new texture stays bound on
     * return.
     */
    public static int generate2dTex(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(3553, texId);
        GlUtil.checkGlError("glBindTexture " + texId);
        GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, (Buffer)null);
        GLES20.glTexParameterf(3553, 10241, 9729.0F);
        GLES20.glTexParameterf(3553, 10240, 9729.0F);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        GlUtil.checkGlError("glTexParameter");
        return texId;
    }

    /**
     * Both queues are read and changed only under cacheTextureLock, and entries leave from the
     * front and join at the back. A dequeued entry is in neither queue until it is enqueued again,
     * and destroyPool deletes only the textures in a queue at that moment.
     */
    public static class CacheTexturePool {
        private LinkedList<CacheTexture> cacheNotUsed;
        private LinkedList<CacheTexture> cacheUsed;
        private final Object cacheTextureLock = new Object();
        private long dropFrameCount = 0L;

        /**
         * Every texture starts in the free queue with timestamp and both fences at -1, the value
         * the pool treats as no fence.
         */
        public CacheTexturePool(int bufNums, int width, int height) {
            this.cacheNotUsed = new LinkedList();
            this.cacheUsed = new LinkedList();

            for(int i = 0; i < bufNums; ++i) {
                int textureId = TextureHelper.generate2dTex(width, height);
                this.cacheNotUsed.addLast(new CacheTexture(textureId, -1L, -1L, -1L));
            }

        }

        /**
         * Used entries may still hold an acquire fence and free ones a release fence; each fence
         * is deleted along with its texture. This must run on the GL thread that created the
         * textures.
         */
        public void destroyPool() {
            int[] texId = new int[1];

            for(CacheTexture cacheTexture = this.dequeueUsed(); cacheTexture != null; cacheTexture = this.dequeueUsed()) {
                if (cacheTexture.acquireFence != -1L) {
                    GLES30.glDeleteSync(cacheTexture.acquireFence);
                    cacheTexture.acquireFence = -1L;
                }

                texId[0] = cacheTexture.texId;
                GLES20.glDeleteTextures(1, texId, 0);
            }

            for(CacheTexture cacheTexture = this.dequeueNotUsed(); cacheTexture != null; cacheTexture = this.dequeueNotUsed()) {
                if (cacheTexture.releaseFence != -1L) {
                    GLES30.glDeleteSync(cacheTexture.releaseFence);
                    cacheTexture.releaseFence = -1L;
                }

                texId[0] = cacheTexture.texId;
                GLES20.glDeleteTextures(1, texId, 0);
            }

        }

        public CacheTexture dequeueNotUsed() {
            synchronized(this.cacheTextureLock) {
                return this.cacheNotUsed.size() > 0 ? (CacheTexture)this.cacheNotUsed.removeFirst() : null;
            }
        }

        public void enqueuNotUsed(CacheTexture cacheTexture) {
            synchronized(this.cacheTextureLock) {
                this.cacheNotUsed.addLast(cacheTexture);
            }
        }

        public int notUsedSize() {
            synchronized(this.cacheTextureLock) {
                return this.cacheNotUsed.size();
            }
        }

        public void enqueueUsed(CacheTexture cacheTexture) {
            synchronized(this.cacheTextureLock) {
                this.cacheUsed.addLast(cacheTexture);
            }
        }

        public int usedSize() {
            synchronized(this.cacheTextureLock) {
                return this.cacheUsed.size();
            }
        }

        public CacheTexture dequeueUsed() {
            synchronized(this.cacheTextureLock) {
                return this.cacheUsed.size() > 0 ? (CacheTexture)this.cacheUsed.removeFirst() : null;
            }
        }

        public CacheTexture peekFirstUsed() {
            synchronized(this.cacheTextureLock) {
                return this.cacheUsed.size() > 0 ? (CacheTexture)this.cacheUsed.peekFirst() : null;
            }
        }

        public CacheTexture peekLastUsed() {
            synchronized(this.cacheTextureLock) {
                return this.cacheUsed.size() > 0 ? (CacheTexture)this.cacheUsed.peekLast() : null;
            }
        }

        /**
         * Trims the used queue from its oldest end until at most num entries remain, deleting any
         * acquire fence and returning each entry to the free queue; for example, five used with
         * num = 2 moves the three oldest. A negative num changes nothing.
         */
        public void usedReset(int num) {
            synchronized(this.cacheTextureLock) {
                if (num >= 0) {
                    while(this.cacheUsed.size() > num) {
                        CacheTexture cacheTexture = (CacheTexture)this.cacheUsed.removeFirst();
                        if (cacheTexture.acquireFence != -1L) {
                            GLES30.glDeleteSync(cacheTexture.acquireFence);
                            cacheTexture.acquireFence = -1L;
                        }

                        this.cacheNotUsed.addLast(cacheTexture);
                    }

                    return;
                }
            }
        }

        /**
         * Finds the frame to show at timestampNs without removing it. An exact match wins;
         * otherwise the result is the newest entry not later than the target, found by walking the
         * used queue in order and stopping at the first later one. This assumes the queue is in
         * ascending timestamp order. For 10, 20, 30, a target of 25 gives 20, 40 gives 30, and 5
         * gives null because the first entry is already later.
         */
        public CacheTexture dequeueUsedWithTimeStamp(long timestampNs) {
            this.dropFrameCount = 0L;
            synchronized (this.cacheTextureLock) {
                int i = 0;
                CacheTexture tmpCache = null;

                for (CacheTexture cacheTexture : this.cacheUsed) {
                    if (cacheTexture.timestampNs == timestampNs) {
                        Log.d("debug_video", "want=" + timestampNs + ", index=" + i + ", item  time stamp=" + cacheTexture.timestampNs / 1000000);
                        return cacheTexture;
                    }
                    if (cacheTexture.timestampNs <= timestampNs) {
                        tmpCache = cacheTexture;
                        ++i;
                        continue;
                    }
                    if (tmpCache != null) {
                        return tmpCache;
                    }
                    break;
                }

                return tmpCache != null && tmpCache.timestampNs <= timestampNs ? tmpCache : null;
            }
        }

        public long getDropFrameCount() {
            return this.dropFrameCount;
        }

        /**
         * Lists each used entry, then each free one, with its texture id and timestamp, all read
         * under the lock so the snapshot is consistent.
         */
        public String dump() {
            String info = "";
            synchronized(this.cacheTextureLock) {
                if (this.cacheUsed.size() > 0) {
                    info = info + "cacheUsed=(";

                    for(int i = 0; i < this.cacheUsed.size(); ++i) {
                        info = info + ((CacheTexture)this.cacheUsed.get(i)).texId;
                        info = info + ", time=" + ((CacheTexture)this.cacheUsed.get(i)).timestampNs + ",";
                    }

                    info = info + ")";
                }

                if (this.cacheNotUsed.size() > 0) {
                    info = info + "cacheNotUsed=(";

                    for(int i = 0; i < this.cacheNotUsed.size(); ++i) {
                        info = info + ((CacheTexture)this.cacheNotUsed.get(i)).texId;
                        info = info + ", time=" + ((CacheTexture)this.cacheNotUsed.get(i)).timestampNs + ",";
                    }

                    info = info + ")";
                }

                return info;
            }
        }


        public void dumpFrameInfo(String tag) {
            synchronized(this.cacheTextureLock) {
                int i = 0;

                for (Iterator iterator = this.cacheUsed.iterator(); iterator.hasNext(); ++i) {
                    CacheTexture cacheTex = (CacheTexture) iterator.next();
                    // Divides by 1,000,000 to log nanoseconds as milliseconds.
                    LogUtils.d(tag + " dumpFrameInfo ts: " + cacheTex.timestampNs / 1000000 + " index " + i);
                }
            }
        }
    }

    /**
     * One pooled texture with its frame timestamp and sync fences; -1 in a fence field means none.
     */
    public static class CacheTexture {
        /**
         * In Android's column-major layout this scales y by -1 and translates y by 1, mapping y to
         * 1 - y, so 0.25 becomes 0.75.
         */
        public static float[] v_flip_mat = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F};
        public static float[] unit_mat = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
        public float[] mat;
        public int texOwner;
        public int useCount;
        public int texId;
        public long timestampNs;
        public long acquireFence;
        public long releaseFence;
        public long remoteTimestampNs;
        public long recvTimeMs;

        public CacheTexture(int id, long timestampMs, long accquireFence, long releaseFence) {
            this.mat = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            this.texId = id;
            this.timestampNs = timestampMs;
            this.acquireFence = accquireFence;
            this.releaseFence = releaseFence;
        }
    }
}
