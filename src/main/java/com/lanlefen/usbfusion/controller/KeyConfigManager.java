package com.lanlefen.usbfusion.controller;

import android.content.Context;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.controller.response.KeyConfigNotifyData;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * Which scene each of the device's five hardware buttons recalls. The mapping comes with the
 * device status (1007) and with the key-config notify; a change is posted as
 * {@link ConfigKeyChangeMessage}. Keys are named by button number, "1" to "5".
 */
public class KeyConfigManager {
    private static final String TAG = "KeyConfigManager";
    private static final KeyConfigManager INSTANCE = new KeyConfigManager();

    /** EventBus message: the button-to-scene mapping changed. */
    public static class ConfigKeyChangeMessage {
    }

    private KeyConfigNotifyData mKeyConfig = new KeyConfigNotifyData();

    private KeyConfigManager() {
    }

    public static KeyConfigManager getInstance() {
        return INSTANCE;
    }

    public void readDeviceStatus(SceneProtocol.ResponseGetDeviceStatus status) {
        SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.SceneStatus sceneStatus = status.getSceneStatus();
        if (sceneStatus == null) {
            return;
        }
        KeyConfigNotifyData data = new KeyConfigNotifyData();
        KeyConfigNotifyData.KeyInfo info = data.info;
        info.sceneOfButton1 = sceneStatus.sceneOfButton1;
        info.sceneOfButton2 = sceneStatus.sceneOfButton2;
        info.sceneOfButton3 = sceneStatus.sceneOfButton3;
        info.sceneOfButton4 = sceneStatus.sceneOfButton4;
        info.sceneOfButton5 = sceneStatus.sceneOfButton5;
        synchronized (this) {
            // The status carries no show id; the one last notified is kept.
            info.showId = mKeyConfig.info.showId;
        }
        update(data);
    }

    public void pushKeyConfig(String notifyJson) {
        KeyConfigNotifyData data = GsonUtils.fromJson(notifyJson, KeyConfigNotifyData.class);
        if (data == null || data.info == null) {
            Log.d(TAG, "pushKeyConfig unparsable " + notifyJson);
            return;
        }
        update(data);
    }

    private void update(KeyConfigNotifyData data) {
        boolean changed;
        synchronized (this) {
            changed = !data.equals(mKeyConfig);
            mKeyConfig = data;
        }
        if (changed) {
            EventBus.getDefault().post(new ConfigKeyChangeMessage());
        }
    }

    /**
     * Scene id to key name, for the buttons that hold a scene (id above 0). When two buttons hold
     * the same scene, the higher button wins.
     */
    public synchronized HashMap<Integer, String> pullKeyConfig() {
        HashMap<Integer, String> map = new HashMap<>();
        KeyConfigNotifyData.KeyInfo info = mKeyConfig.info;
        int[] scenes = {info.sceneOfButton1, info.sceneOfButton2, info.sceneOfButton3,
                info.sceneOfButton4, info.sceneOfButton5};
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i] > 0) {
                map.put(scenes[i], String.valueOf(i + 1));
            }
        }
        return map;
    }

    /**
     * The drawable "ic_key_&lt;name&gt;" for a key, or 0 when the app has none.
     */
    public int getKeyIc(String keyName) {
        Context context = Utils.getApp();
        return context.getResources().getIdentifier("ic_key_" + keyName, "drawable", context.getPackageName());
    }
}
