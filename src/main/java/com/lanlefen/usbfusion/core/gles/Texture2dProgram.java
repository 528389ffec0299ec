package com.lanlefen.usbfusion.core.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A GL program that draws a texture over a Drawable2d. Must be created, used and released on a
 * thread with a current GL context.
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";

    /**
     * TEXTURE_2D samples a 2D texture, TEXTURE_EXT an external (SurfaceTexture) texture.
     * TEXTURE_2D_STENCIL draws only the shape, for writing stencil masks with colour writes off.
     */
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT, TEXTURE_2D_STENCIL
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // The colour is never written (the caller turns colour writes off); only coverage counts.
    private static final String FRAGMENT_SHADER_STENCIL =
            "precision mediump float;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(1.0);\n" +
            "}\n";

    private final ProgramType mProgramType;
    private final int mTextureTarget;
    private int mProgramHandle;
    private int muMVPMatrixLoc;
    private int muTexMatrixLoc;
    private int maPositionLoc;
    private int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
        String fragmentShader;
        switch (programType) {
            case TEXTURE_EXT:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                fragmentShader = FRAGMENT_SHADER_EXT;
                break;
            case TEXTURE_2D_STENCIL:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_STENCIL;
                break;
            case TEXTURE_2D:
            default:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_2D;
                break;
        }
        mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program " + programType);
        }

        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        GlUtil.checkLocation(maPositionLoc, "aPosition");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
        // The stencil shader reads no texture, so the linker may drop these two (location -1).
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        if (programType != ProgramType.TEXTURE_2D_STENCIL) {
            GlUtil.checkLocation(maTextureCoordLoc, "aTextureCoord");
            GlUtil.checkLocation(muTexMatrixLoc, "uTexMatrix");
        }
    }

    /**
     * Deletes the program. The context it was made in must be current.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * A new texture for this program's target, with linear filtering and clamped edges. It is left
     * bound.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GlUtil.checkGlError("glBindTexture " + texId);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return texId;
    }

    /**
     * Draws the drawable's vertices with drawMode (GL_TRIANGLE_STRIP or GL_TRIANGLE_FAN), placing
     * them by mvpMatrix and sampling textureId through texMatrix.
     */
    void draw(int drawMode, float[] mvpMatrix, float[] texMatrix, Drawable2d drawable, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        if (muTexMatrixLoc >= 0) {
            GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        }

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, drawable.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
                drawable.getVertexStride(), drawable.getVertexArray());
        if (maTextureCoordLoc >= 0) {
            GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
            GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                    drawable.getTexCoordStride(), drawable.getTexCoordArray());
        }

        GLES20.glDrawArrays(drawMode, 0, drawable.getVertexCount());
        GlUtil.checkGlError("glDrawArrays " + mProgramType);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        if (maTextureCoordLoc >= 0) {
            GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        }
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
