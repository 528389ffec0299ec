/*
 * Keeps a native annotation engine in step with the app: it creates, resizes and releases the
 * engine, forwards touch, shape, property and operation events to it, and mirrors the chosen tool
 * settings in a status object that is saved as JSON in shared preferences. Touch events enter
 * through onAnnotationEvent, which throttles moves, draws them natively, and for line, rectangle,
 * circle, arrow and laser-pointer tools passes only the down and up points on through the command
 * manager. Status supplied before init is held and replayed once init runs. One lock object guards
 * the mInit flag and the native init, teardown, event and sync calls. A registered Runnable is run
 * after events and clears, on the 21st draw and every 20th draw after that, and 200 ms after a
 * primitive-set reply, so a listener can refresh.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.AnnotationTouchParams;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements Receiver so that handleReceive can react to the reply started by
 * requestAoPrimitiveSet.
 */
public class AnnotationManager implements Receiver {

    /**
     * Static flag that onAnnotationEvent returns for every event it does not drop itself; Java
     * defaults it to false.
     */
    public static boolean mFilterServerCommand;

    /**
     * The four shapes getLastSelectedShape will report; any other stored value makes that method
     * return 0.
     */
    private static final List<Integer> ANNOTATION_SHAPE_LIST = new ArrayList<Integer>(){{
        add(AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LINE);
        add(AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_RECT);
        add(AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_CIRCLE);
        add(AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW);
    }};

    /**
     * Current tool settings; null until updateStatus or recoverAnnotationConfig supplies one. Most
     * readers check for null first, the private sync path asserts it, and saveConfig serializes
     * whatever is held.
     */
    private AnnotationProtocol.AnnotationStatus mAnnotationStatus;
    /**
     * When false, onAnnotationEvent forwards nothing to native code and updates no status, but
     * still runs the changed action and returns mFilterServerCommand.
     */
    public static boolean mUseLocalAnnotation = true;
    /**
     * Chooses how touch actions reach native code: true sends the whole event converted to
     * AnnotationTouchParams as JSON, false sends only the action type and x, y.
     */
    public static boolean mUseStylePen = true;
    /**
     * Set true only inside init under the lock and cleared by deInit; many entry points skip their
     * native work while it is false.
     */
    private boolean mInit = false;
    /**
     * Marks that a status arrived before init, so init replays it through the private
     * updateStatus. Nothing in this class sets it back to false.
     */
    private boolean mNeedSyncStatus = false;
    /**
     * Guards mInit together with the native init, resize, teardown, event and config-sync calls,
     * so none of them interleave.
     */
    private final Object lock = new Object();
    /**
     * One-shot task run at the end of init and then cleared, so it runs at most once per
     * assignment.
     */
    private Runnable setPrimitiveAction;
    private Runnable mAoChangedAction;
    /**
     * Paired with the count below: draw runs the changed action once the count reaches this total,
     * giving a forced refresh on the 21st draw and every 20th draw after it.
     */
    private int mForceFlushTotal = 20;
    private int mForceFlushCount = 0;

    /**
     * Tool chosen most recently by a change-shape event or a status sync; it decides which touch
     * filtering applies and which properties notifyAnnotationProperty re-sends.
     */
    private int mCurrentShapeType;
    /**
     * Holds the same object the caller passed in, so later changes made to that event, such as the
     * laser-pointer rewrite in filterPointerAction, show through getLastActionAnnotation.
     */
    private AnnotationProtocol.Annotation mLastActionAnnotation;
    /**
     * Set by convertNoteMode before anything is sent, so it reflects the request even when the
     * restore path returns early.
     */
    public boolean isNoteMode;
    /**
     * Time in milliseconds of the last down or accepted move, the base for the 33 ms move
     * throttle.
     */
    private long lastMovePts;
    public boolean isDrawOn() {
        return isDrawOn;
    }

    public void setDrawOn(boolean drawOn) {
        isDrawOn = drawOn;
    }

    public boolean isDrawOn = true;

    /**
     * Creates the native engine once; repeated calls do nothing until deInit clears mInit. The
     * laser-pointer image is copied to disk first, so it exists when native init is handed the
     * laser source path. Pending status is then replayed, and last the one-shot primitive task
     * runs against an engine that already has the synced config.
     */
    public void init(int width, int height) {
        if (!mInit) {
            Log.d("debug_annotation", "AnnotationManager init width=" + width + " height=" + height);
            initAnnotationSource();
            synchronized (lock) {
                // mInit flips only after native init returns, under the same lock
                // onAnnotationEvent holds, so no event is forwarded to a half-built engine.
                MainManager.getInstance().getMainworkJNIBinder().JNIJTCInitAnnotation(width, height, Common.LASER_SOURCE_PATH);
                mInit = true;
            }

            // Because the pending flag is not cleared here, a later init after deInit replays the
            // held status again.
            if (mNeedSyncStatus) {
                updateStatus();
            }
            if (setPrimitiveAction != null) {
                setPrimitiveAction.run();
                setPrimitiveAction = null;
            }
        }
    }

