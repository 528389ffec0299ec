/*
 * Shows a full-screen overlay that lists preview items for a PDF file and lets the user share that
 * file. setData supplies the file path and items, addToParent places the overlay on a host, and
 * the back button or removeFromParent takes it off. Export puts the PDF into MediaStore and opens
 * a share chooser. The hosting activity must be a MainActivity, since setupUiEvents casts to it to
 * register the result callback. setupUiHandlers must run before setupUiEvents and setData, because
 * both use the views it looks up.
 */
package com.lanlefen.usbfusion.ux.Note.Component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.BaseActivity;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.MediaStoreHelper_AndroidQ;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Note.Adapter.PdfPreviewAdapter;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.List;

public class FrmPdfPreviewView extends FrameHelper.AbsFrame implements View.OnClickListener {
    private ViewGroup mParent;
    private String mPath;
    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView mTvExport;
    private RecyclerView mRecyclerView;
    private NpaGridLayoutManager mLayoutManager;
    private PdfPreviewAdapter mAdapter;
    /**
     * Time in milliseconds of the last accepted export tap, used to drop repeated taps within one
     * second.
     */
    private long mEventPts;
    /**
     * MediaStore entry created by the latest export; null until the first export.
     */
    private Uri mContentUri;

    public FrmPdfPreviewView(Activity act) {
        super(act);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.view_pdf_preview, null);
    }

    protected void setupStrings() {
    }

    protected void setupUiHandlers() {
        mIvBack=mView.findViewById(R.id.ivBack);
        mTvTitle=mView.findViewById(R.id.tvTitle);
        mTvExport=mView.findViewById(R.id.tvExport);
        mRecyclerView=mView.findViewById(R.id.recyclerView);
    }

    protected void setupUiEvents() {
        // Returning true consumes every touch on the overlay, so touches do not reach views
        // underneath it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mIvBack.setOnClickListener(this);
        mTvExport.setOnClickListener(this);

        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        // A span count of 1 lays the items out in a single column.
        mLayoutManager = new NpaGridLayoutManager(mActivity, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with no data; items arrive through setData.
        mAdapter = new PdfPreviewAdapter(R.layout.item_pdf_preview, null);
        mAdapter.bindToRecyclerView(mRecyclerView);

        ((MainActivity) mActivity).registerActivityCallbackListener(new BaseActivity.ActivityCallbackListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // 1002 matches the request code passed in onClick. The MediaStore entry made for
                // this share is kept, since the receiving app may still be reading it.
                if (requestCode == 1002) {
                    LogUtils.d("debug_result", "FrmPdfPreviewView resultCode=" + resultCode + " data=" + data);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v==mIvBack){
            removeFromParent();
        }else if(v==mTvExport){
            long cur = TimeUtils.getNowMills();
            // With mEventPts at 5000, a tap at 5800 gives 800 < 1000 and is ignored, while a tap
            // at 6000 goes ahead.
            if (cur - mEventPts < 1000) return;
            mEventPts = cur;
            // The returned URI is kept in a field so it can be deleted when the next export
            // starts.
            if (mContentUri != null) {
                CustomApplication.getContext().getContentResolver().delete(mContentUri, null, null);
            }
            mContentUri = MediaStoreHelper_AndroidQ.insertPdf(mPath, CustomApplication.getContext());
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mContentUri);
            try {
                mActivity.startActivityForResult(Intent.createChooser(shareIntent, mActivity.getText(R.string.share_to)), 1002);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, R.string.hint_no_way_to_share, Toast.LENGTH_SHORT).show();
            }
            // Refreshed after the chooser launch, so the one-second window counts from when this
            // export finished rather than from the tap.
            mEventPts = TimeUtils.getNowMills();
        }
    }

    /**
     * Stores the path that export will share, shows its file name as the title and replaces the
     * list, then jumps to the first item so a new document does not open at the old scroll offset.
     */
    public void setData(String path,List<NotePreviewBean> data){
        mPath=path;
        mTvTitle.setText(UIHelper.getFileName(path));
        mAdapter.setNewData(data);
        mRecyclerView.scrollToPosition(0);
    }

    public boolean hasParent(){
        return mView.getParent()!=null;
    }

    public void addToParent(ViewGroup parent) {
        mParent = parent;
        // Adds the view only when it is detached, since adding a view that already has a parent
        // throws; the parent is still recorded so removeFromParent can detach it later.
        if (mView.getParent() == null) {
            parent.addView(mView);
        }
    }

    public void removeFromParent() {
        // Relies on the mParent recorded by addToParent, and does nothing when the view is not
        // attached.
        if (mView.getParent() != null) {
            mParent.removeView(mView);
        }
    }
}
