/*
 * Shows one page-style preview per note, each sized to the screen width minus 70dp at 16:9 plus
 * 6dp. The image comes from the note's thumbnail file through GlideEngine, with a "page/total"
 * label.
 */
package com.lanlefen.usbfusion.ux.Note.Adapter;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.FileManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.utils.GlideEngine;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;

import java.util.List;
import java.util.Locale;

public class PdfPreviewAdapter extends BaseQuickAdapter<NotePreviewBean,BaseViewHolder> {
    public PdfPreviewAdapter(int layoutResId, @Nullable List<NotePreviewBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, NotePreviewBean item) {
        RelativeLayout layoutItem = helper.getView(R.id.layoutContent);
        RelativeLayout.LayoutParams layoutLP = (RelativeLayout.LayoutParams) layoutItem.getLayoutParams();
        // mContext is cast to Activity. A 1080px screen at density 2 gives width 940 and height
        // round(528.75) + 12 = 541.
        int width = UIHelper.getScreenWidth((Activity) mContext)-SizeUtils.dp2px(70);
        int height = Math.round(width / 1.777777777f) + SizeUtils.dp2px(6);
        layoutLP.height = height;
        ImageView ivPreview = helper.getView(R.id.ivItem);
        FileManager.FileInfo fileInfo = MainManager.getInstance().getFileManager().findNoteThumbInfo(item.scene.getId());
        // With no thumbnail file, nothing is loaded and ivPreview keeps whatever it last
        // displayed.
        if (fileInfo!=null){
            GlideEngine.getInstance().loadImage(mContext,width,height,ivPreview,fileInfo.path);
        }
        int index = getData().indexOf(item);
        // 1-based position over the list size, for example "3/10".
        helper.setText(R.id.tvPage,String.format(Locale.getDefault(),"%d/%d",index+1,getData().size()));
    }
}
