package com.lanlefen.usbfusion.ux.MainView;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Gravity;
import android.widget.RelativeLayout;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMovedEditTextView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRecordCountDownView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmSourceControlBar;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmTextInputView;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmWBControlView;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmMoreMenuDialog;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmAnnotationSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.Utils.MovedRelativeLayout;

/**
 * Main screen frame that routes header, bottom bar, whiteboard and text events to the UI
 * components and to MainManager.
 */
public class FrmMainView extends FrameHelper.AbsFrameEx implements Receiver, Handler.Callback, Dispatcher.Observer {
    private boolean mCancelNoteRecoverBoard = false;

    /**
     * Handler(Callback) binds to the creating thread's Looper, so this view must be constructed on
     * a Looper thread such as the main thread.
     */
    private Handler mHandler = new Handler(this);

    private MovedRelativeLayout mLayoutMain;
    private RelativeLayout mLayoutBackground;
    private GLSurfaceView mGLSurfaceView;
    private FrmTextInputView mFrmTextInputView;
    private FrmMovedEditTextView mFrmMovedEditTextView;
    private FrmWBControlView mFrmWBControlView;
    private FrmSourceControlBar mFrmSourceControlBar;
    private FrmRecordCountDownView mFrmRecordCountDownView;
    private FrmHeaderToolbar mFrmHeaderToolbar;
    private FrmBottomToolbar mFrmBottomToolbar;
    private FrmSideToolbar mFrmSideToolbar;
    private FrmPainterSettingPopup mFrmPainterSettingPopup;
    private FrmAnnotationSettingPopup mAnnotationSettingPopup;
    private FrmMoreMenuDialog mFrmMoreMenuDialog;

    private VideoControlManager mVideoControlManager;

    /**
     * Shared rectangle that is refilled by getGlobalVisibleRect before its values are used.
     */
    private Rect mPreviewRect = new Rect();

    private void dismissMoreMenuDialog() {
		if(mFrmMoreMenuDialog != null && mFrmMoreMenuDialog.isVisible()) {
			mFrmMoreMenuDialog.dismiss();
		}
    }

    /**
     * Every scene returns to watcher mode, and scene type 1 additionally closes the board.
     */
    public void changeToDefault(final int sceneType) {
        closeVisible(false, 1);
        changeToWatcher();
        if (sceneType == 1) {
            closeBoard();
        }
    }


    private void closeBoard() {
        Logger.d("FrmMainView", "closeBoard boardMode " + MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().boardMode);
        mFrmWBControlView.hidden();
        // Board mode 2 is also used by case 2 of handleWBControlEvent and the unselected path of
        // bottom event 5 to leave the board.
        MainManager.getInstance().notifyBoardMode(2);
        adaptBoardColor(2);
        mFrmBottomToolbar.cancelBoard();
    }

    private void changeToWatcher() {
        convertFullScreen(false);
        mFrmHeaderToolbar.changeToWatcher();
        mFrmBottomToolbar.changeToWatcher();
        mFrmSourceControlBar.changeToWatcher();
    }


    private void changeToOperator() {
        mFrmHeaderToolbar.changeToOperator();
        mFrmBottomToolbar.changeToOperator();
        mFrmSourceControlBar.changeToOperator();
        if(!MainManager.getInstance().getSceneManager().isEditing()) {
        	// Runs 100 ms later on mHandler, so isNoteMode is read at that time, not when the
        	// operator view is set up.
        	mHandler.postDelayed(() -> {
        		boolean isNoteMode = MainManager.getInstance().getAnnotationManager().isNoteMode;
                if(!isNoteMode) {
        			selectSceneTab();
        		}else {
        			selectNoteTab();
        		}
        	}, 100);
        }
        // The countdown view is optional, so it is null-checked unlike the toolbars.
        if (mFrmRecordCountDownView != null) {
            mFrmRecordCountDownView.changeToWatcher();
        }
    }

