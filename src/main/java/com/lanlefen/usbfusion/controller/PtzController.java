/*
 * Builds the list of pan-tilt-zoom controls for the current scene from its layers. A layer is kept
 * only if its source type is 3 or 4 and its PTZ bean exists and is in use, and it is labelled with
 * a string resource chosen by that type. queryRealTimePTZControlInfoList rebuilds one shared list
 * in place and returns that same instance, while getPTzControlInfoListCache returns it without
 * rebuilding. The nested interfaces and int constants give codes for stop, direction, zoom and
 * focus actions.
 */
package com.lanlefen.usbfusion.controller;

import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.ptz.model.PTZControlInfo;

import java.util.ArrayList;
import java.util.List;

public class PtzController {
    private static final String TAG = "PtzController";
    public static final int DEFAULT_PAN_TILT_SPEED = 5;

    private static final PtzController instance = new PtzController();

    /**
     * This single list object is handed out by both accessors, so a caller holding it sees its
     * contents replaced by the next query.
     */
    private List<PTZControlInfo> mPtzControlInfoList = new ArrayList<>();

    public static PtzController getInstance() {
        return instance;
    }

    public List<PTZControlInfo> queryRealTimePTZControlInfoList() {
        // Clearing first means a missing scene or an empty layer list leaves the cache empty
        // rather than stale.
        mPtzControlInfoList.clear();
        mPtzControlInfoList.addAll(getPTZControlInfos());
        Logger.d(TAG, "queryRealTimePTZControlInfoList mPtzControlInfoList size " + mPtzControlInfoList.size());
        return mPtzControlInfoList;
    }

    public List<PTZControlInfo> getPTzControlInfoListCache() {
        return mPtzControlInfoList;
    }

    /**
     * Returns a new list on every call, never null; it is empty when there is no current scene or
     * the scene has no layers.
     */
    public List<PTZControlInfo> getPTZControlInfos() {

        List<PTZControlInfo> ptzControlInfoList = new ArrayList<>();
        SceneProtocol.SceneInfo sceneInfo =MainManager.getInstance().getSceneManager().getCurrentScene();
        if(sceneInfo == null) {
            Logger.d(TAG, "ptz_setting","getPTZControlInfos sceneInfo is null.");
            return ptzControlInfoList;
        }
        List<SceneProtocol.LayerInfo> layerInfoList = sceneInfo.getLayerList();
        if (ArrayUtils.isEmpty(layerInfoList)) {
            Logger.d(TAG, "ptz_setting","getPTZControlInfos layerInfoList is 0.");
            return ptzControlInfoList;
        }
        for (SceneProtocol.LayerInfo layerInfo : layerInfoList) {
            if (null == layerInfo) {
                continue;
            }
            if (!isPtzLayer(layerInfo)) {
                continue;
            }
            SceneProtocol.PtzBean ptzBean = layerInfo.getPtzBean();
            // Layers of type 3 or 4 whose bean is missing or not in use produce no entry.
            if (null == ptzBean || !ptzBean.isPtzUsing()) {
                continue;
            }
            Logger.d(TAG,"ptz_setting","getPTZControlInfos layerInfo type:" + layerInfo.getSourceType());

            String ptzInfoName = null;
            // Following the comment in isPtzLayer, type 3 gets the computer label and type 4 the
            // HDMI camera label.
            if(layerInfo.getSourceType() == 3) {
                ptzInfoName = CustomApplication.getContext().getString(R.string.volume_type_computer);
            }else if(layerInfo.getSourceType() == 4) {
                ptzInfoName = CustomApplication.getContext().getString(R.string.volume_type_camera_hdmi);
            }else{
                continue;
            }

            PTZControlInfo ptzControlInfo = new PTZControlInfo(ptzInfoName , layerInfo.getSourceId(), ptzBean);

            ptzControlInfoList.add(ptzControlInfo);
        }

        return ptzControlInfoList;
    }

    public boolean isPtzLayer(SceneProtocol.LayerInfo layerInfo) {
        if(null == layerInfo) {
            return false;
        }
        // 3: 电脑, 4: 摄像机
        if(layerInfo.getSourceType() == 3 ||
             layerInfo.getSourceType() == 4) {
            return true;
        }
        return false;
    }

    public String getPtzInfoId(PTZControlInfo ptzControlInfo) {
        // Requires an entry that carries a bean; entries built by getPTZControlInfos always do,
        // because null beans are skipped there.
        return ptzControlInfo.getPtzBean().getUuid();
    }

    /**
     * These stop codes run 1 to 4, while StopType runs 0 to 3: PAN_STOP is 1 but StopType.PAN is
     * 0, so the two sets cannot be swapped.
     */
    public static final int PAN_STOP = 1;
    public static final int TILT_STOP = 2;
    public static final int ZOOM_STOP = 3;
    public static final int FOCUS_STOP = 4;
    public interface StopType{
        int PAN = 0;
        int TILT = 1;
        int ZOOM = 2;
        int FOCUS = 3;
    }

    public interface Direction{
        int CAM_LEFT = 0;
        int CAM_UP = 1;
        int CAM_RIGHT = 2;
        int CAM_DOWN = 3;
    }

    public interface Zoom{
        /**
         * Zoom codes 4 and 5 follow Direction's 0 to 3, so a direction and a zoom code never share
         * a value.
         */
        int ZOOM_IN = 4;
        int ZOOM_OUT = 5;
    }

    public interface Focus{
        /**
         * Focus codes 0 and 1 reuse the same values as CAM_LEFT and CAM_UP, so a receiver must
         * tell them apart by context.
         */
        int FAR = 0;
        int NEAR = 1;
    }
}
