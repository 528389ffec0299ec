/*
 * Specializes the selection dialog to pick a PTZ source. init turns each PTZ control entry into a
 * list row and applies the title, a hidden back button and cancel on outside tap, then registers
 * with EventBus and the scene manager. While open, the dialog closes itself once the scene is
 * frozen or fading to black. Its dismiss handler undoes both registrations and then forwards to
 * any listener stored by onDismiss, passing null as the dialog.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PtzController;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.ux.ptz.model.PTZControlInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPtzSourceDialog extends SampleSelectedDialog implements SceneManager.FTBOrFrozenChangedListener {

    private static final String TAG = "SelectPtzSourceDialog";


    public SelectPtzSourceDialog(Activity activity) {
        super(activity);
    }

    /**
     * selectIndex indexes the built row list, which skips null entries of controlInfoList.
     */
    public void init( List<PTZControlInfo> controlInfoList, int selectIndex){
        setTitle(R.string.select_source);
        setBackShow(false);
        canceledOnTouchOutside(true);
        List<PolicyItem> items = getSubDialogItemList(controlInfoList);
        setNewDate(items);
        setSelectIndex(selectIndex);
        getDialog().setOnDismissListener((di) -> {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            MainManager.getInstance().getSceneManager().unregistrerFTBOrFrozenChangedListener(this);
            if (mDismissListener != null)
                mDismissListener.onDismiss(null);
        });
        // The isRegistered check keeps a repeated init from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        MainManager.getInstance().getSceneManager().registerFTBOrFrozenChangedListener(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleStartRecord(EventMessage.RecordMessage event) {
    }

    public List<PolicyItem> getSubDialogItemList(List<PTZControlInfo> listItems) {
        List<PolicyItem> items = new ArrayList<>();
        for (PTZControlInfo info : listItems) {
            // Null entries are dropped, so row positions shift: [a, null, b] gives row a at 0 and
            // row b at 1.
            if (info  == null) continue;
            PolicyItem item = new PolicyItem(PtzController.getInstance().getPtzInfoId(info), info.getLayerName());
            items.add(item);
        }
        return items;
    }

    @Override
    public void onFTBOrFrozenChanged(boolean enableFrozen, boolean enableFadeToBlack) {
        // The flags passed in are ignored; the scene manager's current state decides whether to
        // close.
        if (MainManager.getInstance().getSceneManager().isFrozen() || MainManager.getInstance().getSceneManager().isFTBEnable()) {
            dismissDialog();
        }
    }
}
