/*
 * Builds one AnnotationProtocol.Annotation through chained calls. The constructor stamps the event
 * code and creates empty PropertyData and ShapeData objects. The setters then fill top-level
 * fields, property fields or text-shape fields. fillTouchParams asks MainManager's annotation
 * manager for the current shape type and copies the matching width and colour pair from an
 * AnnotationStatus into the flat snake_case fields that AnnotationTouchParams.convertParams later
 * reads. build hands back the builder's own Annotation without copying it, so setter calls made
 * after build still change the returned object.
 */
package com.lanlefen.usbfusion.model;

import com.lanlefen.usbfusion.controller.MainManager;

public class AnnotationBuilder {
    /**
     * This field is initialised before the constructor body runs, and Annotation's nested fields
     * start as null. The constructor's checks therefore always find both sub-objects unset and
     * create them.
     */
    private AnnotationProtocol.Annotation annotation = new AnnotationProtocol.Annotation();

    /**
     * The constructor is private, so instances come only from builder(event), and event is the one
     * field fixed at construction.
     */
    private AnnotationBuilder(int event) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        if (annotation.shapeData==null){
            annotation.shapeData=new AnnotationProtocol.Annotation.ShapeData();
        }
        annotation.event = event;
    }

    public static AnnotationBuilder builder(int event) {
        return new AnnotationBuilder(event);
    }

    /**
     * Uses the manager's current shape type, not any value passed to shapeType, and writes it to
     * shape_type. Only shapes 3, 4, 5 and 9 get their own width and colour. For example, shape 4
     * (arrow) takes arrowWidth with the shared strokeColor, while 0 (line), 6 (eraser), 7 (text)
     * and every other value fall to the default of lineWidth and strokeColor.
     */
    public AnnotationBuilder fillTouchParams(AnnotationProtocol.AnnotationStatus params) {
        int shapeType = MainManager.getInstance().getAnnotationManager().getCurrentShapeType();
        this.annotation.shape_type = shapeType;
        switch (shapeType) {
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH:
                this.annotation.line_width = params.pathWidth;
                this.annotation.stroke_color = params.pathColor;
                break;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW:
                this.annotation.line_width = params.arrowWidth;
                this.annotation.stroke_color = params.strokeColor;
                break;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER:
                this.annotation.line_width = params.highlighterWidth;
                this.annotation.stroke_color = params.highlighterColor;
                break;
            case AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH:
                this.annotation.line_width = params.arrowpathWidth;
                this.annotation.stroke_color = params.arrowpathColor;
                break;
            default:
                this.annotation.line_width = params.lineWidth;
                this.annotation.stroke_color = params.strokeColor;
                break;
        }

        // These four values are copied whatever the shape, straight from the status into the flat
        // fields.
        this.annotation.use_stroke = params.useStroke;
        this.annotation.ink_style = params.inkStyle;
        this.annotation.ink_duration = params.inkDuration;
        this.annotation.fill_color = params.fillColor;
        return this;
    }

    /**
     * The char code, such as ANNOTATION_ACTION_MOVE = 1, is widened to the int actionType field.
     */
    public AnnotationBuilder actionType(char actionType) {
        this.annotation.actionType = actionType;
        return this;
    }

    /**
     * Writes the int nodeMode field. The boolean noteMode field of Annotation is left unchanged
     * here.
     */
    public AnnotationBuilder noteMode(int nodeMode) {
        this.annotation.nodeMode = nodeMode;
        return this;
    }

    public AnnotationBuilder x(int x) {
        this.annotation.x = x;
        return this;
    }

    public AnnotationBuilder y(int y) {
        this.annotation.y = y;
        return this;
    }

    public AnnotationBuilder pressure(int pressure) {
        this.annotation.pressure = pressure;
        return this;
    }

    public AnnotationBuilder ts(long ts) {
        this.annotation.timeStamp = ts;
        return this;
    }

    public AnnotationBuilder propType(int type) {
        this.annotation.propertyType = type;
        return this;
    }

    /**
     * The constructor always creates propertyData and nothing resets it, so this null check and
     * its repeats never fire. Setters without the check, such as arrowWidth, rely on that.
     */
    public AnnotationBuilder lineWidth(int lineWidth) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.lineWidth = lineWidth;
        return this;
    }

    public AnnotationBuilder pathWidth(int pathWidth) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.pathWidth = pathWidth;
        return this;
    }

    /**
     * The long colour is cast to int, which keeps only its low 32 bits. For example, 4294967295L
     * becomes -1, and 3978044671 becomes -316922625.
     */
    public AnnotationBuilder pathColor(long pathColor) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.pathColor = (int) pathColor;
        return this;
    }

    public AnnotationBuilder arrowpathWidth(int arrowpathWidth) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.arrowpathWidth = arrowpathWidth;
        return this;
    }

    public AnnotationBuilder arrowpathColor(long arrowpathColor) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.arrowpathColor = (int) arrowpathColor;
        return this;
    }

    public AnnotationBuilder highWriterColor(long pathColor) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.highWriterColor = (int) pathColor;
        return this;
    }

    public AnnotationBuilder useStroke(boolean useStroke) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        // PropertyData stores the flag as an int, 1 for true and 0 for false.
        annotation.propertyData.useStroke = useStroke ? 1 : 0;
        return this;
    }

    public AnnotationBuilder lowerFactor(int lowerFactor) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.lowerFactor = lowerFactor;
        return this;
    }

    public AnnotationBuilder upperFactor(int upperFactor) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.upperFactor = upperFactor;
        return this;
    }

    public AnnotationBuilder arrowWidth(int arrowWidth) {
        annotation.propertyData.arrowWidth = arrowWidth;
        return this;
    }

    public AnnotationBuilder eraserWidth(int eraserWidth) {
        annotation.propertyData.eraserWidth = eraserWidth;
        return this;
    }

    public AnnotationBuilder fillColor(int fillColor) {
        annotation.propertyData.fillColor = fillColor;
        return this;
    }

    public AnnotationBuilder inkStyle(int inkStyle) {
        annotation.propertyData.inkStyle = inkStyle;
        return this;
    }

    public AnnotationBuilder inkDuration(int inkDuration) {
        annotation.propertyData.inkDuration = inkDuration;
        return this;
    }

    public AnnotationBuilder alpha(int alpha) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.alpha = alpha;
        return this;
    }

    public AnnotationBuilder strokeColor(int strokeColor) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.strokeColor = strokeColor;
        return this;
    }

    public AnnotationBuilder highlighterWidth(int highlighterWidth) {
        if (annotation.propertyData == null) {
            annotation.propertyData = new AnnotationProtocol.Annotation.PropertyData();
        }
        annotation.propertyData.highlighterWidth = highlighterWidth;
        return this;
    }

    public AnnotationBuilder lastSelectedShape(int lastSelectedShape) {
        annotation.propertyData.lastSelectedShape = lastSelectedShape;
        return this;
    }

    public AnnotationBuilder operateType(int type) {
        annotation.operationType = type;
        return this;
    }

    /**
     * Sets both shapeType and shape_type, and shape_type is the one convertParams copies. Order
     * matters because fillTouchParams overwrites shape_type with the manager's type. Calling
     * shapeType after fillTouchParams keeps the given value, while calling it before loses it.
     */
    public AnnotationBuilder shapeType(int type) {
        annotation.shapeType = type;
        annotation.shape_type = type;
        return this;
    }
    /**
     * The text setters write into the ShapeData created by the constructor and carry no null
     * check.
     */
    public AnnotationBuilder textX(int x) {
        annotation.shapeData.x= x;
        return this;
    }
    public AnnotationBuilder textY(int y) {
        annotation.shapeData.y= y;
        return this;
    }
    public AnnotationBuilder textWidth(int width) {
        annotation.shapeData.width= width;
        return this;
    }
    public AnnotationBuilder textHeight(int height) {
        annotation.shapeData.height= height;
        return this;
    }
    public AnnotationBuilder textAngle(int angle) {
        annotation.shapeData.angle= angle;
        return this;
    }
    public AnnotationBuilder textImageData(String imageData) {
        annotation.shapeData.imageData= imageData;
        return this;
    }
    public AnnotationBuilder textImageSize(int imageLength) {
        annotation.shapeData.imageLength= imageLength;
        return this;
    }


    /**
     * Returns the live instance held by this builder, so reusing the builder mutates annotations
     * already returned.
     */
    public AnnotationProtocol.Annotation build() {
        return annotation;
    }
}
