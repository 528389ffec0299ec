/*
 * Holds four coordinate arrays of eight floats each, the vertex and texture coordinates for a
 * template and for a source, plus a stencil depth value.
 */
package com.lanlefen.usbfusion.model;

public class OpenGLCoordInfo {

    public float[] templateVertexCoord = new float[8];
    public float[] templateTextureCoord = new float[8];
    public float[] srcVertexCoord = new float[8];
    public float[] srcTextureCoord = new float[8];

    public int stencilDepth;

    @Override
    public String toString() {
        // Prints only the two source arrays; the template arrays and stencilDepth are left out of
        // the output.
        StringBuilder result = new StringBuilder();
        result.append("OpenGLCoordInfo:");
        result.append(" srcVertexCoord=");
        for (float v : srcVertexCoord) {
            result.append(v).append(" ");
        }

        result.append(" srcTextureCoord=");
        for (float v : srcTextureCoord) {
            result.append(v).append(" ");
        }
        return result.toString();
    }
}