    /**
     * Passes the new size to native code only when already initialized; a resize before init is
     * dropped, and the size given to init applies instead.
     */
    public void reSize(int width, int height){
        if (mInit) {
            Logger.d("AnnotationManager debug_annotation","reSize AnnotationManager deInit");
            synchronized (lock) {
                MainManager.getInstance().getMainworkJNIBinder().JNIJTCAnnotationResize(width, height);
            }
        }
    }

    /**
     * Releases the native engine and clears mInit but keeps the held status and pending flag, so
     * the next init restores the same config.
     */
    public void deInit() {
        if (mInit) {
            Logger.d("AnnotationManager debug_annotation","deInit AnnotationManager deInit");
            synchronized (lock) {
                MainManager.getInstance().getMainworkJNIBinder().JNIJTCDeInitAnnotation();
                mInit = false;
            }
        }
    }

    public boolean hasInit() {
        return mInit;
    }


    /**
     * Can differ from the stored status shapeType: a flashlight selection updates only this value.
     */
    public int getCurrentShapeType() {
        return mCurrentShapeType;
    }

    /**
     * True only for rectangle or circle, the tools with a fill color; false when no status is
     * held.
     */
    public boolean isSelectFillShape(){
        if(mAnnotationStatus == null){
            return false;
        }
        return mAnnotationStatus.shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_RECT
                || mAnnotationStatus.shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_CIRCLE;
    }

    public AnnotationProtocol.AnnotationStatus getCurrentStatus() {
        return mAnnotationStatus;
    }

    /**
     * Returns 0 when no status is held or the stored value is not line, rectangle, circle or
     * arrow; for example a stored highlighter id gives 0.
     */
    public int getLastSelectedShape(){
        if(mAnnotationStatus==null) return 0;
        int lastSelectedShape = mAnnotationStatus.lastSelectedShape;
        Logger.d("AnnotationManager","getLastSelectedShape mAnnotationStatus.lastSelectedShape " + lastSelectedShape);
        if(!ANNOTATION_SHAPE_LIST.contains(lastSelectedShape)) return 0;
        return lastSelectedShape;
    }

