/*
 * Shows the device's note scenes as a grid of thumbnails in which a tap either switches to that
 * note or, in selection mode, toggles it, with delete, share and PDF export acting on the
 * selection. Scene lists come in through setData or update. User choices go out through
 * OnEventListener, and device notifications arrive in handleReceive once setupUiEvents has
 * registered this frame with the command manager. Every selected bean carries a selectedIndex, and
 * getSortedList uses it to order the notes for sharing and for the PDF. A pinch on the root layout
 * changes the number of grid columns, between 1 and 5.
 */
package com.lanlefen.usbfusion.ux.Note;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.itextpdf.text.DocumentException;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.FileManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PermissionManager;
import com.lanlefen.usbfusion.interfaces.OnDispatchListener;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.BaseActivity;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.MediaStoreHelper;
import com.lanlefen.usbfusion.utils.MediaStoreHelper_AndroidQ;
import com.lanlefen.usbfusion.ux.Gallery.util.MimeType;
import com.lanlefen.usbfusion.utils.PdfItextUtil;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteAlertDialog;
import com.lanlefen.usbfusion.ux.Note.Adapter.NotePreviewAdapter;
import com.lanlefen.usbfusion.ux.Note.Component.FrmPdfPreviewView;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitDeleteDlg;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;
import com.lanlefen.usbfusion.ux.Utils.DispatchRelativeLayout;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:图片列表界面
 */
public class FrmPreviewNoteView extends FrameHelper.AbsFrame implements View.OnClickListener, ScaleGestureDetector.OnScaleGestureListener, Receiver {


    /**
     * Callback to the host. The event is one of the NOTE_PREVIEW_* constants; value is the scene
     * id for NOTE_PREVIEW_SWITCH_SCENE and 0 for the other two.
     */
    public interface OnEventListener {
        void onEvent(int event, int value);
    }

    public static final int NOTE_PREVIEW_DELETE_SCENES = 0;
    public static final int NOTE_PREVIEW_SWITCH_SCENE = 1;
    public static final int NOTE_PREVIEW_ADD_NOTE = 2;

    private TextView mTvSelected;
    private TextView mTvClose;
    private RecyclerView mRecyclerView;
    private NotePreviewAdapter mAdapter;
    private LinearLayout mLayoutPDF;
    private LinearLayout mLayoutShare;
    private LinearLayout mLayoutDelete;
    private LinearLayout mLayoutBottom;
    private TextView mTvCreateNote;
    /**
     * Whether every item was selected at the last updateSelectAll; it decides whether the select
     * button selects all or clears all.
     */
    private boolean mSelectAll = false;

    private FrmDeleteAlertDialog mFrmDeleteAlertDialog;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * True only between onScaleBegin and onScaleEnd, so onScale resizes the grid only during an
     * active pinch.
     */
    private boolean mScaleLayout = false;
    private OnEventListener mListener;
    private NpaGridLayoutManager mLayoutManager;
    /**
     * Current column count of the grid, kept equal in the layout manager and the adapter; onScale
     * keeps it within 1 to 5.
     */
    private int mSpanSize = 4;
    private boolean mSelectMode = false;
    /**
     * Parent recorded by addToParent; removeFromParent detaches from it and doExportPDF puts the
     * PDF preview into it.
     */
    private ViewGroup mParent;
    private FrmPdfPreviewView mFrmPdfPreviewView;
    /**
     * One wait dialog, preloaded once, shared by delete (showText(true)) and share
     * (showText(false)); several paths dismiss it.
     */
    private FrmWaitDeleteDlg mFrmWaitDeleteDlg;
    /**
     * Content URIs that the last share inserted into MediaStore; doShare deletes and clears them
     * before it builds a new set.
     */
    private ArrayList<Uri> files = new ArrayList<>();
    private TextView mTvTitle;

