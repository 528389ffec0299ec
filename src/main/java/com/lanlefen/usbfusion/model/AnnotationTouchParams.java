/*
 * Flat touch record in which @SerializedName maps each field to a snake_case Gson key, filled from
 * an AnnotationProtocol.Annotation by convertParams.
 */
package com.lanlefen.usbfusion.model;

import com.google.gson.annotations.SerializedName;

public class AnnotationTouchParams {
    @SerializedName("action_type")
    public int actionType;
    @SerializedName("x")
    public int x;
    @SerializedName("y")
    public int y;
    @SerializedName("pressure")
    public int pressure;
    @SerializedName("time_stamp")
    public long timeStamp;
    @SerializedName("renderer_id")
    public long rendererId;

    @SerializedName("shape_type")
    public long shapeType;
    @SerializedName("stroke_color")
    public long strokeColor;
    @SerializedName("fill_color")
    public long fillColor;
    @SerializedName("line_width")
    public int lineWidth;
    @SerializedName("ink_style")
    public int inkStyle;
    @SerializedName("ink_duration")
    public int inkDuration;
    @SerializedName("use_stroke")
    public boolean useStroke;

    /**
     * Copies the action, position, pressure and timestamp fields plus the flat snake_case fields.
     * event, propertyData and shapeData are not carried over. shapeType comes from shape_type,
     * which only fillTouchParams or shapeType(int) set.
     */
    public static AnnotationTouchParams convertParams(AnnotationProtocol.Annotation annotation) {
        AnnotationTouchParams params = new AnnotationTouchParams();
        params.actionType = annotation.actionType;
        params.x = annotation.x;
        params.y = annotation.y;
        params.pressure = annotation.pressure;
        params.timeStamp = annotation.timeStamp;
        // Every converted record gets rendererId -2 instead of a value taken from the annotation.
        params.rendererId = -2;
        params.shapeType = annotation.shape_type;
        params.strokeColor = annotation.stroke_color;
        params.fillColor = annotation.fill_color;
        params.lineWidth = annotation.line_width;
        params.inkStyle = annotation.ink_style;
        params.inkDuration = annotation.ink_duration;
        params.useStroke = annotation.use_stroke;
        return params;
    }
}
