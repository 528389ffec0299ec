package com.lanlefen.usbfusion.core.gles;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of one 2D shape, two floats per vertex. Positions are in
 * normalized device coordinates (-1..1, y up), texture coordinates in 0..1.
 */
public class Drawable2d {
    private static final int SIZEOF_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;
    private static final int TEXTURE_COORDS_PER_VERTEX = 2;

    /**
     * The whole texture, in the vertex order of rect(): bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] FULL_TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Whole screen, its quarters and halves. Each shows the whole texture.
     */
    public enum Prefab {
        FULL_RECTANGLE, TOP_RIGHT_RECTANGLE, BOTTOM_LEFT_RECTANGLE, BOTTOM_RIGHT_RECTANGLE,
        LEFT_RECTANGLE, RIGHT_RECTANGLE
    }

    private FloatBuffer mVertexArray;
    private FloatBuffer mTexCoordArray;
    private int mVertexCount;

    public Drawable2d(Prefab shape) {
        float[] vertices;
        switch (shape) {
            case TOP_RIGHT_RECTANGLE:
                vertices = rect(0.0f, 0.0f, 1.0f, 1.0f);
                break;
            case BOTTOM_LEFT_RECTANGLE:
                vertices = rect(-1.0f, -1.0f, 0.0f, 0.0f);
                break;
            case BOTTOM_RIGHT_RECTANGLE:
                vertices = rect(0.0f, -1.0f, 1.0f, 0.0f);
                break;
            case LEFT_RECTANGLE:
                vertices = rect(-1.0f, -1.0f, 0.0f, 1.0f);
                break;
            case RIGHT_RECTANGLE:
                vertices = rect(0.0f, -1.0f, 1.0f, 1.0f);
                break;
            case FULL_RECTANGLE:
            default:
                vertices = rect(-1.0f, -1.0f, 1.0f, 1.0f);
                break;
        }
        init(vertices, FULL_TEXTURE_COORDS);
    }

    /**
     * A rectangle given as fractions of the screen measured from its top-left corner, for example
     * (0.5, 0, 0.5, 0.5) is the top-right quarter. It shows the whole texture.
     */
    public Drawable2d(float left, float top, float width, float height) {
        float x0 = left * 2.0f - 1.0f;
        float x1 = (left + width) * 2.0f - 1.0f;
        float yTop = 1.0f - top * 2.0f;
        float yBottom = 1.0f - (top + height) * 2.0f;
        init(rect(x0, yBottom, x1, yTop), FULL_TEXTURE_COORDS);
    }

    /**
     * Positions and texture coordinates as given, one (x, y) pair per vertex in each array.
     */
    public Drawable2d(float[] pos, float[] texCoord) {
        init(pos, texCoord);
    }

    private void init(float[] vertices, float[] texCoords) {
        mVertexArray = GlUtil.createFloatBuffer(vertices);
        mTexCoordArray = GlUtil.createFloatBuffer(texCoords);
        mVertexCount = vertices.length / COORDS_PER_VERTEX;
    }

    /**
     * Triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static float[] rect(float left, float bottom, float right, float top) {
        return new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        };
    }

    FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    int getVertexCount() {
        return mVertexCount;
    }

    int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    int getVertexStride() {
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    int getTexCoordStride() {
        return TEXTURE_COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }
}
