/*
 * Shows a slide-in panel of volume rows, one per audio output or input source, and sends each
 * slider change to MainManager as a linear volume value. The rows are FrmVolumeControlItem objects
 * held in mItems and identified by an integer audio type. Some rows come from the inflated layout.
 * The rest (computer, camera and USB camera, two of each) are attached to mLayoutInput only when
 * the current scene or a volume notification lists that source. updateData and updateVolume read
 * AudioManager lists to set mute state and slider position; handleReceive uses level notifications
 * to drive the VU meters and to rebuild the rows after a scene change.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.AudioManager;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol.NotifyVolumeDB;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol.AudioInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.NotifySceneCurrentChanged;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVolumeControlItem;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the frame lifecycle hooks (view, handlers, events) and receives protocol commands through
 * Receiver; it is also the listener for every row's slider.
 */
public class FrmVolumeControlPopup extends FrameHelper.AbsFrame
        implements FrmVolumeControlItem.OnProgressChangeListener, Receiver {
    private static final String TAG = "FrmVolumeControlPopup";
    private static final boolean USE_DIALOG_WINDOW = false;
    private BaseDialog mDialog;
    /**
     * Rows sharing a type, such as mItemComputer and mItemComputer2, are told apart only by
     * getSuitableIndex, which returns 1 for the second instance.
     */
    private FrmVolumeControlItem mItemMic, mItemUac, mItemLineIn, mItemBGM, mItemVideo1, mItemComputer, mItemComputer2,
        mItemCamera, mItemCamera2, mItemUSBCamera, mItemUSBCamera2, mItemScreenMirror, mItemWebBrowser, mItemOutput;
    private LinearLayout mLayoutInput;
    private ImageView mIvClose;
    /**
     * Holds the rows in the order they are built, which is the order findVolumeItemByOrder and
     * findVolumeItemByLayerId search. When more than one row qualifies, the earlier row in this
     * list is returned.
     */
    private List<FrmVolumeControlItem> mItems;

    /**
     * Set by a scene-change or list-request command. The next CMD_VOLUME_NOTIFY_DB then rebuilds
     * the rows through updateDataFromDB and clears it, even when the panel is hidden.
     */
    private boolean mUpdateFromDB = false;
    /**
     * Scene id that updateDataFromDB checks with the scene manager before rebuilding; it is set
     * together with mUpdateFromDB.
     */
    private int mUpdateSceneId;



    public FrmVolumeControlPopup(Activity activity) {
        super(activity);
    }

    public FrmVolumeControlPopup(Activity activity, ViewGroup view) {
        super(activity, view);
    }

    public FrmVolumeControlPopup offset(int x, int y) {
        return this;
    }

    @Override
    public void setupViewGroup() {
        // Inflated with a null parent, so the root is not attached to any container here.
        mView = (ViewGroup) mFlater.inflate(R.layout.capture_volume_control, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        // mLayoutInput is the container that rows are attached to and removed from at run time by
        // resetItems, updateData, checkInCurrent and updateDataFromDB.
        mLayoutInput = mView.findViewById(R.id.layoutInputContent);
        mIvClose = (ImageView) findView(R.id.ivClose);

        // Each row gets the same setup: a type, this class as slider listener, then an icon and
        // label looked up from that type.
        mItems = new ArrayList<>();
        // The output row is type 1. The icon lookup has no case for 1, so it falls to the default
        // drawable, while the label lookup maps 1 to volume_type_out.
        mItemOutput = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeOutput));
        mItemOutput.setType(1);
        mItemOutput.setOnSeekBarChangeListener(this);
        mItemOutput.icon(getSuitableRes(mItemOutput.getType()));
        mItemOutput.name(getSuitableString(mItemOutput.getType()));
        mItems.add(mItemOutput);

        // Built without a layout view, unlike the rows below that take a findViewById result. It
        // becomes visible only once code here adds its view group to mLayoutInput.
        mItemComputer = new FrmVolumeControlItem(mActivity);
        mItemComputer.setType(256);
        mItemComputer.setOnSeekBarChangeListener(this);
        mItemComputer.icon(getSuitableRes(mItemComputer.getType()));
        mItemComputer.name(getSuitableString(mItemComputer.getType()));
        mItems.add(mItemComputer);

        // The second computer row has the same type 256 as the first. findVolumeItemByOrder picks
        // it for order 1 because getSuitableIndex returns 1 for it.
        mItemComputer2 = new FrmVolumeControlItem(mActivity);
        mItemComputer2.setType(256);
        mItemComputer2.setOnSeekBarChangeListener(this);
        mItemComputer2.icon(getSuitableRes(mItemComputer.getType()));
        mItemComputer2.name(getSuitableString(mItemComputer2.getType()));
        mItems.add(mItemComputer2);

        mItemCamera = new FrmVolumeControlItem(mActivity);
        mItemCamera.setType(768);
        mItemCamera.setOnSeekBarChangeListener(this);
        mItemCamera.icon(getSuitableRes(mItemCamera.getType()));
        mItemCamera.name(getSuitableString(mItemCamera.getType()));
        mItems.add(mItemCamera);

        mItemCamera2 = new FrmVolumeControlItem(mActivity);
        mItemCamera2.setType(768);
        mItemCamera2.setOnSeekBarChangeListener(this);
        mItemCamera2.icon(getSuitableRes(mItemCamera2.getType()));
        mItemCamera2.name(getSuitableString(mItemCamera2.getType()));
        mItems.add(mItemCamera2);

        mItemUSBCamera = new FrmVolumeControlItem(mActivity);
        mItemUSBCamera.setType(1024);
        mItemUSBCamera.setOnSeekBarChangeListener(this);
        mItemUSBCamera.icon(getSuitableRes(mItemUSBCamera.getType()));
        mItemUSBCamera.name(getSuitableString(mItemUSBCamera.getType()));
        mItems.add(mItemUSBCamera);

        mItemUSBCamera2 = new FrmVolumeControlItem(mActivity);
        mItemUSBCamera2.setType(1024);
        mItemUSBCamera2.setOnSeekBarChangeListener(this);
        mItemUSBCamera2.icon(getSuitableRes(mItemUSBCamera2.getType()));
        mItemUSBCamera2.name(getSuitableString(mItemUSBCamera2.getType()));
        mItems.add(mItemUSBCamera2);

        // Mic, UAC, line-in and BGM rows sit in the layout and are never detached by resetItems.
        // Their layer id is never set in this class.
        mItemMic = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeMic));
        mItemMic.setType(3);
        mItemMic.setOnSeekBarChangeListener(this);
        mItemMic.icon(getSuitableRes(mItemMic.getType()));
        mItemMic.name(getSuitableString(mItemMic.getType()));
        mItems.add(mItemMic);

        mItemUac = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeUac));
        mItemUac.setType(5);
        mItemUac.setOnSeekBarChangeListener(this);
        mItemUac.icon(getSuitableRes(mItemUac.getType()));
        mItemUac.name(getSuitableString(mItemUac.getType()));
        mItems.add(mItemUac);

        mItemLineIn = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeLineIn));
        mItemLineIn.setType(6);
        mItemLineIn.setOnSeekBarChangeListener(this);
        mItemLineIn.icon(getSuitableRes(mItemLineIn.getType()));
        mItemLineIn.name(getSuitableString(mItemLineIn.getType()));
        mItems.add(mItemLineIn);

        // The web browser, screen mirror and video rows come from the layout, but resetItems still
        // removes them from mLayoutInput. They return only when a scene or notification lists
        // their source.
        mItemWebBrowser = new FrmVolumeControlItem(mActivity, (ViewGroup) findView(R.id.volumeWebBrowser));
        mItemWebBrowser.setType(1792);
        mItemWebBrowser.setOnSeekBarChangeListener(this);
        mItemWebBrowser.icon(getSuitableRes(mItemWebBrowser.getType()));
        mItemWebBrowser.name(getSuitableString(mItemWebBrowser.getType()));
        mItems.add(mItemWebBrowser);

        mItemBGM = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeBGM1));
        mItemBGM.setType(4);
        mItemBGM.setOnSeekBarChangeListener(this);
        mItemBGM.icon(getSuitableRes(mItemBGM.getType()));
        mItemBGM.name(getSuitableString(mItemBGM.getType()));
        mItems.add(mItemBGM);

        mItemScreenMirror = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeScreenMirror));
        mItemScreenMirror.setType(1536);
        mItemScreenMirror.setOnSeekBarChangeListener(this);
        mItemScreenMirror.icon(getSuitableRes(mItemScreenMirror.getType()));
        mItemScreenMirror.name(getSuitableString(mItemScreenMirror.getType()));
        mItems.add(mItemScreenMirror);

        mItemVideo1 = new FrmVolumeControlItem(mActivity, mView.findViewById(R.id.volumeVideo));
        mItemVideo1.setType(512);
        mItemVideo1.setOnSeekBarChangeListener(this);
        mItemVideo1.icon(getSuitableRes(mItemVideo1.getType()));
        mItemVideo1.name(getSuitableString(mItemVideo1.getType()));
        mItems.add(mItemVideo1);
    }



    // Seek progress 0..70 maps to -70..0 dB; volume is linear gain scaled by 10000
    private int progress2Volume(int progress) {
        // For example, progress 50 gives dB2linear(-20) times 10000, truncated to int by the cast.
        // Progress 70 passes 0 dB.
        return (int) (10000 * FrmVolumeControlItem.dB2linear(progress - 70));
    }

    private int volume2Progress(int volume) {
        // The int cast truncates the dB value toward zero before the clamp. Only the low end is
        // clamped at -70, so the returned progress is never below 0.
        int dB = Math.max((int) FrmVolumeControlItem.linear2dB((float) volume / 10000), -70);
        return dB + 70;
    }

    @Override
    public void onResume() {

        // Forwards the frame's resume to every row, including rows not currently attached.
        for (FrmVolumeControlItem item : mItems) {
            item.onResume();
        }

    }

    @Override
    public void onStartTrackingTouch(FrmVolumeControlItem item) {

    }

    @Override
    public void onStopTrackingTouch(FrmVolumeControlItem item) {

    }

    @Override
    public void onProgressChanged(FrmVolumeControlItem item, int progress, boolean fromUser) {
        LogUtils.d("FrmVolumeControlPopup onProgressChanged");
        // A change not made by the user also updates the row's shown value and its mute icon. A
        // drag already moved the slider, so user changes skip this step.
        if (!fromUser) {
            item.value(progress).toggleSoundMute(progress);
        }
        // Sends the row's layer id and type, the progress turned into linear volume, and 1 or 0
        // for the user flag. This is sent for programmatic changes as well.
        MainManager.getInstance().updateVolume(item.getLayerId(), item.getType(), progress2Volume(progress), fromUser ? 1 : 0, null);
    }

    @Override
    protected void setupUiEvents() {
        // Consuming every touch on the root keeps taps on the panel from reaching views beneath
        // it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void onClose(View.OnClickListener l) {
        // mIvClose is assigned only in setupUiHandlers, so this must be called after that hook has
        // run.
        mIvClose.setOnClickListener(l);
    }

    // Second instances of a source type are index 1; single-instance sources use their layer id
    private int getSuitableIndex(FrmVolumeControlItem item) {
        // Second instances answer 1, so findVolumeItemByOrder reaches them with order 1.
        if (item == mItemComputer2 || item == mItemCamera2 || item == mItemUSBCamera2) {
            return 1;
        } else if (item == mItemVideo1) {
            // Video, screen mirror and web browser report their layer id here.
            // findVolumeItemByOrder matches those three types by type alone, whatever this value
            // is.
            return mItemVideo1.getLayerId();
        } else if (item == mItemScreenMirror) {
            return mItemScreenMirror.getLayerId();
        }else if (item == mItemWebBrowser) {
            return mItemWebBrowser.getLayerId();
        }

        // Every other row, including the first computer, camera and USB camera rows, the output
        // row and the fixed layout rows, answers 0.
        return 0;
    }

    public boolean isVisible() {
        // Visibility decides whether handleReceive processes level notifications while no rebuild
        // is pending.
        return UIHelper.isVisible(mView);
    }
    public void show() {
        // The visibility change happens only at animation end, so isVisible may report the old
        // state while the animation runs.
        UIHelper.showWithAnim(true, mView, mActivity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out, new FrameAnimationHelper.AnimationImp() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void dismiss() {
        // Uses the same animation pair as show, with false selecting the hide direction.
        UIHelper.showWithAnim(false, mView, mActivity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out, new FrameAnimationHelper.AnimationImp() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(View.GONE);
            }
        });
    }

    public void updateVolume() {
        // output levels
        List<AudioInfo> outputList = MainManager.getInstance().getAudioManager().getOutputAudioList();
        LogUtils.d(AudioManager.dumpAudioList("debug_volume outputList=", outputList));

        for (AudioInfo audioInfo : outputList) {
            FrmVolumeControlItem foundItem = findVolumeItemByOrder(audioInfo.type, 0);
            if (foundItem != null) {
                // getConfig applies the mute flag and the progress computed from the stored
                // volume. value then sets the shown value from the row's seek progress.
                foundItem
                    .getConfig(audioInfo.muted == 1, volume2Progress(audioInfo.volume))
                    .value(foundItem.getSeekProgress());
            }
        }

        // input levels
        List<AudioInfo> list = MainManager.getInstance().getAudioManager().getAudioList();
        LogUtils.d(AudioManager.dumpAudioList("debug_volume inputList=", list));
        boolean videoFound = false;
        boolean computerFound = false;
        boolean cameraFound = false;
        boolean usbCameraFound = false;
        for (AudioInfo audioInfo : list) {
            FrmVolumeControlItem foundItem = null;
            // Example: an input list of [256, 768, 256] maps the first 256 to mItemComputer with
            // order 0, the 768 to mItemCamera, and the second 256 to mItemComputer2 with order 1.
            if (audioInfo.type == 512) {
                foundItem = findVolumeItemByOrder(audioInfo.type, videoFound ? 1 : 0);
                videoFound = true;
            }
            if (audioInfo.type == 256) {
                foundItem = findVolumeItemByOrder(audioInfo.type, computerFound ? 1 : 0);
                computerFound = true;
            }
            if (audioInfo.type == 768) {
                foundItem = findVolumeItemByOrder(audioInfo.type, cameraFound ? 1 : 0);
                cameraFound = true;
            }
            if (audioInfo.type == 1024) {
                foundItem = findVolumeItemByOrder(audioInfo.type, usbCameraFound ? 1 : 0);
                usbCameraFound = true;
            }
            // Screen mirror and web browser have a single row each, so order 0 is used and no
            // counter is kept.
            if (audioInfo.type == 1536) {
                foundItem = findVolumeItemByOrder(audioInfo.type, 0);
            }
            if (audioInfo.type == 1792) {
                foundItem = findVolumeItemByOrder(audioInfo.type, 0);
            }
            if (foundItem != null) {
                foundItem
                        .getConfig(audioInfo.muted == 1, volume2Progress(audioInfo.volume))
                        .value(foundItem.getSeekProgress());
            }
        }
    }

    /**
     * Returns the first row in mItems whose index equals order and whose type equals audioType.
     * Rows of types 512, 1536 and 1792 match on type alone, whether or not their index equals
     * order. It returns null when nothing matches.
     */
    private FrmVolumeControlItem findVolumeItemByOrder(int audioType, int order) {
        for (FrmVolumeControlItem item : mItems) {
            // A row whose index matches but whose type differs falls through, and the loop
            // continues without reaching the type-only checks below.
            if (getSuitableIndex(item) == order) {
                if (item.getType() == audioType) {
                    return item;
                }
            } else if (item.getType() == 512 && audioType == 512) {
                return item;
            } else if (item.getType() == 1536 && audioType == 1536) {
                return item;
            } else if (item.getType() == 1792 && audioType == 1792) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same search as findVolumeItemByOrder, but it compares the row's layer id, which is -1 for
     * rows detached by resetItems. Video, screen mirror and web browser rows again match on type
     * alone.
     */
    private FrmVolumeControlItem findVolumeItemByLayerId(int audioType, int layerId) {
        for (FrmVolumeControlItem item : mItems) {
            if (item.getLayerId() == layerId) {
                if (item.getType() == audioType) {
                    return item;
                }
            } else if (item.getType() == 512 && audioType == 512) {
                return item;
            } else if (item.getType() == 1536 && audioType == 1536) {
                return item;
            } else if (item.getType() == 1792 && audioType == 1792) {
                return item;
            }
        }
        return null;
    }

    public void updateData() {
        LogUtils.d("updateData");
        // Rebuilds the input rows only for scenes with exactly one or two layers. With any other
        // count, or a null list, the attached rows stay as they are and only the levels below are
        // refreshed.
        List<LayerInfo> layerList = MainManager.getInstance().getSceneManager().getCurrentScene().getLayerList();

        // Layer ids are set to the position in the scene's layer list, so a single layer always
        // gets 0.
        if (layerList != null && layerList.size() == 1) {
            resetItems();
            if (layerList.get(0).getSourceType() == 3) {
                // The computer row is inserted at position 0 of mLayoutInput; the other
                // single-layer sources are appended.
                mLayoutInput.addView(mItemComputer.getViewGroup(), 0);
                mItemComputer.setLayerId(0);
            } else if (layerList.get(0).getSourceType() == 2) {
                mLayoutInput.addView(mItemVideo1.getViewGroup());
                mItemVideo1.setLayerId(0);
            } else if (layerList.get(0).getSourceType() == 4) {
                mLayoutInput.addView(mItemCamera.getViewGroup());
                mItemCamera.setLayerId(0);
            } else if (layerList.get(0).getSourceType() == 5) {
                mLayoutInput.addView(mItemUSBCamera.getViewGroup());
                mItemUSBCamera.setLayerId(0);
            } else if (layerList.get(0).getSourceType() == 9) {
                mLayoutInput.addView(mItemScreenMirror.getViewGroup());
                mItemScreenMirror.setLayerId(0);
            } else if (layerList.get(0).getSourceType() == 14) {
                mLayoutInput.addView(mItemWebBrowser.getViewGroup());
                mItemWebBrowser.setLayerId(0);
            }
        } else if (layerList != null && layerList.size() == 2) {
            resetItems();
            ArrayList<Integer> order = getDisplayOrder(layerList);
            for (int i : order) {
                LayerInfo layerInfo = layerList.get(i);
                if (layerInfo.getSourceType() == 3) {
                    // When both layers are computers, the first one handled takes mItemComputer
                    // and the second takes mItemComputer2. The same holds for cameras and USB
                    // cameras. Video, screen mirror and web browser have no second row.
                    if (mItemComputer.hasParent()) {
                        mItemComputer2.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                        mItemComputer2.setLayerId(i);
                    } else {
                        mItemComputer.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                        mItemComputer.setLayerId(i);
                    }
                } else if (layerInfo.getSourceType() == 2) {
                    mItemVideo1.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemVideo1.setLayerId(i);
                } else if (layerInfo.getSourceType() == 4) {
                    if (mItemCamera.hasParent()) {
                        mItemCamera2.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                        mItemCamera2.setLayerId(i);
                    } else {
                        mItemCamera.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                        mItemCamera.setLayerId(i);
                    }
                } else if (layerInfo.getSourceType() == 5) {
                    if (mItemUSBCamera.hasParent()) {
                        mItemUSBCamera2.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                        mItemUSBCamera2.setLayerId(i);
                    } else {
                        mItemUSBCamera.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                        mItemUSBCamera.setLayerId(i);
                    }
                } else if (layerInfo.getSourceType() == 9) {
                    mItemScreenMirror.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemScreenMirror.setLayerId(i);
                } else if (layerInfo.getSourceType() == 14) {
                    mItemWebBrowser.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemWebBrowser.setLayerId(i);
                }
            }
        }

        // output levels
        List<AudioInfo> outputList = MainManager.getInstance().getAudioManager().getOutputAudioList();
        LogUtils.d(AudioManager.dumpAudioList("debug_volume updateData outputList=", outputList));
        if (outputList != null) {
            for (AudioInfo audioInfo : outputList) {
                FrmVolumeControlItem foundItem = findVolumeItemByOrder(audioInfo.type, 0);
                if (foundItem != null) {
                    foundItem
                            .getConfig(audioInfo.muted == 1, volume2Progress(audioInfo.volume))
                            .value(foundItem.getSeekProgress());
                }
            }
        }

        // input levels
        List<AudioInfo> list = MainManager.getInstance().getAudioManager().getAudioList();
        // A null input list ends the refresh here. The rows stay attached, and the output levels
        // set above remain.
        if (list == null) {
            return;
        }
        LogUtils.d(AudioManager.dumpAudioList("debug_volume updateData inputList=", list));
        boolean videoFound = false;
        boolean computerFound = false;
        boolean cameraFound = false;
        boolean usbCameraFound = false;
        for (AudioInfo audioInfo : list) {
            FrmVolumeControlItem foundItem = null;
            if (audioInfo.type == 512) {
                foundItem = findVolumeItemByOrder(audioInfo.type, videoFound ? 1 : 0);
                videoFound = true;
            }
            if (audioInfo.type == 256) {
                foundItem = findVolumeItemByOrder(audioInfo.type, computerFound ? 1 : 0);
                computerFound = true;
            }
            if (audioInfo.type == 768) {
                foundItem = findVolumeItemByOrder(audioInfo.type, cameraFound ? 1 : 0);
                cameraFound = true;
            }
            if (audioInfo.type == 1024) {
                foundItem = findVolumeItemByOrder(audioInfo.type, usbCameraFound ? 1 : 0);
                usbCameraFound = true;
            }
            if (audioInfo.type == 1536) {
                foundItem = findVolumeItemByOrder(audioInfo.type, 0);
            }
            if (audioInfo.type == 1792) {
                foundItem = findVolumeItemByOrder(audioInfo.type, 0);
            }
            if (foundItem != null) {
                foundItem
                        .getConfig(audioInfo.muted == 1, volume2Progress(audioInfo.volume))
                        .value(foundItem.getSeekProgress());
            }
        }
    }

    @Override
    public void handleReceive(int cmd, String body, Command command) {
        // Level notifications are dropped while the panel is hidden, unless a rebuild is pending
        // from a scene change.
        if (cmd == SceneProtocol.CMD_VOLUME_NOTIFY_DB) {
            if (!isVisible() && !mUpdateFromDB) {
                return;
            }
            // The body is a JSON array of per-layer levels. A null parse result skips all meter,
            // rebuild and attach work.
            NotifyVolumeDB[] dbs  = GsonUtils.fromJson(body, GsonUtils.getArrayType(NotifyVolumeDB.class));
            if (dbs != null) {
                for (NotifyVolumeDB db : dbs) {
                    // The row is found by layer id, but the AudioInfo is found by type alone, so
                    // two layers of the same type read the same volume and mute state.
                    FrmVolumeControlItem item = findVolumeItemByLayerId(db.type, db.layerId);
                    AudioInfo audioInfo = MainManager.getInstance().getAudioManager().findAudioInfo(db.type);
                    if (item != null && audioInfo != null && audioInfo.muted == 0) {
                        // The meter level is the notified level divided by 10000, times the stored
                        // volume divided by 1000000, converted to dB. For example, left 5000 with
                        // volume 1000000 gives a linear 0.5.
                        double leftDB = FrmVolumeControlItem.linear2dB(((float)db.left / 10000) * audioInfo.volume / 1000000);
                        double rightDB = Math.max(FrmVolumeControlItem.linear2dB(((float)db.right / 10000) * audioInfo.volume /1000000), -70);
                        // Both channels are clamped at -70 dB, so adding 70 below yields a meter
                        // value of 0 or more.
                        leftDB = Math.max(leftDB, -70);
                        // For the output type, while the scene manager reports FTB enabled, both
                        // channels are forced to the floor, so the meters show 0.
                        if (audioInfo.type == 1 &&
                                MainManager.getInstance().getSceneManager().isFTBEnable()) {
                            leftDB = -70;
                            rightDB = -70;
                        }
                        // Channel 0 is left and channel 1 is right; the int cast truncates the dB
                        // value after the +70 shift.
                        item.setAnimation((int)(leftDB + 70), 0);
                        item.setAnimation((int)(rightDB + 70), 1);
                    } else if (item != null && audioInfo != null && audioInfo.muted == 1) {
                        item.setVUMeter(0);
                    }
                }
                // A pending rebuild replaces the attached rows from this notification and clears
                // the flag. The flag is cleared even when updateDataFromDB returns early because
                // the scene is unknown.
                if (mUpdateFromDB) {
                    updateDataFromDB(dbs);
                    mUpdateFromDB = false;
                } else {
                    // Without a pending rebuild, the rows are only adjusted one by one for sources
                    // entering or leaving the current scene.
                    checkInCurrent(dbs);
                }
            }
        } else if (cmd == SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED) {
            NotifySceneCurrentChanged obj = GsonUtils.fromJson(body, NotifySceneCurrentChanged.class);
            // Only ids below 100 schedule a rebuild; larger ids leave the flag and stored id as
            // they were.
            if (obj != null && obj.currentID < 100) {
                mUpdateSceneId = obj.currentID;
                mUpdateFromDB= true;
            }
        } else if (cmd == SceneProtocol.CMD_SHOW_REQUEST_GET_LIST) {
            LogUtils.d("updateDataFromDB CMD_SHOW_REQUEST_GET_LIST");
            // The body is parsed only to check that it is not null; the scene id comes from the
            // scene manager instead.
            NotifySceneCurrentChanged obj = GsonUtils.fromJson(body, NotifySceneCurrentChanged.class);
            if (obj != null) {
                mUpdateSceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                mUpdateFromDB = true;

            }
        }
    }

    /**
     * Gives the order in which to attach layers. Each layer whose rank from getOrder is higher
     * than the previous layer's goes to the front, and any other layer goes to the back. Example:
     * layers [video, computer] rank 1 then 5, giving [1, 0], so the computer row is attached
     * first.
     */
    private ArrayList<Integer> getDisplayOrder(List<LayerInfo> layerList) {
        ArrayList<Integer> displayOrder = new ArrayList<>();
        int prevOrder = 0;
        for (LayerInfo layerInfo : layerList) {
            // indexOf returns the first equal element, so two layers that LayerInfo.equals treats
            // as equal would both give the same index.
            int index = layerList.indexOf(layerInfo);
            int order = getOrder(layerInfo.getSourceType());
            // This compares each layer only with the one before it, so it is not a full sort.
            // Ranks [1, 5, 3] give [1, 0, 2].
            if (order > prevOrder) {
                displayOrder.add(0, index);
            } else {
                displayOrder.add(index);
            }
            prevOrder = order;
        }

        return displayOrder;
    }

    /**
     * Same ordering as the layer version, but each entry is ranked by audio type and identified by
     * its array position.
     */
    private ArrayList<Integer> getDisplayOrder(NotifyVolumeDB[] dbs) {
        ArrayList<Integer> displayOrder = new ArrayList<>();
        int prevOrder = 0;
        for (int i = 0; i < dbs.length; i++) {
            int order = getOrderByAudioType(dbs[i].type);
            // Web browser (1792) and any unlisted type rank 0, so they are appended after an entry
            // of any rank.
            if (order > prevOrder) {
                displayOrder.add(0, i);
            } else {
                displayOrder.add(i);
            }
            prevOrder = order;
        }

        return displayOrder;
    }

    /**
     * Ranks scene source types: computer 5, camera 4, USB camera 3, screen mirror 2, video 1, and
     * every other type 0. It agrees with getOrderByAudioType for the same sources.
     */
    private int getOrder(int inputSourceType) {
        if (inputSourceType == 3) {
            return 5;
        } else if (inputSourceType == 2) {
            return 1;
        } else if (inputSourceType == 4) {
            return 4;
        } else if (inputSourceType == 5) {
            return 3;
        } else if (inputSourceType == 9) {
            return 2;
        }
        return 0;
    }

    /**
     * Ranks audio types with the same values getOrder gives their matching scene source types.
     */
    private int getOrderByAudioType(int audioType) {
        if (audioType == 512) {
            return 1;
        } else if (audioType == 256) {
            return 5;
        } else if (audioType == 768) {
            return 4;
        } else if (audioType == 1024) {
            return 3;
        } else if (audioType == 1536) {
            return 2;
        }
        return 0;
    }

    /**
     * Detaches every row that can be added at run time and sets its layer id to -1, so
     * findVolumeItemByLayerId no longer matches them by layer. Removing a view that is not a child
     * of mLayoutInput has no effect, so calling this twice is harmless.
     */
    private void resetItems() {
        mLayoutInput.removeView(mItemComputer.getViewGroup());
        mItemComputer.setLayerId(-1);

        mLayoutInput.removeView(mItemComputer2.getViewGroup());
        mItemComputer2.setLayerId(-1);

        mLayoutInput.removeView(mItemVideo1.getViewGroup());
        mItemVideo1.setLayerId(-1);

        mLayoutInput.removeView(mItemCamera.getViewGroup());
        mItemCamera.setLayerId(-1);

        mLayoutInput.removeView(mItemCamera2.getViewGroup());
        mItemCamera2.setLayerId(-1);

        mLayoutInput.removeView(mItemUSBCamera.getViewGroup());
        mItemUSBCamera.setLayerId(-1);

        mLayoutInput.removeView(mItemUSBCamera2.getViewGroup());
        mItemUSBCamera2.setLayerId(-1);

        mLayoutInput.removeView(mItemScreenMirror.getViewGroup());
        mItemScreenMirror.setLayerId(-1);

        mLayoutInput.removeView(mItemWebBrowser.getViewGroup());
        mItemWebBrowser.setLayerId(-1);


    }

    /**
     * Keeps the first computer, camera and USB camera rows in step with notifications between
     * scene changes. A row is attached once while inCurrentScene is set, and detached only when
     * no entry of its type is in the current scene.
     * The hasParent check stops repeated notifications from attaching it twice. Other types and
     * second instances are ignored.
     */
    private void checkInCurrent(NotifyVolumeDB[] dbs) {
        // Each entry is handled on its own, but removal checks the whole array, so one entry
        // marked out of scene does not detach the row while another entry of its type is in scene.
        for (NotifyVolumeDB db : dbs) {
            switch (db.type) {
                case 256:
                    if (db.inCurrentScene) {
                        if (!mItemComputer.hasParent()) {
                            mItemComputer.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                            // The layer id from the notification is stored only when the row is
                            // newly attached. A row that was already attached keeps its earlier
                            // layer id.
                            mItemComputer.setLayerId(db.layerId);
                        }
                    } else if (!hasInCurrent(dbs, 256)) {
                        mLayoutInput.removeView(mItemComputer.getViewGroup());
                        mItemComputer.setLayerId(-1);
                    }
                    break;
                case 768:
                    if (db.inCurrentScene) {
                        if (!mItemCamera.hasParent()) {
                            mItemCamera.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                            mItemCamera.setLayerId(db.layerId);
                        }
                    } else if (!hasInCurrent(dbs, 768)) {
                        mLayoutInput.removeView(mItemCamera.getViewGroup());
                        mItemCamera.setLayerId(-1);
                    }
                    break;
                case 1024:
                    if (db.inCurrentScene) {
                        if (!mItemUSBCamera.hasParent()) {
                            mItemUSBCamera.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                            mItemUSBCamera.setLayerId(db.layerId);
                        }
                    } else if (!hasInCurrent(dbs, 1024)) {
                        mLayoutInput.removeView(mItemUSBCamera.getViewGroup());
                        mItemUSBCamera.setLayerId(-1);
                    }
            }
        }
    }

    /**
     * Returns true as soon as any entry of the type is marked inCurrentScene; an empty array gives
     * false.
     */
    private static boolean hasInCurrent(NotifyVolumeDB[] dbs, int type) {
        for (NotifyVolumeDB d : dbs) {
            if (d.type == type && d.inCurrentScene) {
                return true;
            }
        }
        return false;
    }

    private void updateDataFromDB(NotifyVolumeDB[] dbs) {
       // An unknown scene id leaves all rows untouched. handleReceive has already applied the
       // meter levels from this notification.
       if (MainManager.getInstance().getSceneManager().getScene(mUpdateSceneId) == null) {
           return;
       }
       resetItems();

        // Entries not in the current scene are skipped, but they still take a place in the order,
        // since getDisplayOrder ranks every entry.
        ArrayList<Integer> order = getDisplayOrder(dbs);
        for (int i : order) {
            NotifyVolumeDB db = dbs[i];
            if (db.inCurrentScene && db.type == 256) {
                if (mItemComputer.hasParent()) {
                    mItemComputer2.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemComputer2.setLayerId(db.layerId);
                } else {
                    mItemComputer.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemComputer.setLayerId(db.layerId);
                }
            } else if (db.inCurrentScene && db.type == 512) {
                mItemVideo1.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                mItemVideo1.setLayerId(db.layerId);

            } else if (db.inCurrentScene && db.type == 1536) {
                mItemScreenMirror.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                mItemScreenMirror.setLayerId(db.layerId);
            } else if (db.inCurrentScene && db.type == 1792) {
                mItemWebBrowser.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                mItemWebBrowser.setLayerId(db.layerId);
            } else if (db.inCurrentScene && db.type == 768) {
                if (mItemCamera.hasParent()) {
                    mItemCamera2.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemCamera2.setLayerId(db.layerId);
                } else {
                    mItemCamera.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemCamera.setLayerId(db.layerId);
                }
            } else if (db.inCurrentScene && db.type == 1024) {
                if (mItemUSBCamera.hasParent()) {
                    mItemUSBCamera2.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemUSBCamera2.setLayerId(db.layerId);
                } else {
                    mItemUSBCamera.addToParent(mLayoutInput, SizeUtils.dp2px(7));
                    mItemUSBCamera.setLayerId(db.layerId);
                }
            }
        }

        LogUtils.d("updateDataFromDB 1");
        // input levels
        List<AudioInfo> list = MainManager.getInstance().getAudioManager().getAudioList();
        if (list == null) {
            return;
        }
        LogUtils.d("updateDataFromDB 2");
        boolean videoFound = false;
        boolean computerFound = false;
        boolean cameraFound = false;
        boolean usbCameraFound = false;

        // The order counters move for every entry of a type that has a matching AudioInfo, whether
        // or not that entry is in the current scene.
        for (NotifyVolumeDB db : dbs) {
            AudioInfo audio = null;
            FrmVolumeControlItem foundItem = null;
            // The loop does not stop at the first match, so when the list holds several entries of
            // one type, the last one's volume and mute state are used.
            for (AudioInfo audioInfo : list) {
                if (audioInfo.type == db.type) {
                    audio = audioInfo;
                }
            }

            // Entries with no AudioInfo of their type get no level update.
            if (audio != null) {
                if (db.type == 512) {
                    LogUtils.d("updateDataFromDB 4");
                    foundItem = findVolumeItemByOrder(db.type, videoFound ? 1 : 0);
                    videoFound = true;
                }
                if (db.type == 256) {
                    foundItem = findVolumeItemByOrder(db.type, computerFound ? 1 : 0);
                    computerFound = true;
                }
                if (db.type == 768) {
                    foundItem = findVolumeItemByOrder(db.type, cameraFound ? 1 : 0);
                    cameraFound = true;
                }
                if (db.type == 1024) {
                    foundItem = findVolumeItemByOrder(db.type, usbCameraFound ? 1 : 0);
                    usbCameraFound = true;
                }
                if (db.type == 1536) {
                    foundItem = findVolumeItemByOrder(db.type, 0);
                }
                if (db.type == 1792) {
                    foundItem = findVolumeItemByOrder(db.type, 0);
                }

                if (audio == null) {
                    LogUtils.d("updateDataFromDB 3 notifyVolumeDB type=" + db.type);
                    if (foundItem != null) {
                        foundItem
                                .getConfig(false, 70);
                    }
                } else {
                    if (foundItem != null) {
                        // Same level application as updateData, but taken from the notification's
                        // entries rather than from the scene's layers.
                        foundItem
                                .getConfig(audio.muted == 1, volume2Progress(audio.volume))
                                .value(foundItem.getSeekProgress());
                        LogUtils.d("updateDataFromDB type=" + audio.type + " volume=" + volume2Progress(audio.volume));
                    }
                }

            }
        }
    }

    /**
     * Maps an audio type to its row icon; computer (256) and HDMI camera (768) share one drawable.
     */
    private int getSuitableRes(int type) {
        int resId;

        switch (type) {
            case 3:
                resId = R.drawable.input_mic;
                break;

            case 256:
                resId = R.drawable.input_hdmi;
                break;

            case 768:
                resId = R.drawable.input_hdmi;
                break;

            case 1024:
                resId = R.drawable.input_usb_camera;
                break;

            case 4:
                resId = R.drawable.input_bgm;
                break;

            case 512:
                resId = R.drawable.input_video;
                break;

            case 2:
                resId = R.drawable.monitor;
                break;

            case 5:
                resId = R.drawable.input_typec;
                break;

            case 6:
                resId = R.drawable.volume_line_in;
                break;

            case 1536:
                resId = R.drawable.volume_screen_mirror;
                break;

            case 1792:
                resId = R.drawable.volume_webpage;
                break;
            // Types with no case, including the output type 1, get the output drawable.
            default:
                resId = R.drawable.output;
                break;
        }

        return resId;
    }

    /**
     * Maps an audio type to its row label resource, with a separate case for the output type 1.
     */
    private int getSuitableString(int type) {
        int resId;

        switch (type) {
            case 3:
                resId = R.string.volume_type_mic;
                break;

            case 256:
                resId = R.string.volume_type_computer;
                break;

            case 768:
                resId = R.string.volume_type_camera_hdmi;
                break;

            case 1024:
                resId = R.string.volume_type_camera_usb;
                break;

            case 4:
                resId = R.string.volume_type_bgm;
                break;

            case 5:
                resId = R.string.volume_type_uac_in;
                break;

            case 512:
                resId = R.string.volume_type_video;
                break;

            case 1:
                resId = R.string.volume_type_out;
                break;

            case 6:
                resId = R.string.volume_type_line_in;
                break;

            case 1536:
                resId = R.string.volume_type_screen_mirroring;
                break;

            case 1792:
                resId = R.string.volume_type_web_browser;
                break;
            // Types with no case fall back to the generic output string.
            default:
                resId = R.string.output;
                break;
        }

        return resId;
    }
}
