/*
 * Defines the integer codes for annotation events, action phases, shape types, property changes,
 * ink styles, text font styles and undo, redo and clean operations, together with the data classes
 * these codes travel in. Annotation is the mutable record that AnnotationBuilder fills and
 * AnnotationTouchParams reads. AnnotationStatus holds tool settings, with getDefaultConfig and the
 * DEFAULT_CONFIG JSON string as two starting points. ResponseAoPrimitiveSet extends a scene
 * response header with an info object holding encoding and data strings.
 */
package com.lanlefen.usbfusion.model;

public class AnnotationProtocol {
    /**
     * Event codes are stored in Annotation.event by AnnotationBuilder.builder.
     */
    public static final int ANNOTATION_EVENT_ACTION = 0;
    public static final int ANNOTATION_EVENT_CHANGE_PROPERTY = 1;
    public static final int ANNOTATION_EVENT_CHANGE_SHAPE = 2;
    public static final int ANNOTATION_EVENT_OPERATION = 3;
    public static final int ANNOTATION_EVENT_CLEAR_PRIMITIVES = 4;
    /**
     * These action codes, like the font style and operation codes below, are static but not final.
     * They are therefore not compile-time constants and cannot be used as switch case labels.
     */
    public static char ANNOTATION_ACTION_DOWN = 0;
    public static char ANNOTATION_ACTION_MOVE = 1;
    public static char ANNOTATION_ACTION_UP = 2;
    public static char ANNOTATION_ACTION_CANCEL = 3;

    /**
     * Shape codes run from 0 to 10. fillTouchParams picks per-shape width and colour only for 3,
     * 4, 5 and 9.
     */
    public static final int ANNOTATION_SHAPE_UPDATE_TO_LINE = 0;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_RECT = 1;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_CIRCLE = 2;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_PATH = 3;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_ARROW = 4;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER = 5;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_ERASER = 6;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_TEXT = 7;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_LASERPOINTER = 8;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH = 9;
    public static final int ANNOTATION_SHAPE_UPDATE_TO_FLASHLIGHT = 10;

    /**
     * This code lies outside the 0 to 10 range used by real shapes.
     */
    public static final int ANNOTATION_SHAPE_UPDATE_TO_NONE = -1;

    /**
     * Property change codes are meant for Annotation.propertyType, which is set through
     * AnnotationBuilder.propType.
     */
    public static final int ANNOTATION_PROPERTY_CHANGE_STROKE_COLOR = 0;
    public static final int ANNOTATION_PROPERTY_CHANGE_FILL_COLOR = 1;
    public static final int ANNOTATION_PROPERTY_CHANGE_LINE_WIDTH = 2;
    public static final int ANNOTATION_PROPERTY_CHANGE_HIGHLIGHTER_WIDTH = 3;
    public static final int ANNOTATION_PROPERTY_CHANGE_ARROW_WIDTH = 4;
    public static final int ANNOTATION_PROPERTY_CHANGE_ERASER_WIDTH = 5;
    public static final int ANNOTATION_PROPERTY_CHANGE_INK_STYLE = 6;

    public static final int ANNOTATION_PROPERTY_STROKE_STYLE = 7;
    public static final int ANNOTATION_PROPERTY_CHANGE_PATH_WIDTH = 8;
    public static final int ANNOTATION_PROPERTY_CHANGE_PATH_COLOR = 9;
    public static final int ANNOTATION_PROPERTY_CHANGE_HIGHWRITER_COLOR = 10;
    public static final int ANNOTATION_PROPERTY_CHANGE_ARROWPATH_WIDTH = 11;
    public static final int ANNOTATION_PROPERTY_CHANGE_ARROWPATH_COLOR = 12;

    /**
     * Ink style values are stored in inkStyle, and getDefaultConfig uses INK_PERMANENT.
     */
    public static final int INK_PERMANENT = 0;
    public static final int INK_TEMPORARY = 1;

    public static int ANNOTATION_SHAPE_TEXT_FONT_STYLE_NORMAL = 0;
    public static int ANNOTATION_SHAPE_TEXT_FONT_STYLE_BOLD = 1;
    public static int ANNOTATION_SHAPE_TEXT_FONT_STYLE_ITALICS = 2;

    /**
     * Operation codes are meant for Annotation.operationType, which is set through
     * AnnotationBuilder.operateType.
     */
    public static int ANNOTATION_OPERATION_TYPE_UNDO = 0;
    public static int ANNOTATION_OPERATION_TYPE_REDO = 1;
    public static int ANNOTATION_OPERATION_TYPE_CLEAN = 2;

    /**
     * Any field not set here keeps its zero value, except boardMode, which starts at 2. The
     * pathWidth and pathColor values, which fillTouchParams reads for the default path shape,
     * follow lineWidth and the stroke colour. inkDuration is 2000 here but 5000 in DEFAULT_CONFIG.
     */
    public static AnnotationStatus getDefaultConfig(int color, int fillColor) {
        AnnotationStatus config = new AnnotationStatus();
        config.shapeType = ANNOTATION_SHAPE_UPDATE_TO_PATH;
        config.arrowWidth = 1;
        config.eraserWidth = 34;
        config.fillColor = fillColor;
        config.highlighterWidth = 20;
        config.inkDuration = 2000;
        config.inkStyle = INK_PERMANENT;
        config.strokeColor = color;
        config.lineWidth = 2;
        config.pathWidth = config.lineWidth;
        config.pathColor = color;
        return config;
    }