    /**
     * Copies the bundled laser_pointer.png asset to LASER_SOURCE_FILE once; if the file already
     * exists nothing is read, so an existing copy is never replaced.
     */
    private void initAnnotationSource() {
        if (!FileUtils.isFileExists(Common.LASER_SOURCE_FILE)) {
            InputStream is = null;
            try {
                is = CustomApplication.getContext().getAssets().open("laser_pointer.png");

            } catch (IOException e) {
                e.printStackTrace();
            }

            // createOrExistsFile makes the parent folders and the empty file before
            // FileOutputStream opens it.
            FileUtils.createOrExistsFile(Common.LASER_SOURCE_FILE);
            File file = new File(Common.LASER_SOURCE_FILE);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            int read = -1;
            try {
                is.available();
            } catch (IOException e) {
                e.printStackTrace();
            }

            LogUtils.d("debug_ftp", "storeFile 2");
            try {
                // Reads in chunks of the shared 1024-byte buffer until read returns -1. A
                // zero-length read falls back to a single-byte read so the loop still advances,
                // and -1 from that read also ends the copy.
                while (true) {
                    if (!((read = is.read(buffer)) != -1)) break;
                    if (read == 0) {
                        int i = is.read();
                        if (i < 0) {
                            break;
                        }
                        fos.write(i);
                    } else {
                        fos.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
            }
            try {
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one incoming event under the lock. It returns true when a move is throttled or the
     * shape filter drops the action, and in those two cases returns before the changed action
     * runs; every other path runs the changed action and returns mFilterServerCommand. Nothing is
     * applied locally unless mUseLocalAnnotation and mInit are both true.
     */
    public boolean onAnnotationEvent(AnnotationProtocol.Annotation annotation) {
        synchronized (lock) {

            if (mUseLocalAnnotation && mInit) {
                switch (annotation.event) {
                    case AnnotationProtocol.ANNOTATION_EVENT_ACTION:
                        // Throttling comes before native forwarding, so a dropped move never
                        // reaches the engine and never becomes mLastActionAnnotation.
                        if (filterMoveActionLimit(annotation)) {
                            return true;
                        }
                        if (mUseStylePen) {
                            AnnotationTouchParams params = AnnotationTouchParams.convertParams(annotation);
                            Logger.d("debug_annotation","ANNOTATION_EVENT_ACTION" + " GsonUtils.toJson(params) " + GsonUtils.toJson(params));
                            MainManager.getInstance().getMainworkJNIBinder().JNIJTCHandleAnnotationTouchWithParams(GsonUtils.toJson(params));
                        } else {
                            MainManager.getInstance().getMainworkJNIBinder().JNIJTCHandleAnnotationTouch(annotation.actionType, annotation.x, annotation.y);
                        }
                        // The action is drawn natively before filterShapeAction runs, so filtering
                        // changes only what is relayed through the command manager and what this
                        // method returns, not the local stroke.
                        mLastActionAnnotation = annotation;
                        if (filterShapeAction(annotation)) {
                            return true;
                        }
                        break;
                    case AnnotationProtocol.ANNOTATION_EVENT_CHANGE_SHAPE:
                        // Text is not sent as a native shape, so a text selection skips the native
                        // call and leaves mCurrentShapeType as it was, but the last shape is still
                        // recorded and the config saved.
                        if (annotation.shapeType != AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_TEXT) {
                            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationShape(annotation.shapeType);
                            mCurrentShapeType = annotation.shapeType;
                            // A flashlight selection changes the active tool but not the stored
                            // shapeType, so the saved config keeps the previous drawing tool.
                            if (mAnnotationStatus != null && annotation.shapeType != AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_FLASHLIGHT) {
                                mAnnotationStatus.shapeType = annotation.shapeType;
                            }
                            LogUtils.d("debug_annotation ANNOTATION_EVENT_CHANGE_SHAPE mCurrentShapeType=" + mCurrentShapeType);
                        }
                        // Runs before the save so the persisted status already holds the updated
                        // lastSelectedShape.
                        setLastSelectedShape(annotation);
                        MainManager.getInstance().getAnnotationManager().saveConfig();
                        break;
                    case AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY:
                        // The native call is made even when no status is held; only the mirror
                        // update and the save need a status.
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationProperty(annotation.propertyType, annotation.propertyData);

                        if(mAnnotationStatus!=null){
                            // Each property type copies just its own fields into the status; an
                            // unknown type changes no field, but the status is still saved. The
                            // stroke style stores a boolean from the int flag, where 1 means true
                            // and any other value false.
                            switch (annotation.propertyType){
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_STROKE_COLOR:
                                    mAnnotationStatus.strokeColor = annotation.propertyData.strokeColor;
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_FILL_COLOR:
                                    mAnnotationStatus.fillColor = annotation.propertyData.fillColor;
                                    LogUtils.d("debug_annotation","fillColor=" + annotation.propertyData.fillColor);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_LINE_WIDTH:
                                    mAnnotationStatus.lineWidth = annotation.propertyData.lineWidth;
                                    LogUtils.d("debug_annotation","lineWidth=" + annotation.propertyData.lineWidth);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ERASER_WIDTH:
                                    mAnnotationStatus.eraserWidth = annotation.propertyData.eraserWidth;
                                    LogUtils.d("debug_annotation","eraserWidth=" + annotation.propertyData.eraserWidth);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_HIGHLIGHTER_WIDTH:
                                    mAnnotationStatus.highlighterWidth = annotation.propertyData.highlighterWidth;
                                    LogUtils.d("debug_annotation","highlighterWidth=" + annotation.propertyData.highlighterWidth);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROW_WIDTH:
                                    mAnnotationStatus.arrowWidth = annotation.propertyData.arrowWidth;
                                    LogUtils.d("debug_annotation","arrowWidth=" + annotation.propertyData.arrowWidth);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_PATH_WIDTH:
                                    mAnnotationStatus.pathWidth = annotation.propertyData.pathWidth;
                                    LogUtils.d("debug_annotation","pathWidth=" + annotation.propertyData.pathWidth);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE:
                                    mAnnotationStatus.useStroke = annotation.propertyData.useStroke == 1;
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE:
                                    mAnnotationStatus.inkStyle = annotation.propertyData.inkStyle;
                                    mAnnotationStatus.inkDuration = annotation.propertyData.inkDuration;
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_PATH_COLOR:
                                    mAnnotationStatus.pathColor = annotation.propertyData.pathColor;
                                    LogUtils.d("debug_annotation","pathColor=" + annotation.propertyData.pathColor);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_HIGHWRITER_COLOR:
                                    mAnnotationStatus.highlighterColor = annotation.propertyData.highWriterColor;
                                    LogUtils.d("debug_annotation","highWriterColor=" + annotation.propertyData.highWriterColor);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROWPATH_WIDTH:
                                    mAnnotationStatus.arrowpathWidth = annotation.propertyData.arrowpathWidth;
                                    LogUtils.d("debug_annotation","arrowpathWidth=" + annotation.propertyData.arrowpathWidth);
                                    break;
                                case AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROWPATH_COLOR:
                                    mAnnotationStatus.arrowpathColor = annotation.propertyData.arrowpathColor;
                                    LogUtils.d("debug_annotation","arrowpathColor=" + annotation.propertyData.arrowpathColor);
                                    break;
                            }
                            MainManager.getInstance().getAnnotationManager().saveConfig();
                        }

                        break;
                    case AnnotationProtocol.ANNOTATION_EVENT_OPERATION:
                        MainManager.getInstance().getMainworkJNIBinder().JNIJTCDoAnnotationOperate(annotation.operationType);
                        break;
                }
            }

            // The callback runs while the lock is held, so other threads entering locked methods
            // of this class wait until it returns.
            if (mAoChangedAction != null) {
                mAoChangedAction.run();
            }
            return mFilterServerCommand;
        }
    }

    /**
     * Records the shape as last selected only when it is line, rectangle, circle or arrow, then
     * writes the stored value into the event's propertyData either way. Example: choosing the
     * highlighter after a rectangle keeps the rectangle id and writes that id into the event.
     * propertyData must be non-null whenever a status is held.
     */
    private void setLastSelectedShape(AnnotationProtocol.Annotation annotation) {
        if(mAnnotationStatus !=null){
            if(annotation.shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_RECT
                    || annotation.shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LINE
                    || annotation.shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_CIRCLE
                    || annotation.shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW){
                mAnnotationStatus.lastSelectedShape = annotation.shapeType;
            }
            annotation.propertyData.lastSelectedShape =mAnnotationStatus.lastSelectedShape;
        }
        Log.e("AnnotationManager", "debug_annotation annotation shapeType:" + annotation.shapeType +
                " mAnnotationStatus.lastSelectedShape:"
                + (mAnnotationStatus == null ? null : mAnnotationStatus.lastSelectedShape));
    }

    /**
     * Only change-shape events trigger a re-send of the new tool's stored properties.
     */
    public void afterAnnotationEvent(AnnotationProtocol.Annotation annotation){
        if(annotation.event == AnnotationProtocol.ANNOTATION_EVENT_CHANGE_SHAPE){
            notifyAnnotationProperty();
        }
    }

    /**
     * Re-sends the stored width and colors for the current tool through MainManager so listeners
     * see that tool's settings. Arrow sends width and stroke color; line, rectangle and circle
     * send line width, fill and stroke color; highlighter, path and arrow-path send their own
     * width and color. Any other tool, or a missing status, sends nothing.
     */
    public void notifyAnnotationProperty() {
        Logger.d("AnnotationManager","debug_annotation notifyAnnotationProperty mCurrentShapeType " + mCurrentShapeType);
        if(mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW){
            if(mAnnotationStatus != null){
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROW_WIDTH)
                        .arrowWidth(mAnnotationStatus.arrowWidth).build(),true);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_STROKE_COLOR)
                        .strokeColor((int)mAnnotationStatus.strokeColor).build(),true);
            }
        }else if(mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LINE
                || mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_RECT
                || mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_CIRCLE){
            if(mAnnotationStatus != null){
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_LINE_WIDTH)
                        .lineWidth(mAnnotationStatus.lineWidth).build(),true);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_FILL_COLOR)
                        .fillColor((int)mAnnotationStatus.fillColor).build(),true);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_STROKE_COLOR)
                        .strokeColor((int)mAnnotationStatus.strokeColor).build(),true);
            }
        }else if(mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER){
            if(mAnnotationStatus != null){
                Logger.d("AnnotationManager","debug_annotation path afterAnnotationEvent" + " mAnnotationStatus " + mAnnotationStatus);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_HIGHLIGHTER_WIDTH)
                        .highlighterWidth(mAnnotationStatus.highlighterWidth).build(),true);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_HIGHWRITER_COLOR)
                        .highWriterColor(mAnnotationStatus.highlighterColor).build(),true);
            }else{
                Logger.e("AnnotationManager","debug_annotation afterAnnotationEvent","mAnnotationStatus is null.");
            }

        }else if(mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH){
            if(mAnnotationStatus != null){
                Logger.d("AnnotationManager","debug_annotation path afterAnnotationEvent" + " mAnnotationStatus " + mAnnotationStatus);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_PATH_WIDTH)
                        .pathWidth(mAnnotationStatus.pathWidth).build(),true);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_PATH_COLOR)
                        .pathColor(mAnnotationStatus.pathColor).build(),true);
            }else{
                Logger.e("AnnotationManager","debug_annotation afterAnnotationEvent","mAnnotationStatus is null.");
            }
        }else if(mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH){
            if(mAnnotationStatus != null){
                Logger.d("AnnotationManager","debug_annotation path afterAnnotationEvent" + " mAnnotationStatus " + mAnnotationStatus);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROWPATH_WIDTH)
                        .arrowpathWidth(mAnnotationStatus.arrowpathWidth).build(),true);
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                        .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_ARROWPATH_COLOR)
                        .arrowpathColor(mAnnotationStatus.arrowpathColor).build(),true);
            }else{
                Logger.e("AnnotationManager","debug_annotation afterAnnotationEvent","mAnnotationStatus is null.");
            }
        }
    }

    /**
     * First leaves laser-pointer mode by broadcasting a change to no shape. Then, only if
     * initialized, it sends a clear command through the command manager and posts a local
     * ClearPrimitiveEvent; the callback runs whether or not anything was cleared.
     */
    public void clearPrimitives() {
        if (mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LASERPOINTER) {
            MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_SHAPE)
                    .shapeType(AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_NONE).build(),true);
        }
        synchronized (lock) {
            if (mInit) {
                AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CLEAR_PRIMITIVES)
                        .build();
                MainManager.getInstance().getCommandManager().notifyAnnotation(annotation);
                EventBus.getDefault().post(new EventMessage.ClearPrimitiveEvent());
            }
        }

        if (mAoChangedAction != null) {
            mAoChangedAction.run();
        }
    }

    /**
     * Unlike clearPrimitives, it sends no command and does not leave laser mode; it only posts the
     * local clear and flashlight events, and only when initialized.
     */
    public void clearLocalPrimitives() {
        synchronized (lock) {
            if (mInit) {
                EventBus.getDefault().post(new EventMessage.ClearPrimitiveEvent());
                EventBus.getDefault().post(new EventMessage.ChangeFlashlightEvent());
            }
        }
        if (mAoChangedAction != null) {
            mAoChangedAction.run();
        }
    }

    /**
     * Copy buffer used only by initAnnotationSource.
     */
    private byte[] buffer = new byte[1024];
    /**
     * Reused holder for the last down event in the shape tools. filterPointerAction copies fields
     * into it rather than keeping the caller's object, and sends it on the matching up. shapeType
     * and propertyData are not among the copied fields.
     */
    private AnnotationProtocol.Annotation mTouchDownAnnotation = new AnnotationProtocol.Annotation();
    /**
     * For line, laser, rectangle, circle and arrow tools, moves return true and other actions go
     * to filterPointerAction. Every other tool returns false, so onAnnotationEvent falls through
     * to mFilterServerCommand.
     */
    private boolean filterShapeAction(AnnotationProtocol.Annotation annotation) {
        if (isFilterShapeType(mCurrentShapeType) || mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROW) {
            if (annotation.actionType == AnnotationProtocol.ANNOTATION_ACTION_MOVE) {
                return true;
            }else{
                return filterPointerAction(annotation);
            }
        }
        return false;
    }

    /**
     * Arrow is tested separately in filterShapeAction; the other four filtered tools use this
     * helper.
     */
    private boolean isFilterShapeType(int shapeType) {
        return shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LINE || shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LASERPOINTER
                || shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_RECT || shapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_CIRCLE;
    }

    // Drops move events that arrive less than 33 ms after the previous one.
    private boolean filterMoveActionLimit(AnnotationProtocol.Annotation annotation) {
        // A down resets the base so the first move after it is timed from the press. Example: down
        // at 1000 ms; a move at 1020 is dropped; a move at 1040 passes and sets the base to 1040;
        // a move at 1070 is dropped.
        if (annotation.actionType == AnnotationProtocol.ANNOTATION_ACTION_DOWN) {
            lastMovePts = TimeUtils.getNowMills();
        }else if (annotation.actionType == AnnotationProtocol.ANNOTATION_ACTION_MOVE) {
            long nowMills = TimeUtils.getNowMills();
            if(nowMills - lastMovePts < 33){
                return true;
            }
            lastMovePts = TimeUtils.getNowMills();
        }
        return false;
    }

    /**
     * Handles presses for the shape tools. On a down it saves a copy of the event, and in laser
     * mode rewrites the caller's event in place into a change to no shape and sends it; it returns
     * true. On an up, laser mode sends a change back to laser followed by a fresh down at the lift
     * point, while the other tools send the saved down; it returns false. Any other action type
     * returns true.
     */
    private boolean filterPointerAction(AnnotationProtocol.Annotation annotation){
        if(annotation.actionType == AnnotationProtocol.ANNOTATION_ACTION_DOWN) {
            mTouchDownAnnotation.event = annotation.event;
            mTouchDownAnnotation.actionType = annotation.actionType;
            mTouchDownAnnotation.x = annotation.x;
            mTouchDownAnnotation.y = annotation.y;
            mTouchDownAnnotation.pressure = annotation.pressure;
            mTouchDownAnnotation.timeStamp = annotation.timeStamp;
            mTouchDownAnnotation.shape_type = annotation.shape_type;
            mTouchDownAnnotation.stroke_color = annotation.stroke_color;
            mTouchDownAnnotation.fill_color = annotation.fill_color;
            mTouchDownAnnotation.line_width = annotation.line_width;
            mTouchDownAnnotation.ink_style = annotation.ink_style;
            mTouchDownAnnotation.ink_duration = annotation.ink_duration;
            mTouchDownAnnotation.use_stroke = annotation.use_stroke;

            // The caller's object itself is changed, so mLastActionAnnotation, which refers to it,
            // now reads as a change-shape event.
            if (mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LASERPOINTER) {
                annotation.event = AnnotationProtocol.ANNOTATION_EVENT_CHANGE_SHAPE;
                annotation.shapeType = AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_NONE;
                MainManager.getInstance().getCommandManager().notifyAnnotation(annotation);
            }
            return true;
        } else if (annotation.actionType == AnnotationProtocol.ANNOTATION_ACTION_UP) {
            if (mCurrentShapeType == AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LASERPOINTER) {
                // The order matters: the laser shape is re-selected first, then a down built from
                // only the up event's x and y follows it.
                AnnotationProtocol.Annotation changeShape = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_SHAPE)
                        .shapeType(AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_LASERPOINTER).build();
                MainManager.getInstance().getCommandManager().notifyAnnotation(changeShape);
                AnnotationProtocol.Annotation touchDown = AnnotationBuilder.builder(annotation.event)
                        .x(annotation.x).y(annotation.y).build();
                touchDown.actionType = AnnotationProtocol.ANNOTATION_ACTION_DOWN;
                MainManager.getInstance().getCommandManager().notifyAnnotation(touchDown);
            } else {
                // Sends the shared holder itself; the next down overwrites its fields.
                MainManager.getInstance().getCommandManager().notifyAnnotation(mTouchDownAnnotation);
            }
            return false;
        }
        return true;
    }

    /**
     * Passes the text bitmap size, range, colors and content straight to native code without
     * checking mInit.
     */
    public void setTextShape(int imgWidth, int imgHeight, int rangeStart, int rangeEnd, int color,
                             int background, byte[] content) {
        MainManager.getInstance().getMainworkJNIBinder().JNIJTCUpdateAnnotationText(
                imgWidth, imgHeight, rangeStart, rangeEnd,
                color, background, content);
    }

    /**
     * Renders one native frame when initialized, and counts frames to force a callback run on the
     * UI thread periodically. While no callback is set the count keeps growing, so the first draw
     * after one is set runs it at once.
     */
    public void draw() {
        if(mInit){
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCAnnotationDraw();
            if(mAoChangedAction!=null && mForceFlushCount >= mForceFlushTotal) {
                ThreadUtils.runOnUiThread(mAoChangedAction);
                mForceFlushCount = 0;
            }
            mForceFlushCount++;
        }
    }

    /**
     * Stores the status at once; if initialized it is pushed to native code now, otherwise init
     * pushes it later.
     */
    public void updateStatus(AnnotationProtocol.AnnotationStatus status) {
        Logger.i("debug_annotation","AnnotationManager", "updateStatus status:" + status
                + " mInit=" + mInit);
        mAnnotationStatus = status;
        if (mInit) {
            updateStatus();
        } else {
            mNeedSyncStatus = true;
        }
    }

    /**
     * Pushes the held status to native code: first the converted config, then the stroke style
     * with factor range 0 to 1000000, then mCurrentShapeType is taken from the status so touch
     * filtering follows the restored tool. It returns silently when not initialized and fails the
     * state check if no status is held.
     */
    private void updateStatus() {
        synchronized (lock) {
            if (!mInit) {
                return;
            }

            Assertions.checkState(mAnnotationStatus != null);
            // In debug builds the log carries a new Throwable, so the call stack shows what
            // triggered the sync.
            if (AppUtils.isAppDebug()) {
                Log.d("debug_annotation","updateStatus mAnnotationStatus="
                        + mAnnotationStatus, new Throwable());
            }

            AnnotationProtocol.AnnotationStatus annotationStatus = getConvertAnnotationStatus();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSyncAnnotationConfig(annotationStatus);
            AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                    .propType(AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE)
                    .useStroke(mAnnotationStatus.useStroke).lowerFactor(0).upperFactor(1000000).build();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationProperty(
                    AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE, annotation.propertyData
            );

            if (annotation.propertyType == AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE) {
                LogUtils.d("debug_inkStyle", "inkStyle=" + annotation.propertyData.inkStyle
                        + " inkDuration=" + annotation.propertyData.inkDuration);
            }
            mCurrentShapeType = (int) mAnnotationStatus.shapeType;
        }
    }


    /**
     * Does the same native sync as updateStatus, but assigns the status inside the lock. Before
     * init it only stores the status and sets the pending flag; after a sync it also leaves the
     * flag set.
     */
    public void recoverAnnotationConfig(AnnotationProtocol.AnnotationStatus annotationStatus) {
        Logger.d("debug_annotation","recoverAnnotationConfig start");
        synchronized (lock) {
            if (!mInit) {
                mAnnotationStatus = annotationStatus;
                mNeedSyncStatus = true;
                return;
            }
            mAnnotationStatus = annotationStatus;
            Assertions.checkState(mAnnotationStatus != null);
            AnnotationProtocol.AnnotationStatus convertAnnotationStatus = getConvertAnnotationStatus();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSyncAnnotationConfig(convertAnnotationStatus);
            AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                    .propType(AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE)
                    .useStroke(mAnnotationStatus.useStroke).lowerFactor(0).upperFactor(1000000).build();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationProperty(
                    AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE,annotation.propertyData
            );


            if (annotation.propertyType == AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE) {
                LogUtils.d("debug_inkStyle", "inkStyle=" + annotation.propertyData.inkStyle
                        + " inkDuration=" + annotation.propertyData.inkDuration);
            }

            mCurrentShapeType = (int) mAnnotationStatus.shapeType;
            Log.d("debug_annotation","ANNOTATION_EVENT_CHANGE_SHAPE recoverAnnotationConfig status=" + mAnnotationStatus);

            mNeedSyncStatus = true;
        }
    }

    /**
     * Builds the config native code receives. For path, arrow-path and highlighter, a clone gets
     * its strokeColor from the tool's own color, and for path and arrow-path also its lineWidth;
     * for any other tool the held object itself is returned. Example: path with pathColor P and
     * pathWidth 6 gives a clone with strokeColor P and lineWidth 6, with the assignments made on
     * the clone.
     */
    private AnnotationProtocol.AnnotationStatus getConvertAnnotationStatus() {

        AnnotationProtocol.AnnotationStatus result;
        if(mAnnotationStatus.shapeType==AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH||
                mAnnotationStatus.shapeType==AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_HIGHLIGHTER
                ||mAnnotationStatus.shapeType==AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH){
            result =mAnnotationStatus.clone();
            if(mAnnotationStatus.shapeType==AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_PATH){
                result.strokeColor = mAnnotationStatus.pathColor;
                result.lineWidth = mAnnotationStatus.pathWidth;
            }else if(mAnnotationStatus.shapeType==AnnotationProtocol.ANNOTATION_SHAPE_UPDATE_TO_ARROWPATH){
                result.strokeColor = mAnnotationStatus.arrowpathColor;
                result.lineWidth = mAnnotationStatus.arrowpathWidth;
            }else{
                result.strokeColor = mAnnotationStatus.highlighterColor;
            }
        }else{
            result = mAnnotationStatus;
        }

        return result;
    }

    /**
     * False when no status is held.
     */
    public boolean isUseStroke(){
        if(mAnnotationStatus == null) {
            return false;
        }
        return mAnnotationStatus.useStroke;
    }

    /**
     * Only when initialized: sends the stroke style change through the command manager and to
     * native code, then records it in the status if one is held. Nothing is saved to preferences
     * here.
     */
    public void switchStroke(boolean isUseStroke){
        synchronized (lock) {
            if (!mInit) {
                return;
            }
            AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                    .propType(AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE)
                    .useStroke(isUseStroke).lowerFactor(0).upperFactor(1000000).build();
            MainManager.getInstance().getCommandManager().notifyAnnotation(annotation);
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationProperty(
                    AnnotationProtocol.ANNOTATION_PROPERTY_STROKE_STYLE,annotation.propertyData
            );
            if (annotation.propertyType == AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE) {
                LogUtils.d("debug_inkStyle", "inkStyle=" + annotation.propertyData.inkStyle
                        + " inkDuration=" + annotation.propertyData.inkDuration);
            }
            if (mAnnotationStatus != null) {
                mAnnotationStatus.useStroke = isUseStroke;
            }
        }
    }

    /**
     * Entering note mode forces ink style 0 in native code, relays it through the command manager
     * and notifies MainManager. Leaving restores ink style and duration from the held status
     * without the MainManager notify. Neither path checks mInit or changes the held status. If no
     * status is held, leaving does nothing beyond setting isNoteMode.
     */
    public void convertNoteMode(boolean noteMode) {
        isNoteMode = noteMode;
        Log.d("debug_annotation","convertNoteMode noteMode=" + noteMode);
        if (noteMode) {
            AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                    .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE)
                    .inkStyle(0).build();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationProperty(
                    annotation.propertyType, annotation.propertyData
            );
            MainManager.getInstance().getCommandManager().notifyAnnotation(annotation);
            MainManager.getInstance().notifyAnnotation(annotation,true);
            if (annotation.propertyType == AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE) {
                LogUtils.d("debug_inkStyle", "inkStyle=" + annotation.propertyData.inkStyle
                        + " inkDuration=" + annotation.propertyData.inkDuration);
            }
        } else {
            if (mAnnotationStatus == null) {
                return;
            }
            AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(AnnotationProtocol.ANNOTATION_EVENT_CHANGE_PROPERTY)
                    .propType(AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE)
                    .inkStyle(mAnnotationStatus.inkStyle)
                    .inkDuration(mAnnotationStatus.inkDuration).build();
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetAnnotationProperty(
                    annotation.propertyType, annotation.propertyData
            );
            MainManager.getInstance().getCommandManager().notifyAnnotation(annotation);
            if (annotation.propertyType == AnnotationProtocol.ANNOTATION_PROPERTY_CHANGE_INK_STYLE) {
                LogUtils.d("debug_inkStyle", "inkStyle=" + annotation.propertyData.inkStyle
                        + " inkDuration=" + annotation.propertyData.inkDuration);
            }
        }
    }

    /**
     * Queries the native engine directly, with no mInit check.
     */
    public boolean canUndo() {
        return MainManager.getInstance().getMainworkJNIBinder().JNIJTCAoCanUndo();
    }

    public boolean canRedo() {
        return MainManager.getInstance().getMainworkJNIBinder().JNIJTCAoCanRedo();
    }

    /**
     * Stores the callback that onAnnotationEvent, both clear methods and draw run, and that
     * handleReceive schedules after a primitive-set reply; the first three skip it when it is
     * null.
     */
    public void setAoChangedAction(Runnable action) {
        mAoChangedAction = action;
    }

    /**
     * Hands the whole array and its length to native code; the array must be non-null because its
     * length is read.
     */
    public void setPrimitiveSet(byte[] primitiveSet) {
        MainManager.getInstance().getMainworkJNIBinder().JNIJTCSetPrimitiveSet(
                primitiveSet, primitiveSet.length
        );
    }

    /**
     * Passes this object alongside the caller's callback, so the request can reach handleReceive
     * below.
     */
    public void requestAoPrimitiveSet(Receiver callback) {
        MainManager.getInstance().getCommandManager().requestServerAoPrimitiveSet(callback, this);
    }

    /**
     * On the primitive-set request command, runs the changed action on the UI thread after 200 ms;
     * other commands are ignored.
     */
    @Override
    public void handleReceive(int command, String payload, Command extraData) {
        if (command == SceneProtocol.CMD_ANNOTATION_REQUEST_PRIMITIVE_SET) {
            ThreadUtils.runOnUiThreadDelayed(mAoChangedAction, 200L);
        }
    }

    public AnnotationProtocol.Annotation getLastActionAnnotation() {
        return mLastActionAnnotation;
    }

    /**
     * Saves the whole status as JSON in shared preferences; the event path calls it after each
     * shape change and after each property change made while a status is held.
     */
    public void saveConfig() {
        SharedPreferencesUtils.setAnnotationConfig(GsonUtils.toJson(mAnnotationStatus));
    }

    /**
     * Returns the same value as hasInit.
     */
    public boolean getmInit() {
        return mInit;
    }
}
