/*
 * Keeps two lists of audio channel settings, one for types in the low byte and one for types in
 * the high byte, and finds or changes an entry's volume and mute state by its type code. Both
 * lists are stored by reference as given. changeVolume and updateAudioInfo both go through
 * findAudioInfo and write into the stored AudioInfo objects in place. The static helpers only
 * format values for logs.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.List;

public class AudioManager implements Receiver {


    private List<SceneProtocol.AudioInfo> mOutputAudioList;
    private List<SceneProtocol.AudioInfo> mAudioList;

    /**
     * Returns the bare string "null" when the list is null, dropping the log prefix; otherwise it
     * appends one line per entry after the prefix.
     */
    public static String dumpAudioList(String log, List<SceneProtocol.AudioInfo> list) {
        StringBuilder stringBuilder = new StringBuilder(log);
        if (list == null) {
            return "null";
        }
        for (SceneProtocol.AudioInfo audioInfo : list) {
            stringBuilder.append('\n')
                    .append("audioType:")
                    .append(audioInfo.type)
                    .append(" volume:")
                    .append(audioInfo.volume)
                    .append(" mute:")
                    .append(audioInfo.muted);
        }
        return stringBuilder.toString();
    }


    @Override
    public void handleReceive(int cmdId, String jsonString, Command command) {
    }

    public void configureOutput(List<SceneProtocol.AudioInfo> list) {
        this.mOutputAudioList = list;
        LogUtils.d(dumpAudioList("configureOutput ", mOutputAudioList));
    }

    public void configureAudioItem(List<SceneProtocol.AudioInfo> list) {
        this.mAudioList = list;
        LogUtils.d(dumpAudioList("configureAudioItem ", mAudioList));
    }

    public List<SceneProtocol.AudioInfo> getOutputAudioList() {
        return mOutputAudioList;
    }

    public List<SceneProtocol.AudioInfo> getAudioList() {
        return mAudioList;
    }

    /**
     * Picks the list by bit range. A type with any bit in 0xFF set searches only the output list
     * when that list is loaded, and returns null there if no type matches, with no fallback.
     * Otherwise a type with bits in 0xFF00 searches the item list. Example: 0x3 looks in the
     * output list, 0x200 looks in the item list, and 0x0 matches neither and gives null.
     */
    public SceneProtocol.AudioInfo findAudioInfo(int audioType) {
        if (mAudioList == null && mOutputAudioList == null) {
            return null;
        }
        if ((audioType & 0xFF) != 0x00 && mOutputAudioList != null) {
            /*
             * 输出音频
             * 0x1：输出音频
             * 0x2：监听音频
             * 0x3: 麦克风
             * 0x4: 背景音乐
             * 0x100:系统声音
             * 0x200:视频音频
             */
            for (SceneProtocol.AudioInfo audioInfo : mOutputAudioList) {
                if (audioInfo.type == audioType) {
                    return audioInfo;
                }
            }
            return null;
        }
        if ((audioType & 0xFF00) != 0x00 && mAudioList != null) {
            for (SceneProtocol.AudioInfo audioInfo : mAudioList) {
                if (audioInfo.type == audioType) {
                    return audioInfo;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when no entry has this type.
     */
    public void changeVolume(int audioType, int volume, int muted) {
        SceneProtocol.AudioInfo audioInfo = findAudioInfo(audioType);
        if (audioInfo != null) {
            audioInfo.volume = volume;
            audioInfo.muted = muted;
        }
    }

    /**
     * Entries with no stored match are skipped. Only volume and muted are copied, so the stored
     * entry keeps its other fields.
     */
    public void updateAudioInfo(SceneProtocol.AudioInfo[] audioInfos) {
        if (audioInfos == null) {
            return;
        }

        for (SceneProtocol.AudioInfo audioInfo : audioInfos) {
            SceneProtocol.AudioInfo info = findAudioInfo(audioInfo.type);
            if (info != null) {
                info.volume = audioInfo.volume;
                info.muted = audioInfo.muted;
            }
        }
    }

    public static String getTypeString(int type) {
        switch (type) {
            case 0x1:
                return "OUTPUT";
            case 0x2:
                return "MONITOR";
            case 0x3:
                return "MIC";
            case 0x4:
                return "BGM";
            case 0x100:
                return "COMPUTER";
            case 0x200:
                return "VIDEO_0";
            default:
                return "Unknown Type!";
        }
    }
}