    public FrmPreviewNoteView(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent; the view is attached later by addToParent.
        mView = (ViewGroup) mFlater.inflate(R.layout.presenter_note_preview, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvSelected = mView.findViewById(R.id.tvSelectAll);
        mTvClose = mView.findViewById(R.id.tvClose);
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mLayoutPDF = mView.findViewById(R.id.layoutPDF);
        mLayoutShare = mView.findViewById(R.id.layoutShare);
        mLayoutDelete = mView.findViewById(R.id.layoutDelete);
        mLayoutBottom = mView.findViewById(R.id.layoutBottom);
        mTvCreateNote = mView.findViewById(R.id.tvCreateNote);
        mTvTitle = mView.findViewById(R.id.tvTitle);

        // Created here but only attached by doExportPDF once a PDF has been written.
        mFrmPdfPreviewView = new FrmPdfPreviewView(mActivity);

        mFrmWaitDeleteDlg = new FrmWaitDeleteDlg(mActivity);
        mFrmWaitDeleteDlg.preloadDialog();

    }

    @Override
    protected void setupUiEvents() {
        // Consuming every touch on the root stops touches from reaching views that lie underneath
        // this overlay.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 不让传递到下一层
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
        ((DispatchRelativeLayout) mView).setOnDispatchListener(new OnDispatchListener() {
            @Override
            public boolean onDispatch(MotionEvent ev, boolean result) {
                mScaleGestureDetector.onTouchEvent(ev);
                return result;
            }
        });
        mTvSelected.setOnClickListener(this);
        mTvClose.setOnClickListener(this);
        mLayoutPDF.setOnClickListener(this);
        mLayoutShare.setOnClickListener(this);
        mLayoutDelete.setOnClickListener(this);
        mLayoutBottom.setOnClickListener(this);
        mTvCreateNote.setOnClickListener(this);
        // This runs from the super constructor, before the field initializers.
        mSpanSize = 4;
        mLayoutManager = new NpaGridLayoutManager(mActivity, mSpanSize);
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setItemViewCacheSize(-1);
        mAdapter = new NotePreviewAdapter(R.layout.item_note_preview, null);
        mAdapter.showName(true);
        mAdapter.setSpanSize(mSpanSize);
        // Binding attaches the adapter to the RecyclerView, so it must come after the layout
        // manager is set.
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.setContentBgRes(R.drawable.selector_bg_note_preview);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // In selection mode a tap toggles the item and refreshes the title, buttons and
                // select-all label; outside it the tap asks the host to switch to that scene.
                if (mAdapter.isSelectMode()) {
                    if (!mAdapter.isSelected(position)) {
                        mAdapter.setSelected(position);
                    } else {
                        mAdapter.setNotSelected(position);
                    }
                    updateSelectAll();
                } else {
                    if (mListener != null) {
                        mListener.onEvent(NOTE_PREVIEW_SWITCH_SCENE, mAdapter.getItem(position).scene.getId());
                    }
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Passes the first visible position and the visible child count so the adapter can
                // react to scroll state changes.
                mAdapter.handleScrollState(newState, mLayoutManager.findFirstVisibleItemPosition(), mLayoutManager.getChildCount());
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        MainActivity activity=((MainActivity) mActivity);
        activity.registerActivityCallbackListener(new BaseActivity.ActivityCallbackListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // 1001 is the request code doShare uses for the chooser. The MediaStore entries
                // inserted only for sharing are kept, since the receiving app may still be reading
                // them; the next share deletes them.
                if (requestCode == 1001) {
                    LogUtils.d("debug_result","FrmPreviewNoteView resultCode="+resultCode+" data="+data);
                }
            }
        });


        // Registration routes handleReceive the delete acknowledgement, thumbnail changes,
        // current-scene changes and device status.
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);
    }

    /**
     * Stores the single listener; a later call replaces it, and with null no events are sent.
     */
    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the whole list and always leaves selection mode with the bottom bar hidden and its
     * actions disabled. The select button is enabled only if the new list is not empty.
     */
    public void setData(List<SceneProtocol.SceneInfo> list) {
        mAdapter.setNewData(NotePreviewBean.translationPreviewBean(list));
        mSelectMode = false;
        mAdapter.cancelSelectMode();
        mLayoutBottom.setVisibility(View.GONE);
        setEnabled(mLayoutPDF, false);
        setEnabled(mLayoutShare, false);
        setEnabled(mLayoutDelete, false);
        mTvSelected.setText(R.string.strSelect);

        mTvSelected.setEnabled(mAdapter.getData().size() > 0);
    }

    /**
     * Adds the view only when it has no parent, so repeated calls neither throw nor add it twice.
     */
    public void addToParent(ViewGroup parent) {
        if (mView.getParent() == null) {
            parent.addView(mView);
            mParent = parent;
        }
    }

    /**
     * Also detaches the PDF preview, so closing this screen never leaves the preview showing over
     * its parent.
     */
    public void removeFromParent() {
        if (mView.getParent() != null) {
            if (mParent != null) {
                mParent.removeView(mView);
            }
        }

        if (mFrmPdfPreviewView != null && mFrmPdfPreviewView.hasParent()) {
            mFrmPdfPreviewView.removeFromParent();
        }
    }

    /**
     * Visible means attached to a parent; handleReceive uses this to ignore thumbnail and
     * current-scene updates while the screen is closed.
     */
    public boolean isVisible() {
        return mView.getParent() != null;
    }

    @Override
    public void onClick(View v) {
        // Close leaves the screen when not selecting; while selecting it only leaves selection
        // mode and keeps the screen open.
        if (v == mTvClose) {
            if (!mSelectMode) {
                removeFromParent();
            } else {
                mSelectMode = false;
                mLayoutBottom.setVisibility(View.GONE);
                setEnabled(mLayoutPDF, false);
                setEnabled(mLayoutShare, false);
                setEnabled(mLayoutDelete, false);
                mTvSelected.setText(R.string.strSelect);
                updateSelectAll();
                mAdapter.cancelSelectMode();
            }
        } else if (v == mTvSelected) {
            // The first press only enters selection mode. Later presses select or clear
            // everything, depending on mSelectAll from the last updateSelectAll.
            if (!mSelectMode) {
                mSelectMode = true;
                if (mAdapter.getData().size() == 0) {
                    mTvSelected.setEnabled(false);
                } else {
                    mTvSelected.setEnabled(true);
                }
                updateSelectAll();
                mAdapter.convertSelectMode();
                mLayoutBottom.setVisibility(View.VISIBLE);
            } else {
                if (!mSelectAll) {
                    for (NotePreviewBean previewBean : mAdapter.getData()) {
                        previewBean.selected = true;
                        // Select-all numbers items in list order, e.g. the third item gets
                        // selectedIndex 3, so getSortedList then returns them in grid order.
                        previewBean.selectedIndex = mAdapter.getData().indexOf(previewBean) + 1;
                    }
                    mAdapter.setSelectAll();
                } else {
                    for (NotePreviewBean previewBean : mAdapter.getData()) {
                        previewBean.selected = false;
                        previewBean.selectedIndex = 0;
                    }
                    mAdapter.setCancelSelectAll();
                }
                updateSelectAll();
            }
        } else if (v == mLayoutDelete) {
            // The dialog is built once and reused; its confirm action runs doDelete.
            if (mFrmDeleteAlertDialog == null) {
                mFrmDeleteAlertDialog = new FrmDeleteAlertDialog(mActivity);
                mFrmDeleteAlertDialog.onClick(v1 -> {
                    doDelete();
                });
            }
            // Centers the dialog over the delete button. With x 600, width 120 and dialog width
            // 200, the offset is 600 + 60 - 100 = 560; the vertical offset is 72dp + 8dp.
            mFrmDeleteAlertDialog.offset((int) mLayoutDelete.getX() + mLayoutDelete.getWidth() / 2 - mFrmDeleteAlertDialog.getWidth() / 2, SizeUtils.dp2px(72) + SizeUtils.dp2px(8))
                    .count(getSelectedCount())
                    .show();
        } else if (v == mLayoutShare) {
            // Taps within 500 ms of the last recorded time are dropped. mEventPts is also set
            // again once doShare has started, so the window counts from the actual share.
            long curPts = TimeUtils.getNowMills();
            if (curPts - mEventPts < 500) {
                return;
            }
            mEventPts = curPts;

            // Only Android 9 and lower need the storage permission for share and export here. If
            // the user denies it, nothing happens.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !PermissionManager.getInstance().hasPermission("STORAGE")) {
                PermissionManager.getInstance().request("STORAGE", new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        doShare();
                        mEventPts = TimeUtils.getNowMills();
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            } else {
                doShare();
                mEventPts = TimeUtils.getNowMills();
            }
        } else if (v == mLayoutPDF) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !PermissionManager.getInstance().hasPermission("STORAGE")) {
                PermissionManager.getInstance().request("STORAGE", new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        doExportPDF();
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            } else {
                doExportPDF();
            }
        } else if (v == mTvCreateNote) {
            // Create-note shares mEventPts with share but uses a 1000 ms window.
            long curPts = TimeUtils.getNowMills();
            if (curPts - mEventPts < 1000) {
                return;
            }
            mEventPts = curPts;
            if (mListener != null) {
                mListener.onEvent(NOTE_PREVIEW_ADD_NOTE, 0);
            }
        }
    }

    /**
     * Counts the selected flags over the whole adapter list; the delete dialog and update use it.
     */
    private int getSelectedCount() {
        int count = 0;
        for (NotePreviewBean previewBean : mAdapter.getData()) {
            if (previewBean.selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Time in milliseconds of the last accepted share or create-note tap.
     */
    private long mEventPts = 0L;

    /**
     * Leaves selection mode and resets the bottom bar. Because mSelectMode is false before
     * updateSelectAll runs, that call only restores the default labels and does not call back into
     * this method.
     */
    private void cancelSelectMode() {
        mSelectMode = false;
        mLayoutBottom.setVisibility(View.GONE);
        setEnabled(mLayoutPDF, false);
        setEnabled(mLayoutShare, false);
        setEnabled(mLayoutDelete, false);
        mTvSelected.setText(R.string.strSelect);
        updateSelectAll();
        mAdapter.cancelSelectMode();
    }

    /**
     * Derives all header and bottom-bar state from the selected flags. Outside selection mode it
     * sets the default texts. In selection mode it counts the selections for the title, sets
     * mSelectAll, and enables PDF, share and delete only if at least one item is selected.
     */
    private void updateSelectAll() {
        if (!mSelectMode) {
            mTvSelected.setText(R.string.strSelect);
            mTvClose.setText(R.string.strClose);
            mTvTitle.setText(R.string.note_list);
            if (mAdapter.getData().size() == 0) {
                mTvSelected.setEnabled(false);
            } else {
                mTvSelected.setEnabled(true);
            }
        } else {
            boolean hasSelect = false;
            boolean allSelect = true;
            int selCount = 0;
            // An empty list never counts as all selected; otherwise one unselected item turns
            // allSelect false in the loop below.
            if (mAdapter.getData().size() == 0) {
                allSelect = false;
            } else {
                allSelect = true;
            }
            for (NotePreviewBean bean : mAdapter.getData()) {
                if (!bean.selected) {
                    allSelect = false;
                }
                if (bean.selected) {
                    hasSelect = true;
                    selCount++;
                }
            }
            mTvTitle.setText(String.format(mActivity.getString(R.string.already_selected),selCount));
            mSelectAll = allSelect;
            if (!allSelect) {
                mTvSelected.setText(R.string.select_all);
            } else {
                mTvSelected.setText(R.string.unselect_all);
            }
            if (hasSelect) {
                setEnabled(mLayoutPDF, true);
                setEnabled(mLayoutShare, true);
                setEnabled(mLayoutDelete, true);
            } else {
                setEnabled(mLayoutPDF, false);
                setEnabled(mLayoutShare, false);
                setEnabled(mLayoutDelete, false);
            }
            if (mAdapter.getData().size() == 0) {
                mTvSelected.setEnabled(false);
            } else {
                mTvSelected.setEnabled(true);
            }
            mTvClose.setText(R.string.strCancel);
            // When the list becomes empty while selecting, for example after update, selection
            // mode is left automatically.
            if (mAdapter.getData().size() == 0) {
                cancelSelectMode();
            }
        }
    }

    /**
     * Hides the delete confirmation and the wait dialog, e.g. when the host hides this screen.
     */
    public void closeVisible() {
        if (mFrmDeleteAlertDialog != null && mFrmDeleteAlertDialog.isVisible()) {
            mFrmDeleteAlertDialog.dismiss();
        }
        if (mFrmWaitDeleteDlg != null) {
            mFrmWaitDeleteDlg.dismissDialog();
        }
    }

    /**
     * Children are switched along with the layout so that each icon and label shows the disabled
     * state as well.
     */
    private void setEnabled(ViewGroup layout, boolean enabled) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setEnabled(enabled);
        }
        layout.setEnabled(enabled);
    }

    /**
     * Removes the selected items from the adapter and from the scene manager right away, then asks
     * the device to remove the same scenes. The dialog shown at the end is dismissed in
     * handleReceive.
     */
    private void doDelete() {
        List<Integer> idList = new ArrayList<>();
        StringBuilder builder = null;
        // i advances only when the item at i stays, because remove(i) shifts the next item into
        // position i.
        for (int i = 0; i < mAdapter.getData().size(); ) {
            NotePreviewBean bean = mAdapter.getItem(i);
            if (bean.selected) {
                mAdapter.remove(i);
                MainManager.getInstance().getSceneManager().removeScene(bean.scene);
                // Builds a comma-separated id list, e.g. selected scenes 3 and 7 give "3,7".
                if (builder == null) {
                    builder = new StringBuilder();
                    builder.append(bean.scene.getId());
                } else {
                    builder.append(",").append(bean.scene.getId());
                }
            } else {
                i++;
            }
        }
        mFrmDeleteAlertDialog.hidden();
        cancelSelectMode();
        // With nothing selected no request is sent, but the wait dialog is still shown.
        if (builder != null) {
            MainManager.getInstance().getCommandManager().requestRemoveScenes(builder.toString(), ((MainActivity) mActivity).getMainView(), this);
        }
        if (mListener != null) {
            mListener.onEvent(NOTE_PREVIEW_DELETE_SCENES, 0);
        }
        mFrmWaitDeleteDlg.showText(true).showDialog();
    }

    /**
     * The remove-scene reply and device status both close the wait dialog. Thumbnail and
     * current-scene changes update the adapter only while the screen is attached.
     */
    @Override
    public void handleReceive(int notifyId, String json, Command command) {
        if (notifyId == SceneProtocol.CMD_SCENE_REQUEST_REMOVE_SCENE) {
            mFrmWaitDeleteDlg.dismissDialog();
        } else if (notifyId == SceneProtocol.CMD_NOTE_NOTIFY_THUMBNAIL_CHANGED) {
            if (isVisible()) {
                // If the JSON cannot be parsed into a thumbnail notice, it is ignored.
                NoteProtocol.NotifyNoteThumbChanged thumbChanged = GsonUtils.fromJson(json, NoteProtocol.NotifyNoteThumbChanged.class);
                if (thumbChanged != null) {
                    mAdapter.updateThumb(thumbChanged.noteId);
                }
            }
        } else if (notifyId == SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED) {
            if (isVisible()) {
                mAdapter.updateSelected();
            }
        }else if(notifyId==SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS){
            if(mFrmWaitDeleteDlg!=null){
                mFrmWaitDeleteDlg.dismissDialog();
            }
        }
    }

    /**
     * Insertion sort of the selected beans by selectedIndex, ascending. For indexes 3, 1, 2 in
     * grid order: [3], then 1 goes to the front giving [1,3], then the inner loop puts 2 before 3,
     * giving [1,2,3].
     */
    private List<NotePreviewBean> getSortedList() {
        List<NotePreviewBean> list = new ArrayList<>();
        // index of the last element in list
        int count = 0;
        for (NotePreviewBean previewBean : mAdapter.getData()) {
            if (previewBean.selected) {
                if (list.size() < 1) {
                    list.add(previewBean);
                    continue;
                }
                NotePreviewBean maxBean = list.get(count);
                NotePreviewBean minBean = list.get(0);
                // A bean above the current maximum is appended after the last element, and count
                // moves to it.
                if (previewBean.selectedIndex > maxBean.selectedIndex) {
                    list.add(count + 1, previewBean);
                    count++;
                    continue;
                }

                if (previewBean.selectedIndex < minBean.selectedIndex) {
                    list.add(0, previewBean);
                    count++;
                    continue;
                }
                // A bean between the ends goes before the first element with a larger index; break
                // is needed because the list was changed during the loop.
                for (NotePreviewBean bean : list) {
                    if (previewBean.selectedIndex < bean.selectedIndex) {
                        list.add(list.indexOf(bean), previewBean);
                        count++;
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Replaces the URIs of the previous share, makes sure the thumbnails exist, then inserts each
     * selected note's thumbnail into MediaStore on a background thread and opens a chooser with
     * request code 1001.
     */
    private void doShare() {
        // Each failure is caught on its own, so one bad uri does not stop the rest.
        for (Uri uri : files){
            try {
                ContentResolver resolver = CustomApplication.getContext().getContentResolver();
                resolver.delete(uri, null, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        files.clear();
        List<NotePreviewBean> list = getSortedList();
        new NoteThumbHelper(mActivity).checkThumbFile(list, () -> {
            new AsyncTask<List<NotePreviewBean>, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(List<NotePreviewBean>... arrayLists) {
                    LogUtils.d("debug_share","doInBackground arrayLists size="+arrayLists[0].size());
                    // Selected beans without a thumbnail record, or whose MediaStore insert
                    // returns null, are skipped, so the share can hold fewer images than were
                    // selected.
                    for (NotePreviewBean previewBean : arrayLists[0]) {
                        if (previewBean.selected) {
                            FileManager.FileInfo fileInfo = MainManager.getInstance().getFileManager().findNoteThumbInfo(previewBean.scene.getId());
                            if (fileInfo != null) {
                                LogUtils.d("debug_share","insertImage fileInfo.path="+fileInfo.path);
                                Uri contentUri;
                                // Before Android Q the image goes through MediaStoreHelper with
                                // 1920x1080; on Q and later it goes through
                                // MediaStoreHelper_AndroidQ.
                                if (!Common.isAndroidQ()) {
                                    contentUri = MediaStoreHelper.addImageToMediaStore(CustomApplication.getContext().getContentResolver(), null, 0, fileInfo.path, 1920, 1080);
                                } else {
                                    contentUri = MediaStoreHelper_AndroidQ.insertImage(fileInfo.path, false, CustomApplication.getContext());
                                }
                                if (contentUri != null) {
                                    files.add(contentUri);
                                }
                            }
                        }
                    }
                    LogUtils.d("debug_share","contentUri size="+files.size());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    LogUtils.d("debug_share","onPostExecute");
                    // ACTION_SEND_MULTIPLE with a PNG type carries all collected URIs in
                    // EXTRA_STREAM.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType(MimeType.PNG.toString());
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    try {
                        mActivity.startActivityForResult(Intent.createChooser(shareIntent, mActivity.getText(R.string.share_to)), 1001);
                    } catch (ActivityNotFoundException ex) {
                        // If no app can take the share, only a toast is shown; selection mode is
                        // still left and the wait dialog closed below.
                        Toast.makeText(mActivity, R.string.hint_no_way_to_share, Toast.LENGTH_SHORT).show();
                    }
                    // Selection is cleared only here, after doInBackground has read the selected
                    // flags.
                    cancelSelectMode();
                    mFrmWaitDeleteDlg.dismissDialog();
                }
            }.execute(list);
        });
        mFrmWaitDeleteDlg.showText(false).showDialog();
    }

    /**
     * Ensures the thumbnails exist, writes one 1920x1080 image page per note to
     * Common.getPdfPath() in selection order, then shows the PDF preview in mParent.
     */
    private void doExportPDF() {
        List<NotePreviewBean> list = getSortedList();
        String filePath = Common.getPdfPath();
        new NoteThumbHelper(mActivity).checkThumbFile(list, () -> {
            PdfItextUtil pdf = null;
            try {
                FileUtils.createOrExistsFile(filePath);
                LogUtils.d("doExportPDF create filePath=" + filePath);
                pdf = new PdfItextUtil(filePath);
                // The loop reads the list captured above and does not test selected, so the
                // cancelSelectMode call at the end of this method does not change what is
                // exported.
                for (NotePreviewBean previewBean : list) {
                    FileManager.FileInfo fileInfo = MainManager.getInstance().getFileManager().findNoteThumbInfo(previewBean.scene.getId());
                    if (fileInfo != null) {
                        LogUtils.d("doExportPDF filePath=" + fileInfo.path);
                        pdf.addImageToPdfCenterH(fileInfo.path, 1920, 1080);
                    }
                }
            } catch (IOException | DocumentException e) {
                e.printStackTrace();
            } finally {
                if (pdf != null) {
                    pdf.close();
                }
            }
            mFrmPdfPreviewView.setData(filePath, list);
            mFrmPdfPreviewView.addToParent(mParent);
        });
        cancelSelectMode();
    }

    /**
     * Product of the consumed pinch factors since onScaleBegin; 1.0 means no zoom yet.
     */
    private float mOrigin = 1.0f;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // mOrigin is the product of all consumed scale factors since onScaleBegin. It is multiplied
        // after the dead-zone check, because the detector already carries small steps forward.
        if (mScaleLayout) {
            // A factor between 0.96 and 1.06 counts as jitter and is not consumed.
            if (detector.getScaleFactor() > 0.96f && detector.getScaleFactor() < 1.06f) {
                return false;
            }
            mOrigin *= detector.getScaleFactor();
            int size = mSpanSize;
            // The ranges reduce to two thresholds: mOrigin of at least 1.5 removes a column and
            // mOrigin of at most 0.8 adds one. mOrigin is not reset after a change, so with 4
            // columns a spread reaching 1.5 gives 3, and the next consumed factor of 1.1 (1.65)
            // gives 2.
            if ((mOrigin >= 1.5 && mOrigin < 2) || (mOrigin >= 2 && mOrigin < 2.5)
                    || (mOrigin >= 2.5 && mOrigin < 3) || (mOrigin >= 3)) {
                size = mSpanSize - 1;
            } else if ((mOrigin <= 0.8 && mOrigin > 0.6) || (mOrigin <= 0.6 && mOrigin > 0.5) || (mOrigin <= 0.5 && mOrigin > 0.4) || (mOrigin <= 0.4)) {
                size = mSpanSize + 1;
            }
            // The result is clamped to 1 to 5 columns.
            if (size <= 1) {
                size = 1;
            }
            if (size >= 5) {
                size = 5;
            }
            if (size == mSpanSize) {
                LogUtils.d("onScale detector.getScaleFactor()=" + detector.getScaleFactor() + " mOrigin" + mOrigin);
                return true;
            }
            mSpanSize = size;
            // The layout manager and the adapter get the same count so that items are sized for
            // the new number of columns.
            mLayoutManager.setSpanCount(mSpanSize);
            mAdapter.setSpanSize(mSpanSize);
        }
        LogUtils.d("onScale detector.getScaleFactor()=" + detector.getScaleFactor() + " mOrigin" + mOrigin);
        return mScaleLayout;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtils.d("onScaleBegin detector.getScaleFactor()=" + detector.getScaleFactor());
        mOrigin = 1.0f;
        mScaleLayout = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaleLayout = false;
    }

    @Override
    public boolean onBackKeyDown() {
        if (mFrmPdfPreviewView != null && mFrmPdfPreviewView.hasParent()) {
            mFrmPdfPreviewView.removeFromParent();
            return true;
        }
        if (isVisible()) {
            if (mSelectMode) {
                cancelSelectMode();
            } else {
                removeFromParent();
            }
            return true;
        }
        return false;
    }

    /**
     * Reloads the note scenes from the scene manager and carries each note's selected flag and
     * selectedIndex over by matching scene id. It then renumbers the remaining selections and
     * refreshes the header, buttons and delete dialog count.
     */
    public void update() {
        int finalCount = 0;
        int newIndexCount = 1;
        List<NotePreviewBean> beans = mAdapter.getData();
        List<NotePreviewBean> newList = NotePreviewBean.translationPreviewBean(MainManager.getInstance().getSceneManager().getNoteSceneList());
        for (NotePreviewBean previewBean : beans) {
            for (NotePreviewBean bean : newList) {
                // Notes that no longer exist are dropped, and new notes start with the defaults
                // from translationPreviewBean.
                if (previewBean.scene.getId() == bean.scene.getId()) {
                    bean.selected = previewBean.selected;
                    if (bean.selected) {
                        finalCount++;
                    }
                    bean.selectedIndex = previewBean.selectedIndex;
                }
            }
        }
        // close gaps in the selection order left by removed notes
        for (NotePreviewBean previewBean : newList) {
            boolean contain = false;
            for (NotePreviewBean bean : newList) {
                if (bean.selectedIndex == newIndexCount) {
                    newIndexCount++;
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                for (NotePreviewBean bean : newList) {
                    if (bean.selectedIndex > newIndexCount) {
                        bean.selectedIndex--;
                    }
                }
            }
        }
        mAdapter.setNewData(newList);
        // maxIndex is set to the number of selections carried over, which matches the renumbered
        // indexes from 1 upward.
        mAdapter.maxIndex = finalCount;
        updateSelectAll();
        // An open delete confirmation hides if nothing is selected any more, and otherwise shows
        // the new count.
        if (mFrmDeleteAlertDialog != null && mFrmDeleteAlertDialog.isVisible()) {
            finalCount = getSelectedCount();
            if (finalCount == 0) {
                mFrmDeleteAlertDialog.hidden();
            } else {
                mFrmDeleteAlertDialog.count(finalCount).show();
            }
        }
    }
}
