/*
 * Makes sure every note in a list has a saved thumbnail before running a callback. checkThumbFile
 * collects the notes whose thumbnail info FileManager lacks, requests a thumbnail for each with
 * this helper as receiver, registers as the save and decode listener, and shows a loading dialog.
 * Decoded bitmaps are saved through FileManager. Each save result, or a null decode, removes that
 * note from mLoadList. When the list empties, the helper unregisters itself and runs the callback
 * and dismisses the dialog on the UI thread. mLoadList and onCheckDone belong to the instance, so
 * a new checkThumbFile call clears the pending list of any earlier one.
 */
package com.lanlefen.usbfusion.ux.Note;

import android.app.Activity;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.ThreadUtils;
import com.lanlefen.usbfusion.controller.BitmapManager;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.FileManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.Gallery.ux.preview.FrmPreviewLoadingDlg;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;

import java.util.ArrayList;
import java.util.List;

public class NoteThumbHelper implements Receiver, BitmapManager.OnSyncDecodeListener, FileManager.SaveThumbListener {
    private Activity mActivity;
    private Runnable onCheckDone;
    /**
     * Notes still waiting for a saved thumbnail; it shrinks by one note per completed or failed
     * item.
     */
    private List<NotePreviewBean> mLoadList = new ArrayList<>();
    private FrmPreviewLoadingDlg mLoadingDlg;

    public NoteThumbHelper(Activity activity) {
        mActivity = activity;
        // Preloading here lets showDialog display the dialog immediately when loading starts.
        mLoadingDlg = new FrmPreviewLoadingDlg(mActivity);
        mLoadingDlg.preloadDialog();
    }

    public void checkThumbFile(List<NotePreviewBean> list, Runnable checkDone) {
        mLoadList.clear();
        onCheckDone = checkDone;
        boolean needLoad = false;
        for (NotePreviewBean scene : list) {
            if (MainManager.getInstance().getFileManager().findNoteThumbInfo(scene.scene.getId()) == null) {
                needLoad = true;
                mLoadList.add(scene);
            }
        }

        if (needLoad) {
            for (NotePreviewBean scene : mLoadList) {
                int id = scene.scene.getId();
                MainManager.getInstance().getFileManager().addSaveThumbListener(this);
                MainManager.getInstance().requestNoteThumb(id, false, this);
                MainManager.getInstance().getBitmapManager().setSyncDecodeListener(this);
            }

            mLoadingDlg.showDialog();
        } else {
            // With nothing to load, it waits for FileManager to sync and runs the callback on the
            // calling thread with no dialog.
            MainManager.getInstance().getFileManager().waitSync();
            onCheckDone.run();
        }
    }

    @Override
    public void handleReceive(int commandId, String content, Command command) {
        // The command's bundle value is treated as the scene id. When requestBitmap returns false,
        // the thumbnail is requested again with no receiver, so that reply does not come back
        // here.
        if (!MainManager.getInstance().getBitmapManager().requestBitmap(command.getBundleValue(), false, null)) {
            MainManager.getInstance().requestNoteThumb(command.getBundleValue(), false, null);
        }
    }

    @Override
    public void onDecode(int sceneId, Bitmap bitmap) {
        // A null bitmap counts as a failed item. The note is dropped and onSaveDone is called, so
        // the completion check still runs and the wait cannot stall.
        if (bitmap == null) {
            Log.d("debug_saveBitmap", "getBitmap null sceneId=" + sceneId);

            for (NotePreviewBean scene : mLoadList) {
                if (scene.scene.getId() == sceneId) {
                    // Breaking right after remove ends the for-each loop before the iterator
                    // advances over the changed list.
                    mLoadList.remove(scene);
                    break;
                }
            }
            onSaveDone(sceneId, false);
            return;
        }
        Log.d("debug_saveBitmap", "saveBitmap sceneId=" + sceneId);

        // Saving completes later, and the result arrives through onSaveDone.
        MainManager.getInstance().getFileManager().saveBitmap(sceneId, bitmap);
    }

    @Override
    public void onSaveDone(int sceneId, boolean success) {
        for (NotePreviewBean scene : mLoadList) {
            if (scene.scene.getId() == sceneId) {
                mLoadList.remove(scene);
                break;
            }
        }
        Log.d("debug_saveBitmap", "saveBitmap sceneId=" + sceneId + " success=" + success + " mLoadList size=" + mLoadList.size());
        if (mLoadList.size() == 2) {
            for (NotePreviewBean scene : mLoadList) {
                Log.d("debug_saveBitmap", "left sceneId=" + scene.scene.getId());
            }
        }
        // Unregistering first keeps later decode and save events from reaching this finished
        // helper. The callback and the dialog dismissal are posted to the UI thread.
        if (mLoadList.size() == 0) {
            MainManager.getInstance().getFileManager().removeSaveThumbListener(this);
            MainManager.getInstance().getBitmapManager().setSyncDecodeListener(null);
            ThreadUtils.runOnUiThread(() -> {
                onCheckDone.run();
                mLoadingDlg.dismissDialog();
            });
        }
    }

    private static class SaveBitmapTask implements BitmapManager.OnDecodeListener {
        private int sceneId;

        public SaveBitmapTask(int id) {
            sceneId = id;
        }

        @Override
        public void onDecode(Bitmap bitmap) {
            MainManager.getInstance().getFileManager().saveBitmap(sceneId, bitmap);
        }
    }
}
