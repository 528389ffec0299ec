/*
 * Sends resource status checks and delete requests through the command manager, passing itself as
 * the receiver, and turns the JSON replies into either a callback or a toast. checkResourceStatus
 * keeps the caller's callback in a single field before sending. A later check therefore replaces
 * an earlier one, and only the newest callback hears a status reply. resetCallBack clears that
 * field, so replies that arrive afterwards are dropped. Delete replies have no callback and can
 * only show a toast.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.hjq.toast.ToastUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.response.CheckStatusResponse;
import com.lanlefen.usbfusion.controller.response.DeleteSourceResponse;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Log;

public class MediaFileDeleteManager implements Receiver {

    private static final String TAG = "MediaFileDeleteManager";

    private CheckStatusCallBack mCheckStatusCallBack;

    /** 检测资源使用状态 */
    public void checkResourceStatus(int sourceId, int sourceType, CheckStatusCallBack checkStatusCallBack) {
        // The callback is stored before the request goes out, so it is already in place when the
        // reply reaches handleReceive.
        mCheckStatusCallBack = checkStatusCallBack;
        MainManager.getInstance().getCommandManager().requestCheckSourceStatus(sourceId, sourceType, this);
    }

    public void resetCallBack() {
        mCheckStatusCallBack = null;
    }

    /** 删除文件 */
    public void deleteMediaSource(int sourceId, int sourceType) {
        MainManager.getInstance().getCommandManager().requestDeleteSource(sourceId, sourceType, this);
    }

    /**
     * @进行消息响应的分发
     * @param cmd_id rsp cmd id
     * @param json rsp json cmd
     */
    @Override
    public void handleReceive(int cmd_id, String json, Command command) {

        if (cmd_id == SceneProtocol.CMD_SCENE_REQUEST_DELETE_SOURCE) {
            LogUtils.d("CMD_SCENE_REQUEST_DELETE_SOURCE response " + json);
            DeleteSourceResponse deleteSourceResponse =
                    GsonUtils.fromJson(json, DeleteSourceResponse.class);
            if (deleteSourceResponse != null) {
                int result = deleteSourceResponse.getResult();
                // Only this result code shows the toast. Any other result, or a reply that parses
                // to null, is ignored without a message.
                if (result == 0x27) {
                    ToastUtils.show(R.string.resource_has_delete);
                }
            }
        } else if (cmd_id == SceneProtocol.CMD_SCENE_REQUEST_CHECK_SOURCE_STATUS) {
            LogUtils.d("CMD_SCENE_REQUEST_CHECK_SOURCE_STATUS response " + json);
            CheckStatusResponse checkStatusResponse =
                    GsonUtils.fromJson(json, CheckStatusResponse.class);
            // Copied to a local so that a resetCallBack between the null check and the call cannot
            // make it null.
            CheckStatusCallBack checkStatusCallBack = mCheckStatusCallBack;
            if (checkStatusCallBack != null && checkStatusResponse != null) {
                checkStatusCallBack.call(checkStatusResponse.getResult(), checkStatusResponse.getUseStatus());
            }
        } else {
            Log.d(TAG, "handleReceive do nothing.");
        }
    }

    /**
     * Ids below 2000 count as system resources. For example, 1999 counts and 2000 does not.
     */
    public static boolean isSystemRes(int resid) {
        return (resid < 2000);
    }

    public interface CheckStatusCallBack {
        void call(int result, int statusId);
    }
}
