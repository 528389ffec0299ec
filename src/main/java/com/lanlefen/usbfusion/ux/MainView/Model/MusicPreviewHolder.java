/*
 * Stores the music entry that one row of the music preview list displays, so code holding the row
 * can read back its ResourceProtocol.MusicInfo; the value is only kept and returned, never
 * checked.
 */
package com.lanlefen.usbfusion.ux.MainView.Model;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.model.ResourceProtocol;

/**
 * 音乐预览列表item视图管理器
 */

public class MusicPreviewHolder extends BaseViewHolder {

    private ResourceProtocol.MusicInfo musicInfo;

    public MusicPreviewHolder(View view) {
        super(view);
    }

    public ResourceProtocol.MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public void setMusicInfo(ResourceProtocol.MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }
}