    /**
     * getData returns null for a response without info.
     */
    public static class ResponseAoPrimitiveSet extends SceneProtocol.ResponseHeader {
        ResponseInfo info;

        public static class ResponseInfo {
            String encoding;
            String data;
        }

        public String getData() {
            return info == null ? null : info.data;
        }
    }

    /**
     * Carries two parallel groups of settings. propertyData holds property changes as ints, while
     * the flat snake_case fields from shape_type to use_stroke hold per-touch values for
     * convertParams. shapeType and shape_type are separate fields that only
     * AnnotationBuilder.shapeType sets together.
     */
    public static class Annotation {
        public int event;
        public int actionType;
        public int x, y;
        public int pressure;
        public boolean noteMode;
        public int nodeMode;
        public long timeStamp;
        public int propertyType;
        public PropertyData propertyData;
        public int operationType;

        public int shapeType;
        public int shape_type;
        public int line_width;
        /**
         * The colours here are long, unlike the int colours in PropertyData, so they keep values
         * above Integer.MAX_VALUE.
         */
        public long stroke_color;
        public long fill_color;
        public int ink_duration;
        public int ink_style;
        public boolean use_stroke;
        public ShapeData shapeData;

        /**
         * Holds the geometry, angle and image payload of a text shape, filled through the
         * builder's text setters.
         */
        public static class ShapeData {
            public int x, y, width, height, angle, imageLength;
            public String imageData;
        }

        /**
         * Every field is an int: colours arrive already cast down from long, and useStroke is
         * stored as 1 or 0.
         */
        public static class PropertyData {
            public int lineWidth;
            public int pathWidth;
            public int pathColor;
            public int arrowpathWidth;
            public int arrowpathColor;
            public int highWriterColor;
            public int useStroke;
            public int lowerFactor;
            public int upperFactor;
            public int arrowWidth;
            public int eraserWidth;
            public int fillColor;
            public int alpha;
            public int strokeColor;
            public int inkDuration;
            public int inkStyle;
            public int highlighterWidth;
            public int lastSelectedShape;
        }
    }
    /**
     * Object.clone copies each field, and since every instance field is a primitive, the clone
     * shares no state with the original. The class implements Cloneable, so the catch branch that
     * returns this is not reached.
     */
    public static class AnnotationStatus implements Cloneable {
        /**
         * The keys match the field names below. Colour values such as 4294050047 exceed
         * Integer.MAX_VALUE (2147483647), which is why the colour fields are long.
         */
        public static final String DEFAULT_CONFIG = "{\"arrowWidth\":1,\"boardMode\":2,\"eraserWidth\":34,\"fillColor\":0,\"highlighterColor\":4294050047,\"highlighterWidth\":20,\"inkDuration\":5000,\"inkStyle\":0,\"laserpointerPosX\":500000,\"laserpointerPosY\":500000,\"lastSelectedShape\":0,\"lineWidth\":2,\"lowerFactor\":0,\"pathColor\":3978044671,\"pathWidth\":2,\"shapeType\":3,\"strokeColor\":3978044671,\"upperFactor\":1000000,\"useStroke\":false}";

        /**
         * fillTouchParams does not read this field and takes the shape from the annotation manager
         * instead.
         */
        public long shapeType;
        public int arrowWidth;
        public int lineWidth;
        public int eraserWidth;
        public long fillColor;
        public long strokeColor;
        public int highlighterWidth;
        public int inkStyle;
        public int inkDuration;
        public int laserpointerPosX;
        public int laserpointerPosY;
        /**
         * Starts at 2, the same value DEFAULT_CONFIG gives, and getDefaultConfig leaves it there.
         */
        public int boardMode = 2;
        public boolean useStroke;
        public int lowerFactor;
        public int upperFactor;
        public long highlighterColor;
        public long pathColor;
        public int pathWidth;
        public long arrowpathColor;
        public int arrowpathWidth;
        public int lastSelectedShape;

        @Override
        public AnnotationStatus clone() {
            try {
                return (AnnotationStatus) super.clone();
            } catch (CloneNotSupportedException e) {
                return this;
            }
        }

        /**
         * Lists all 21 instance fields, so a new field needs adding here to show in logs.
         */
        @Override
        public String toString() {
            return "AnnotationStatus{" +
                    "shapeType=" + shapeType +
                    ", strokeColor=" + strokeColor +
                    ", fillColor=" + fillColor +
                    ", lineWidth=" + lineWidth +
                    ", arrowWidth=" + arrowWidth +
                    ", eraserWidth=" + eraserWidth +
                    ", highlighterWidth=" + highlighterWidth +
                    ", inkStyle=" + inkStyle +
                    ", inkDuration=" + inkDuration +
                    ", laserpointerPosX=" + laserpointerPosX +
                    ", laserpointerPosY=" + laserpointerPosY +
                    ", boardMode=" + boardMode +
                    ", useStroke=" + useStroke +
                    ", lowerFactor=" + lowerFactor +
                    ", upperFactor=" + upperFactor +
                    ", highlighterColor=" + highlighterColor +
                    ", pathColor=" + pathColor +
                    ", pathWidth=" + pathWidth +
                    ", arrowpathColor=" + arrowpathColor +
                    ", arrowpathWidth=" + arrowpathWidth +
                    ", lastSelectedShape=" + lastSelectedShape +
                    '}';
        }
    }
}
