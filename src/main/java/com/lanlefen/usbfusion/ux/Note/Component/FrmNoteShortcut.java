/*
 * Builds a vertical button strip at the right edge of a parent layout for moving through the note
 * scene list from SceneManager. Prev and next find the current scene's position in that list. They
 * report the neighbouring scene id to the OnEventListener and enable or disable the buttons for
 * the edges. The menu, add and delete buttons only send events to the listener. As a Receiver, the
 * strip refreshes its state when a note-add command arrives. Changing scenes is left to the
 * listener.
 */
package com.lanlefen.usbfusion.ux.Note.Component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class FrmNoteShortcut extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver {

    private static final String TAG = "FrmNoteShortcut";

    /**
     * First argument of onNoteShortcutEvent; the second is a scene id for switch and delete and 0
     * for the others.
     */
    public static final int SHORTCUT_EVENT_SWITCH_SCENE = 0;
    public static final int SHORTCUT_EVENT_POPUP_SHOW = 1;
    public static final int SHORTCUT_EVENT_POPUP_HIDE = 2;
    public static final int SHORTCUT_EVENT_ADD_NOTE = 3;
    public static final int SHORTCUT_EVENT_DELETE_NOTE = 4;

    private LinearLayout mLayout;
    private ImageView mIvPrev;
    private ImageView mIvNext;
    private ImageView mIvMenu;
    private ImageView mIvAdd;
    private ImageView mIvDelete;
    /**
     * One-based position of the current note, with mCursorSize as the list length; set by
     * updateCursor(int, int) and stepped by the switch and click handlers.
     */
    private int mCursorIndex;
    private int mCursorSize;
    /**
     * Parent from addToParent, held weakly so the strip does not keep it alive.
     */
    private WeakReference<RelativeLayout> mParent;
    private OnEventListener mListener;
    private FrmNotePreviewPopup mFrmNotePreviewPopup;

    public FrmNoteShortcut(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = new LinearLayout(mActivity);
        // mLayout and mView refer to the same LinearLayout.
        mLayout = (LinearLayout) mView;
    }

    @Override
    protected void setupUiHandlers() {
        mIvPrev = new ImageView(mActivity);
        mIvNext = new ImageView(mActivity);
        mIvMenu = new ImageView(mActivity);
        mIvAdd = new ImageView(mActivity);
        mIvDelete = new ImageView(mActivity);

        mIvPrev.setImageResource(R.drawable.selector_note_prev);
        mIvNext.setImageResource(R.drawable.selector_note_next);
        mIvMenu.setImageResource(R.drawable.selector_note_menu);
        mIvAdd.setImageResource(R.drawable.selector_note_add);
        mIvDelete.setImageResource(R.drawable.selector_note_delete);

        mLayout.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_border_black30_white3_1));
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // 11 + 13 + 20 = 44 dp, the same width addToParent gives the strip; 22 dp of padding above
        // and below enlarges the tap area.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(SizeUtils.dp2px(11 + 13 + 20), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.topMargin = SizeUtils.dp2px(11);
        mIvPrev.setPadding(0, SizeUtils.dp2px(22), 0, SizeUtils.dp2px(22));
        mLayout.addView(mIvPrev, layoutParams1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(SizeUtils.dp2px(11 + 13 + 20), LinearLayout.LayoutParams.WRAP_CONTENT);
        mIvNext.setPadding(0, SizeUtils.dp2px(22), 0, SizeUtils.dp2px(22));
        mLayout.addView(mIvNext, layoutParams2);

        // Also 44 dp wide, but with 11 dp top padding, 22 dp bottom padding and a 13 dp bottom
        // margin to close the strip.
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(SizeUtils.dp2px(11 + 11 + 22), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.bottomMargin = SizeUtils.dp2px(13);
        mIvMenu.setPadding(0, SizeUtils.dp2px(11), 0, SizeUtils.dp2px(22));
        mLayout.addView(mIvMenu, layoutParams3);
    }

    @Override
    protected void setupUiEvents() {
        mIvPrev.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvMenu.setOnClickListener(this);
        mIvAdd.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
    }

    @Override
    protected void setupStrings() {
    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * Finds the current scene's index in the note list; if it is absent the index stays 0.
     */
    public void update() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (scene == null) {
            // Returns with the button states unchanged.
            Logger.e(TAG, "note", "update currentScene is null.");
            return;
        }
        int sceneId = scene.getId();
        List<SceneProtocol.SceneInfo> noteList = MainManager.getInstance().getSceneManager().getNoteSceneList();
        int index = 0;
        for (SceneProtocol.SceneInfo info : noteList) {
            if (info.getId() == sceneId) {
                index = noteList.indexOf(info);
            }
        }
        updateCursor(index, noteList.size());
        update(index, noteList);
    }

    private void updateCursor() {
    }

    private void updateCursor(int index, int size) {
        // Stores a one-based position: index 2 of 5 notes gives cursor 3 with size 5.
        mCursorIndex = index + 1;
        mCursorSize = size;
    }

    private void update(int index, List<SceneProtocol.SceneInfo> noteList) {
        LogUtils.d("FrmNoteShortCut update currentIndex=" + index + " noteList size=" + noteList.size());
        // With 5 notes: index 0 enables only next, index 4 only prev, 1 to 3 both; with 0 or 1
        // notes, both are disabled.
        if (noteList.size() <= 1) {
            mIvPrev.setEnabled(false);
            mIvNext.setEnabled(false);
        } else {
            if (index <= 0) {
                mIvPrev.setEnabled(false);
                mIvNext.setEnabled(true);
            } else if (index >= noteList.size() - 1) {
                mIvPrev.setEnabled(true);
                mIvNext.setEnabled(false);
            } else {
                mIvPrev.setEnabled(true);
                mIvNext.setEnabled(true);
            }
        }
    }

    public void addToParent(RelativeLayout parent) {
        // Only attaches when not already attached. The strip is 44 dp wide, aligned to the end
        // edge with a 40 dp right margin, and vertically centered, then moved 52 dp down by
        // translation.
        if (mView.getParent() == null) {
            mParent = new WeakReference<>(parent);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SizeUtils.dp2px(11 + 13 + 20), RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.rightMargin = SizeUtils.dp2px(40);
            parent.addView(mView, layoutParams);
            mView.setTranslationY(SizeUtils.dp2px(52));
        }
    }

    public void removeFromParent() {
        if (mView.getParent() != null) {
            // Uses the parent stored by addToParent.
            mParent.get().removeView(mView);
        }
    }

    private void switchNext() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (scene == null) {
            Logger.e(TAG, "note", "switchNext currentScene is null.");
            return;
        }
        int currentSceneId = scene.getId();
        int index = 0;
        List<SceneProtocol.SceneInfo> noteList = MainManager.getInstance().getSceneManager().getNoteSceneList();
        for (SceneProtocol.SceneInfo info : noteList) {
            if (info.getId() == currentSceneId) {
                index = noteList.indexOf(info);
            }
        }
        // Target is the next position. With 3 notes and the current one at index 2, index becomes
        // 3, no event is sent, and update(3, …) disables next.
        index++;
        if (index < noteList.size()) {
            mCursorIndex++;
            updateCursor();
            if (mListener != null) {
                mListener.onNoteShortcutEvent(SHORTCUT_EVENT_SWITCH_SCENE, noteList.get(index).getId());
            }
        }
        // Runs even when no switch was sent, so the buttons show the target position before the
        // listener changes scenes.
        update(index, noteList);
    }

    private void switchPrev() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (scene == null) {
            Logger.e(TAG, "note", "switchPrev currentScene is null.");
            return;
        }
        int currentSceneId = scene.getId();
        int index = 0;
        List<SceneProtocol.SceneInfo> noteList = MainManager.getInstance().getSceneManager().getNoteSceneList();
        for (SceneProtocol.SceneInfo info : noteList) {
            if (info.getId() == currentSceneId) {
                index = noteList.indexOf(info);
            }
        }
        // At the first note, or when the current scene is not in the list, index becomes −1, no
        // event is sent, and update disables prev.
        index--;
        if (index >= 0) {
            mCursorIndex--;
            updateCursor();
            if (mListener != null) {
                mListener.onNoteShortcutEvent(SHORTCUT_EVENT_SWITCH_SCENE, noteList.get(index).getId());
            }
        }
        update(index, noteList);
    }

    @Override
    public void onClick(View v) {
        if (v == mIvMenu) {
            if (mListener != null) {
                // Second argument 0; the listener decides how to show the popup.
                mListener.onNoteShortcutEvent(SHORTCUT_EVENT_POPUP_SHOW, 0);
            }
        } else if (v == mIvPrev) {
            switchPrev();
        } else if (v == mIvNext) {
            switchNext();
        } else if (v == mIvAdd) {
            if (mListener != null) {
                mListener.onNoteShortcutEvent(SHORTCUT_EVENT_ADD_NOTE, 0);
            }
            updateCursor();
        } else if (v == mIvDelete) {
            if (mListener != null) {
                // The current scene id tells the listener which note to delete; the counters then
                // drop by one.
                mListener.onNoteShortcutEvent(SHORTCUT_EVENT_DELETE_NOTE, MainManager.getInstance().getSceneManager().getCurrentSceneId());
            }
            mCursorIndex--;
            mCursorSize--;
            updateCursor();
        }
    }

    /**
     * Refreshes the shortcut state when notification 30007 is received.
     */
    @Override
    public void handleReceive(int code, String info, Command command) {
        // A note-add command runs update(), which re-reads the list and resets cursor and buttons;
        // other codes are ignored.
        switch (code) {
            case SceneProtocol.CMD_NOTE_REQUEST_ADD:
                update();
                break;
            default:
                break;
        }
    }

}