    public void handleRecordInterrupted() {
        // After an interrupted recording, header item 3 is replaced by item 4 and its selection is
        // cleared.
        mFrmHeaderToolbar.removeRightSectionItem(3);
        mFrmHeaderToolbar.setSelected(3, false);
        mFrmHeaderToolbar.addRightSectionItem(4);
        mFrmHeaderToolbar.updateAlbumThumb();
    }

    public void handleHeaderAnnotation(int eventType, int value) {
		Logger.d("FrmMainView", "handleHeaderAnnotation " + eventType);
        switch (eventType) {
            case 1:
            case 2:
            case 4:
                mFrmHeaderToolbar.selectEditorItem(303);
                mFrmHeaderToolbar.updateEditorShape(eventType);
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(eventType)
                                .build(), true);
                break;
            case 300:
            case 301:
            case 302:
            case 306:
                mFrmHeaderToolbar.selectEditorItem(eventType);
                mFrmHeaderToolbar.updateEditorShape(eventType);
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(mFrmHeaderToolbar.getHeaderEditor().getSuitableAnnotation(eventType))
                                .build(), true);
                break;
            case 303: {
                int preSelectType = mFrmHeaderToolbar.getHeaderEditor().getSelectedType();
                mFrmHeaderToolbar.selectEditorItem(303);
                MainViewHelper.showShapeChooserPopup(getShapeChooserPopup(),
                        mFrmHeaderToolbar.getShapeChooserView(), dialog -> {
                            // The previous selection is restored only if it was not the shape
                            // chooser itself, so the chooser item stays selected when it already
                            // was.
                            if (preSelectType != 303) {
                                mFrmHeaderToolbar.selectEditorItem(preSelectType);
                            }
                        });
                break;
            }
            case 305: {
                int preSelectType = mFrmHeaderToolbar.getHeaderEditor()
                        .getSelectedType();
                mFrmHeaderToolbar.selectEditorItem(305);
                mFrmPainterSettingPopup.convertNoteMode(true);
                // The fill option is offered only when the editor shape type is 1 or 2.
                boolean suppot = (mFrmHeaderToolbar.getEditorShapeType() == 1
                        || mFrmHeaderToolbar.getEditorShapeType() == 2);
                mFrmPainterSettingPopup.fill(suppot);
                MainViewHelper.showPainterChooserPopup(mFrmPainterSettingPopup,
                        mFrmHeaderToolbar.getStyleChooserView(), dialog -> {
                            // The painter popup always restores the previous selection on dismiss,
                            // even if it was 305.
                            mFrmHeaderToolbar.selectEditorItem(preSelectType);
                        });
                break;
            }
            case 304:
                // 500000 is the middle of the 0..1000000 normalized preview range.
                showTextInputView(500000, 500000, false);
                break;
            case 307:
            case 308:
            case 309:
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(3)
                                .operateType(mFrmHeaderToolbar.getHeaderEditor().getSuitableAnnotation(eventType))
                                .build(), true);
                break;
            case 25001:
            	// One-shot flag: when set, the whiteboard control is shown again before the note
            	// editor closes, then the flag is cleared.
            	if(mCancelNoteRecoverBoard) {
            		mFrmWBControlView.show();
            		mCancelNoteRecoverBoard = false;
            	}
            	// falls through to close the editor
            case 25002:
                convertHeaderToolBar();
                getNoteBgSelector().removeFromParent();
                MainManager.getInstance().getAnnotationManager().clearPrimitives();
                break;
            default:
                break;
        }
    }

    public void handleBottomBarEvent(int eventType, boolean sendToServer) {
        Logger.d("FrmMainView", "handleBottomBarEvent eventType " + eventType + " isSendServerOn " + sendToServer);
        // Every event except 10 and 14 dismisses the note background selector, because those two
        // toggle it themselves.
        if (10 != eventType && 14 != eventType) {
            if(getNoteBgSelector().hasParent()) {
            	getNoteBgSelector().removeFromParent();
            }
        }
        switch (eventType) {
            case 0:
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(mFrmBottomToolbar.getSuitableAnnotation(-1))
                                .build(), sendToServer);
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 12:
                setStyleConfig(eventType, sendToServer);
                break;
            case 4:
            	// An open moved text is committed first, so starting a new text input does not
            	// discard it.
            	if(UIHelper.isVisible(mFrmMovedEditTextView.getViewGroup())) {
            		mFrmMovedEditTextView.confirm();
            	}
            	mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            	showTextInputView(500000, 500000, false);
                break;
            case 5:
                if (mFrmBottomToolbar.isBoardSelected()) {
                    MainManager.getInstance().notifyBoardMode(2);
                    adaptBoardColor(2);
                    mFrmWBControlView.hidden();
                } else {
                    MainManager.getInstance().notifyBoardMode(1);
                    adaptBoardColor(1);
                    mFrmWBControlView.show();
                    mFrmWBControlView.setBoardMode(1);
                }
                break;
            case 9:
                // At index 0 the shape is cleared first. Execution then continues into the
                // operation sent for 7 and 8.
                if (mFrmBottomToolbar.getCurrentIndex() == 0) {
                    MainManager.getInstance().notifyAnnotation(
                            AnnotationBuilder.builder(2)
                                    .shapeType(-1)
                                    .build(), sendToServer);
                }
            	mFrmMovedEditTextView.hidden();
            	// falls through to send the operation
            case 7:
            case 8:
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(3)
                                .operateType(
                                        mFrmBottomToolbar
                                                .getSuitableAnnotation(eventType))
                                .build(), sendToServer);
                break;
            case 10:
            case 14:
                if (MainManager.getInstance().getSceneManager().getCurrentScene().getType() == 4) {
                    // Toggles the selector: it is added when detached and removed when already
                    // attached.
                    if (!getNoteBgSelector().hasParent()) {
                        Rect rect = mFrmBottomToolbar.getItemVisibleRect(11);
                        // Aligns the selector's right edge with the right edge of bottom item 11.
                        int x = rect.right - getNoteBgSelector().getWidth();
                        // When bottom-aligned, y is the distance from the screen bottom to 16dp
                        // above the item. Example: screen 1080, item top 980, 16dp = 32 px gives
                        // 132.
                        int y = UIHelper.getScreenHeight(mActivity)
                                - rect.top + SizeUtils.dp2px(16);
                        if (!mFrmBottomToolbar.isAlignBottom()) {
                            // When top-aligned, y instead places the selector's bottom 16dp above
                            // the item's bottom, measured up from the screen bottom.
                            y = UIHelper.getScreenHeight(mActivity)
                                    - rect.bottom - SizeUtils.dp2px(16)
                                    - getNoteBgSelector().getHeight();
                        }
                        getNoteBgSelector().offset(x, y);
                        getNoteBgSelector().addToParent(mLayoutMain, mFrmBottomToolbar.isAlignBottom());
                    } else {
                        getNoteBgSelector().removeFromParent();
                    }
                } else {
					// Outside scene type 4, the same events save the note and disable the save
					// button.
					MainManager.getInstance().requestAddNote(0, true, this);
				    mFrmBottomToolbar.enableSave(false);
                	MainViewHelper.showTextToast(mActivity, R.string.note_save_done);
                }
                break;
            case 11:
            	Rect rect = mFrmBottomToolbar.getItemVisibleRect(11);
                // Popup y depends on alignment. Bottom-aligned, it is measured up from the screen
                // bottom with BOTTOM gravity. Otherwise it is 16dp below the item's bottom edge
                // with TOP gravity.
                int y = UIHelper.getScreenHeight(mActivity) - rect.top + SizeUtils.dp2px(16);
                if (!mFrmBottomToolbar.isAlignBottom()) {
                    y = rect.bottom + SizeUtils.dp2px(16);
                    mAnnotationSettingPopup.gravity(Gravity.TOP | Gravity.LEFT);
                } else {
                    mAnnotationSettingPopup.gravity(Gravity.BOTTOM | Gravity.LEFT);
                }
                // Right-aligns the popup with item 11.
                int x = mFrmBottomToolbar.getItemVisibleRect(11).right - mAnnotationSettingPopup.getWidth();
                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mFrmBottomToolbar.handleHiddenMore();
                    }
                };
                mAnnotationSettingPopup.onDismiss(listener)
                        .noteMode(mFrmSideToolbar.isCurrentNoteType())
                        .offset(x, y).show();
                break;
            case 13: {
                // Closing hides the keyboard and every text and painter overlay before the style
                // is applied.
                if (mFrmTextInputView != null && mFrmTextInputView.isVisible()) {
                    KeyboardUtils.hideSoftInput(mActivity);
                    if (mFrmTextInputView.getViewGroup().getParent() != null) {
                        mFrmTextInputView.cancelFocus();
                        mFrmTextInputView.hidden();
                    }
                }
                if (mFrmMovedEditTextView.isVisible()) {
                    mFrmMovedEditTextView.hidden();
                }
                if (mFrmPainterSettingPopup != null && mFrmPainterSettingPopup.isVisible()) {
                    mFrmPainterSettingPopup.dismiss();
                }
                setStyleConfig(eventType, sendToServer);
                break;
            }
            case 10000:
            	mVideoControlManager.hidden();	
				break;
				
            case 10001:
            	updateVideoLayer();
            	break;
            case 10002:
            	Logger.d("customized_tool_debug", "FrmMainView", "abort event, updateVideoLayer.");
            	updateVideoLayer();
            	break;
        		
            default:
                break;
        }
    }
    private int getCurrentShapeType() {
        return MainManager.getInstance().getAnnotationManager().getLastSelectedShape();
    }

    private void setStyleConfig(int eventType, boolean sendToServer) {
        Logger.d("FrmMainView", "debug_annotation setStyleConfig eventType " + eventType);
        // Tapping a tool that is not current sends its style. Tapping the current tool again opens
        // its settings popup instead.
        if (mFrmBottomToolbar.getCurrentIndex() != eventType) {
            if (eventType == 3) {
                int shapeType = getCurrentShapeType();
                // shape type 4 uses the arrow width
                boolean isHandleThick = (shapeType == 4);
                Logger.d("FrmMainView", "debug_annotation setStyleConfig shapeType " + shapeType);

                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(shapeType)
                                .lineWidth(isHandleThick ? MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().arrowWidth :
                                        MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().lineWidth)
                                .build(), sendToServer);
                mFrmBottomToolbar.setShape(eventType);
            } else {
                // Event 0 is passed as -1, the same argument case 0 of handleBottomBarEvent uses.
                int eventT = (eventType == 0) ? -1 : eventType;
                MainManager.getInstance().notifyAnnotation(
                        AnnotationBuilder.builder(2)
                                .shapeType(mFrmBottomToolbar.getSuitableAnnotation(eventT))
                                .build(), sendToServer);
            }
        } else {
            showPainterPopup(eventType);
        }
    }

    public void showPainterPopup(int index) {
        // Only these tool indexes own a painter popup; any other index does nothing.
        if (index == 1
                || index == 2
                || index == 3
                || index == 6
                || index == 12) {
            Rect rect = mFrmBottomToolbar.getItemVisibleRect(index);
            int y = UIHelper.getScreenHeight(mActivity)
                    - rect.top + SizeUtils.dp2px(16);
            if (!mFrmBottomToolbar.isAlignBottom()) {
                y = rect.bottom + SizeUtils.dp2px(16);
                mFrmPainterSettingPopup.gravity(Gravity.TOP
                        | Gravity.LEFT);
            } else {
                mFrmPainterSettingPopup.gravity(Gravity.BOTTOM
                        | Gravity.LEFT);
            }

            // Centers the popup horizontally on the item. Example: item centerX 400, popup width
            // 300 gives x = 250.
            int x = mFrmBottomToolbar.getItemVisibleRect(index).centerX()
                    - (mFrmPainterSettingPopup.getWidth()/2);
            boolean fill = MainManager.getInstance()
                    .getAnnotationManager().isSelectFillShape();
            mFrmPainterSettingPopup.convertNoteMode(true);
            mFrmPainterSettingPopup.onDefaultDismiss()
                    .offset(x, y).fill(fill)
                    .isBottom(mFrmBottomToolbar.isAlignBottom()).show();
            // Shape (3) shows shape and line content, eraser (6) shows only eraser content, and
            // other tools show only line content.
            if (mFrmBottomToolbar.getCurrentIndex() == 3) {
                mFrmPainterSettingPopup.visibleShapeContent(true);
                mFrmPainterSettingPopup.visibleEraserContent(false);
                mFrmPainterSettingPopup.visibleLcContent(true);
            } else if (mFrmBottomToolbar.getCurrentIndex() == 6) {
                mFrmPainterSettingPopup.visibleShapeContent(false);
                mFrmPainterSettingPopup.visibleEraserContent(true);
                mFrmPainterSettingPopup.visibleLcContent(false);
            } else {
                mFrmPainterSettingPopup.visibleShapeContent(false);
                mFrmPainterSettingPopup.visibleEraserContent(false);
                mFrmPainterSettingPopup.visibleLcContent(true);
            }
        }
    }

    public void handleWBControlEvent(int eventType, int boardMode) {
        switch (eventType) {
            case 1:
                MainManager.getInstance().notifyBoardMode(boardMode);
                adaptBoardColor(boardMode);
                break;
            case 2:
                MainManager.getInstance().notifyBoardMode(2);
                adaptBoardColor(2);
                mFrmBottomToolbar.cancelBoard();
                break;
            default:
                break;
        }
    }

    public void handleMovedEditTextView(int type, Object obj) {
        switch (type) {
            case 1:
                // positions are normalized to 0..1000000 of the preview area
                mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            	
            	// Pixel offset of the dragged view inside the preview, divided by the preview
            	// size. Example: left 100, width 800, view X 500 gives 0.5.
            	float x = (mFrmMovedEditTextView.getViewGroup().getX() - mPreviewRect.left) / (float)mPreviewRect.width();
                float y = (mFrmMovedEditTextView.getViewGroup().getY() - mPreviewRect.top) / (float)mPreviewRect.height();
                // Clamped to 0..1000000 because the view can sit partly outside the preview. With
                // a zero-size preview, Infinity casts to Integer.MAX_VALUE and NaN to 0, so the
                // clamp still gives an in-range value.
                showTextInputView(Math.max(0, Math.min((int)(x * 1000000), 1000000)), 
                		Math.max(0, Math.min((int)(y * 1000000), 1000000)), true);
            	break;
            case 3:
            	mFrmMovedEditTextView.hidden();
            	break;
            case 4:
            	Rect textRect = new Rect();
            	mFrmMovedEditTextView.getTextContent().getGlobalVisibleRect(textRect);
            	getPreviewRect();
            	
            	// Converts the rendered text bounds to preview-normalized units with rounding.
            	// Example: text left 300, preview left 100, width 800 gives 250000. A zero preview
            	// width makes Math.round return Integer.MAX_VALUE or 0.
            	int textX = Math.round((textRect.left - mPreviewRect.left) * 1000000f / mPreviewRect.width());
            	int textY = Math.round((textRect.top - mPreviewRect.top) * 1000000f / mPreviewRect.height());
            	int textWidth = Math.round(textRect.width() * 1000000f / mPreviewRect.width());
            	int textHeight = Math.round(textRect.height() * 1000000f / mPreviewRect.height());
            	Log.d("debug_textThumb", "textX=" + textX + " textY=" + textY + " textWidth=" + textWidth + " textHeight=" + textHeight);
            	AnnotationProtocol.Annotation annotation = AnnotationBuilder.builder(2).shapeType(7)
            			.textImageData(mFrmMovedEditTextView.getImageData())
            			.textImageSize(mFrmMovedEditTextView.getImageSize())
            			.textX(textX).textY(textY)
            			.textWidth(textWidth).textHeight(textHeight)
            			.build();
            	MainManager.getInstance().notifyAnnotation(annotation, true);
            	// obj must be an Object[] holding the image bytes at index 0 and a non-null
            	// Integer color at index 1. Otherwise the casts or the unboxing throw.
            	Object[] datas = (Object[]) obj;
            	byte[] data = (byte[]) datas[0];
            	int color = (Integer) datas[1];
            	MainManager.getInstance().getAnnotationManager().setTextShape(textX, textY, textWidth, textHeight, 0, color, data);
            	break;
            default:
            	break;
        }
    }


    public void handleTextInputEvent(int type) {
        switch (type) {
            case 1:
                // The input view is hidden only while attached to a parent.
                if (mFrmTextInputView.getViewGroup().getParent() != null) {
                    mFrmTextInputView.cancelFocus();
                    mFrmTextInputView.hidden();
                }

                // The input view's colors go through rgba2argb before being set on the moved text
                // view.
                mFrmMovedEditTextView.setTextColor(UIHelper.rgba2argb(mFrmTextInputView.getTextColor()));
                mFrmMovedEditTextView.setBackgroundColor(UIHelper.rgba2argb(mFrmTextInputView.getBgColor()));
                
                mFrmMovedEditTextView.setText(mFrmTextInputView.getText());
                mFrmMovedEditTextView.setFontStyle(mFrmTextInputView.getFontStyle());
                // The font size is copied only when the user changed it, so an existing size is
                // kept otherwise.
                if (mFrmTextInputView.hasChangeFontSize()) {
                	mFrmMovedEditTextView.setFontSize(mFrmTextInputView.getFontSize());
                }
                // The moved text is bounded by the current preview size.
                mFrmMovedEditTextView.setMaxWidth(getPreviewRect().width());
                mFrmMovedEditTextView.setMaxHeight(getPreviewRect().height());
                mFrmMovedEditTextView.setMaxSize(getPreviewRect().width(), getPreviewRect().height());

                Rect rect = new Rect();
                mLayoutBackground.getGlobalVisibleRect(rect);
            	mGLSurfaceView.getGlobalVisibleRect(mPreviewRect);
            	// Maps the normalized target back to pixels. x adds the preview's left offset
            	// within the background layout. Example: target 500000 in an 800 px preview
            	// starting 40 px in gives 440.
            	float x = (mPreviewRect.left - rect.left) + (float)mFrmTextInputView.getTargetPosX() * mPreviewRect.width() / 1000000;
            	float y = (float)mFrmTextInputView.getTargetPosY() * mPreviewRect.height() / 1000000;
            	// The first confirm shows the moved text. Later confirms only recompute its size
            	// at the new position.
            	if (!UIHelper.isVisible(mFrmMovedEditTextView.getViewGroup())) {
            		Log.d("debug_moved", "show mFrmMovedEditTextView x=" + x + " y=" + y + " rect=" + rect 
            				+ " previewRext=" + mPreviewRect.toString()
            				+ " TargetPosX=" + mFrmTextInputView.getTargetPosX()
            				+ " TargetPosY=" + mFrmTextInputView.getTargetPosY());
            		mFrmMovedEditTextView.show(x, y, mFrmTextInputView.hasChangeText());
            	} else {
            		mFrmMovedEditTextView.autoCalcuSize(x, y);
            	}
                break;
            case 0:
                if (mFrmTextInputView.getViewGroup().getParent() != null) {
                    mFrmTextInputView.cancelFocus();
                    mFrmTextInputView.hidden();
                }
                break;
            default:
                break;
        }
    }

}
