/*
 * Shows one vertical level meter that listens for volume notifications from the command manager.
 * handleReceive picks the notification entry of type 1, converts its left peak scaled by the
 * channel volume into decibels, and drives a decaying animation on a 0–70 bar, with that channel's
 * mute flag and the other channels' mute state deciding when it drops to zero. update separately
 * derives mType from the current scene's first layer and shows or hides the meter depending on
 * FTB.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

import java.util.Iterator;
import java.util.List;

public class VolumeMeterBar extends FrameHelper.AbsFrame implements Receiver {
    private VerticalProgressBar progressBar;
    private int mType;
    private ValueAnimator animator;

    public VolumeMeterBar(Activity act, ViewGroup group) {
        super(act, group);
    }


    @Override
    protected void setupUiEvents() {

    }

    @Override
    protected void setupUiHandlers() {
        progressBar = findView(R.id.vProgressBar);
        // Registering here means notifications can reach handleReceive as soon as the view handles
        // exist.
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);

        progressBar.setMax(70);
        progressBar.setProgress(0);
    }

    @Override
    protected void setupStrings() {

    }

    /**
     * Only scenes with one or two layers set mType, and only from the first layer's source type;
     * any other layer count or source type leaves it at -1.
     */
    public void update() {
        mType = -1;
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        List<SceneProtocol.LayerInfo> layers = scene.getLayerList();
        if (layers != null && layers.size() == 1) {
            if (layers.get(0).getSourceType() == 3) {
                mType = 256;
            } else if (layers.get(0).getSourceType() == 2) {
                mType = 512;
            } else if (layers.get(0).getSourceType() == 4) {
                mType = 768;
            }
        } else if (layers != null && layers.size() == 2) {
            // only the first layer decides the type
            Iterator<SceneProtocol.LayerInfo> iterator = layers.iterator();
            if (iterator.hasNext()) {
                SceneProtocol.LayerInfo layer = iterator.next();
                if (layer.getSourceType() == 3) {
                    mType = 256;
                } else if (layer.getSourceType() == 2) {
                    mType = 512;
                } else if (layer.getSourceType() == 4) {
                    mType = 768;
                }
            }
        }
        if (MainManager.getInstance().getSceneManager().isFTBEnable()) {//this is ftb
            mView.setVisibility(View.GONE);
        } else {
            mView.setVisibility(View.VISIBLE);
        }
    }

    private void setAnimation(int target) {
        // Same decay as FrmVolumeControlItem.setAnimation: a higher reading restarts a fall from
        // the target to 0 over target × 40 ms, and lower readings are dropped.
        if (target > progressBar.getProgress()) {
            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofInt(target, 0).setDuration(target * 40);
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progressBar.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }

    /**
     * Sets the level directly, without the decay animation.
     */
    private void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        if (cmd == SceneProtocol.CMD_VOLUME_NOTIFY_DB) {
            ResourceProtocol.NotifyVolumeDB[] notify = GsonUtils.fromJson(response, GsonUtils.getArrayType(ResourceProtocol.NotifyVolumeDB.class));
            if (notify != null) {
                ResourceProtocol.NotifyVolumeDB mHDMIInfo = null;
                // Stays true unless another entry maps to a known unmuted audio channel, so a
                // notification holding only the type 1 entry forces the meter to the floor.
                boolean othersMute = true;
                for (ResourceProtocol.NotifyVolumeDB info : notify) {
                    if (1 == info.type) {
                        mHDMIInfo = info;
                    } else {
                        SceneProtocol.AudioInfo audioInfo = MainManager.getInstance().getAudioManager().findAudioInfo(info.type);
                        if (audioInfo != null && audioInfo.muted == 0) {
                            othersMute = false;
                        }
                    }
                }
                if (mHDMIInfo != null) {
                    SceneProtocol.AudioInfo audioInfo = MainManager.getInstance().getAudioManager().findAudioInfo(mHDMIInfo.type);
                    if (audioInfo != null && audioInfo.muted == 0) {
                        // Left peak and volume are scaled into the 0–100 range linear2dB expects,
                        // e.g. left 100000 with volume 1000000 gives 10, which is -20 dB and draws
                        // 50. The -70 floor keeps 70 + real within 0–70.
                        double leftPeak = mHDMIInfo.left / 10000f * audioInfo.volume / 1000000f;
                        double real = Math.max(FrmVolumeControlItem.linear2dB(leftPeak), -70);
                        if ((audioInfo.type == 1 && MainManager.getInstance().getSceneManager().isFTBEnable()) || othersMute) {
                            real = -70;
                        }
                        // The cast truncates before Math.round, so -20.5 dB draws 49, not 50.
                        int data = Math.round((int) (70 + real));
                        setAnimation(data);
                    } else if (audioInfo != null && audioInfo.muted == 1) {
                        setProgress(0);
                    }
                }
            }
        }
    }
}
