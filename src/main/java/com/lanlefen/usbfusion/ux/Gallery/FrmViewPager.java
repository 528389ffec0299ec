/*
 * Shows a list of media items as a swipeable full-screen pager, one page fragment per image or
 * video, under a title bar with back and download actions. setData builds the pages and adapter,
 * then waits for the first layout pass to attach the adapter and jump to the chosen item.
 * Page-scroll callbacks then keep mIndex and mItem on the page that is showing, reset the video
 * being left and start the one reached. addToParent and removeFromParent attach and detach the
 * view and call onResume and onPause, which ask the command manager to block device sleep and
 * subscribe to device control events.
 */
package com.lanlefen.usbfusion.ux.Gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.DeviceConnectManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.BaseFragment;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.Gallery.ux.player.VideoPlayFragment;
import com.lanlefen.usbfusion.ux.Gallery.ux.preview.PreviewItemFragment;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteAlertDialog;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitDownloadView;

import java.util.ArrayList;
import java.util.List;

public class FrmViewPager extends FrameHelper.AbsFrame
        implements View.OnClickListener, DeviceConnectManager.OnDeviceControlEvent {

    private static final String TAG = "FrmViewPager";


    private SectionsPagerAdapter mAdapter;

    /**
     * Position of the shown item in mData, and also the position used in the adapter's fragment
     * list; -1 until setData finds the item.
     */
    private int mIndex = -1;

    private View mHeadToolbar, mBtnBack;
    private TextView mTvTitle;
    private NoScrollViewPager viewPager;
    private ArrayList<MediaItem> mData;
    private MediaItem mItem;//current item
    private LinearLayout mLayoutDownload;
    /**
     * Container the view was added to; it is kept after removal so updateData can re-add the view
     * to the same parent, and it is cleared only in onDestroy.
     */
    private ViewGroup mParent;

    /**
     * Created on the first download and reused afterwards.
     */
    private FrmWaitDownloadView mFrmWaitDownloadView;

    public FrmViewPager(Activity activity) {
        super(activity);
    }

    public FrmViewPager(Activity activity, ViewGroup vg) {
        super(activity, vg);
    }

    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.activity_viewpager, null);
    }

    @Override
    public void onResume() {
        MainManager.getInstance().getCommandManager().requestBlockSleep(true);
        // Marks that a block request was sent, so onLoginSuccess sends it once more after the
        // device logs in again.
        mRequestBlock = true;
        MainManager.getInstance().getDeviceControlManager().addDeviceControlEventListener(this);
    }


    @Override
    public void onPause() {
        MainManager.getInstance().getCommandManager().requestBlockSleep(false);
        MainManager.getInstance().getDeviceControlManager().removeDeviceControlEventListener(this);
    }

    @Override
    protected void setupUiHandlers() {
        viewPager = (NoScrollViewPager) mView.findViewById(R.id.viewPager);
        viewPager.setMinY(0);
        // Touch sequences that start in the bottom 60dp of the screen are not taken by the pager;
        // for example, a 2400px screen at density 3 gives maxY 2400 - 180 = 2220.
        viewPager.setMaxY(UIHelper.getScreenHeight(mActivity) - SizeUtils.dp2px(60));
        mHeadToolbar = mView.findViewById(R.id.headToolbar);
        mLayoutDownload = (LinearLayout) findView(R.id.layoutDownload, this);
        mBtnBack = mView.findViewById(R.id.ivBack);
        mTvTitle = (TextView) mView.findViewById(R.id.tvTitle);
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
        mBtnBack.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        mParent = null;
        // Expects setData to have created mAdapter before this runs.
        mAdapter.removeAll();
        fragments.clear();
    }

    /**
     * Page fragments in list order, built by setData and handed to the adapter.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();

    /**
     * Needs setupUiHandlers to have run first, since it uses viewPager, mHeadToolbar and mTvTitle;
     * fragment supplies the child FragmentManager that hosts the pages.
     */
    public void setData(ArrayList<MediaItem> list, MediaItem item, Fragment fragment) {
        mData = list;
        mItem = item;
        mIndex = list.indexOf(item);
        // The item is not in the list: mData and mItem are already replaced, but the pager keeps
        // its old adapter.
        if (mIndex < 0) {
            return;
        }
        fragments.clear();
        Log.d("debug_album","setData mIndex=" + mIndex + " this=" + this);
        for (int i = 0; i <= list.size() - 1; i++) {
            MediaItem mediaItem = list.get(i);
            if(i==0){
                Log.d("debug_album","getData 0="+mediaItem);
            }
            // Items that are neither image nor video get no page.
            if (mediaItem.isImage()) {
                PreviewItemFragment itemFragment = new PreviewItemFragment(mediaItem);
                fragments.add(itemFragment);
            } else if (mediaItem.isVideo()) {
                VideoPlayFragment videoPlayFragment = new VideoPlayFragment(mediaItem);
                fragments.add(videoPlayFragment);
            }
        }
        mAdapter = new SectionsPagerAdapter(fragment.getChildFragmentManager(), fragments);
        // The adapter sets this listener on every page fragment, so any page can show or hide the
        // shared toolbar or ask for a download.
        mAdapter.setHeadToolbarEventListener(new HeaderBarFragment.HeadToolbarEventListenr() {
            @Override
            public void showToolbar() {
                // The visibility checks keep repeated calls from replaying the slide animation.
                if (mHeadToolbar.getVisibility() != View.VISIBLE) {
                    mHeadToolbar.setVisibility(View.VISIBLE);
                    FrameAnimationHelper.startAnimation(mHeadToolbar, mActivity, R.anim.dialog_top_in, null);
                }
            }

            @Override
            public void hideToolbar() {
                if (mHeadToolbar.getVisibility() != View.GONE) {
                    FrameAnimationHelper.startAnimation(mHeadToolbar, mActivity, R.anim.dialog_top_out, null);
                    mHeadToolbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAction(int id) {
                // action 1: download the current item
                if (id == 1) {
                    showDownloadDlg();
                }
            }
        });
        // Scroll callbacks are ignored until the layout listener below has set the adapter and
        // moved to mIndex, so the jump to the starting page does not run the page-change logic.
        mLayout = false;
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waiting for the first global layout means the pager has its size before the
                // adapter and current item are set.
                viewPager.setAdapter(mAdapter);
                viewPager.setCurrentItem(mIndex);
                LogUtils.d("debug_album", "after set currentItem=" + viewPager.getCurrentItem());

                mLayout = true;
                // Starts playback on the first page if it is a video, since the page-change logic
                // was skipped for it.
                mAdapter.reset(mIndex);
                // Removing itself makes this run only once per setData.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                LogUtils.d("debug_album", "onPageScrolled position: " + position + " offset:" + offset + " offsetPixels:" + offsetPixels + " mIndex:" + mIndex);
                if (!mLayout) {
                    return;
                }
                // Acts only once the pager rests on a page (offset 0), so a drag that is given up
                // changes nothing. The old mIndex is still needed here to reset the video being
                // left. Only after that does it move to the new position and start that page.
                if (mIndex != position && offset == 0) {
                    mTvTitle.setText(UIHelper.getFileName(mData.get(position).getName()));
                    mItem = mData.get(position);
                    if (mData.get(mIndex).isVideo()) {
                        //重置video到初始状态
                        mAdapter.pauseVideo(mIndex);
                    }
                    mIndex = position;
                    mAdapter.reset(mIndex);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Here the title shows the name unchanged, while page changes pass it through
        // UIHelper.getFileName.
        mTvTitle.setText(mItem.getName());
    }

    /**
     * False from the start of setData until the pager has its adapter and starting page.
     */
    private boolean mLayout = false;

    public void removeFragment(int index) {
        mAdapter.removeFragment(index);
    }


    /**
     * Moves the pager only; mIndex, mItem and the title follow through the scroll callback once
     * mLayout is true.
     */
    public void setCurrent(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Changes mIndex without moving the pager, so the next scroll callback compares the resting
     * position against this value.
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Keeps the same item (matched by id) when it survives. If it is gone, takes the item at
     * position distanceFromEnd, which is old size - 1 - mIndex. For example, an old size of 10
     * with mIndex 7 gives distanceFromEnd 2, so the new list's item 2 is used, or its last item if
     * the list is shorter. An empty list just closes the viewer.
     */
    public void updateData(ArrayList<MediaItem> arrayList, Fragment fragment) {
        MediaItem item = null;
        for (MediaItem mediaItem : arrayList) {
            // With duplicate ids, the last match wins.
            if (mediaItem.getId() == mItem.getId()) {
                item = mediaItem;
            }
        }
        if (arrayList.size() == 0) {
            removeFromParent();
        } else {
            // Uses the old mData and mIndex, so it must run before setData replaces them.
            int distanceFromEnd = mData.size() - 1 - mIndex;
            if (item == null) {
                if (distanceFromEnd < arrayList.size()) {
                    item = arrayList.get(distanceFromEnd);
                } else {
                    item = arrayList.get(arrayList.size() - 1);

                }
            }
            // Removing and then re-adding destroys the old adapter and pages and runs onPause and
            // then onResume. It leaves the view attached to the same parent before setData builds
            // the new pages.
            removeFromParent();
            addToParent(mParent);
            setData(arrayList, item, fragment);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            onBack(false);
        } else if (v == mLayoutDownload) {
            // A playing video is paused before the download overlay covers it.
            Fragment fragment = mAdapter.getItem(mIndex);
            if (fragment != null) {
                if (fragment instanceof VideoPlayFragment) {
                    ((VideoPlayFragment) fragment).pauseVideo();
                }
                showDownloadDlg();
            }

        }
    }

    /**
     * Resets the video page at mIndex before the adapter is destroyed and the view detached.
     */
    private void onBack(boolean deleteOferate) {
        mAdapter.pauseVideo(mIndex);
        removeFromParent();
    }

    private void onDelete() {
        // Removes both the file on disk and its media store entry by URI, then closes the viewer.
        FileUtils.delete(mItem.getOriginalPath());

        mActivity.getContentResolver().delete(mItem.getUri(), null, null);
        onBack(true);
    }

    private void onShare() {
        // Sends the current item's URI with its MIME type through a chooser, using request code 1;
        // if no app can take it, a short toast is shown.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mItem.getMimeType());

        shareIntent.putExtra(Intent.EXTRA_STREAM, mItem.getUri());
        try {
            mActivity.startActivityForResult(Intent.createChooser(shareIntent, mActivity.getText(R.string.share_to)), 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.hint_no_way_to_share, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteDlg() {
        FrmDeleteAlertDialog deleteDialog = new FrmDeleteAlertDialog(mActivity);
        deleteDialog.onClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the dialog before deleting the item and closing the viewer.
                deleteDialog.hidden();
                onDelete();
            }
        });
        deleteDialog.show();
    }

    /**
     * Set by onResume and cleared by the first login success that re-sends the block request.
     */
    private boolean mRequestBlock = false;

    @Override
    public void onLoginSuccess(String ip, String devUUID) {
        LogUtils.d("onLoginSuccess mRequestBlock=" + mRequestBlock);
        // The request is re-sent 1000 ms later on the UI thread. The flag is cleared at once, so
        // further logins before the next onResume send nothing.
        if (mRequestBlock) {
            ThreadUtils.runOnUiThreadDelayed(() -> {
                MainManager.getInstance().getCommandManager().requestBlockSleep(true);
            }, 1000);
            mRequestBlock = false;
        }
    }

    @Override
    public void onLoginError(DeviceConnectManager.LoginError error) {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onRequestError() {

    }

    @Override
    public void onRequestResponse(JNIMessage.Response response) {
    }

    public int getIndex() {
        return mIndex;
    }


    /**
     * Adapter over the page fragments, with helpers that stop and start video pages by position.
     */
    public class SectionsPagerAdapter extends BaseFragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm, List<BaseFragment> data) {
            super(fm, data);
        }

        /**
         * Replaces the list reference only; nothing here tells the pager to refresh.
         */
        public void setNewData(List<BaseFragment> data) {
            this.mFragmentList = data;
        }

        public void destroy() {
            removeAll();
        }

        /**
         * Every fragment in the list must be a HeaderBarFragment, as each one is cast to it.
         */
        public void setHeadToolbarEventListener(HeaderBarFragment.HeadToolbarEventListenr listener) {
            for (BaseFragment fragment : mFragmentList) {
                ((HeaderBarFragment) fragment).setHeadToolbarListener(listener);
            }
        }

        /**
         * Calls resetVideo on a video page and ignores other pages; the index must lie within the
         * list, as nothing checks it here.
         */
        public void pauseVideo(int index) {
            if (mFragmentList.get(index) instanceof VideoPlayFragment) {
                ((VideoPlayFragment) mFragmentList.get(index)).resetVideo();
            }
        }

        public void reset(int index) {
            // An index at or past the end is logged and ignored; for example, index 5 with 5
            // fragments returns here.
            if (ArrayUtils.size(mFragmentList) <= index) {
                Logger.e(TAG, "reset", "reset found IndexOutOfBoundsException.");
                return;
            }
            // For a video page, rewinds the fullscreen progress and the control bar, then starts
            // playback.
            if (mFragmentList.get(index) instanceof VideoPlayFragment) {
                ((VideoPlayFragment) mFragmentList.get(index)).setFullscreenProgress(0);
                ((VideoPlayFragment) mFragmentList.get(index)).resetPlayControlBar();
                ((VideoPlayFragment) mFragmentList.get(index)).playVideo();
            }
        }


    }


    public boolean isVisible() {
        // True only while mParent is set and the view has a parent.
        return mParent != null && mView.getParent() != null;
    }

    public void addToParent(ViewGroup parent) {
        // mParent is stored even when the view is already attached. The view is added and onResume
        // run only if it has no parent, so repeated calls do not add it twice.
        mParent = parent;
        if (mView.getParent() == null) {
            parent.addView(mView);
            onResume();
        }
    }

    public void removeFromParent() {
        // Does nothing when the view is not attached. Otherwise the pages are destroyed and the
        // pager's adapter cleared before the view leaves its parent, and then onPause drops the
        // sleep block and the listener.
        if (mParent != null && mView.getParent() != null) {
            mAdapter.destroy();
            viewPager.setAdapter(null);
            mParent.removeView(mView);
            onPause();
        }
    }

    private void showDownloadDlg() {
        if (mFrmWaitDownloadView == null) {
            mFrmWaitDownloadView = new FrmWaitDownloadView(mActivity, mView);
        }
        mFrmWaitDownloadView.addToParent(true);
        // The item logged here comes from the pager's position, while the download below uses
        // mIndex.
        Log.d("debug_album","showDownloadDlg curIndex="+mIndex + " viewPager curItem=" + viewPager.getCurrentItem() + " MediaItem=" + mData.get(viewPager.getCurrentItem()));
        ArrayList<MediaItem> list = new ArrayList<>();
        // Downloads only the item at mIndex, which the scroll callback keeps in step with the page
        // at rest.
        list.add(mData.get(mIndex));
        // status: 0 success, 3 no space, 2 failed
        mFrmWaitDownloadView.startDownload(list, (result) -> {
            // When the overlay field is null, the result shows no toast.
            if (mFrmWaitDownloadView != null) {
                // The toast is centred. Status codes other than 0, 2 and 3 show
                // no toast.
                ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
                if (result == 0) {
                    toast.show(com.blankj.utilcode.util.ViewUtils.layoutId2View(R.layout.toast_album_save));
                } else if (result == 3) {
                    toast.show(new FrmToastText(mActivity).tip(mActivity.getString(R.string.no_space_download)).getViewGroup());
                } else if (result == 2) {
                    toast.show(new FrmToastText(mActivity).tip(mActivity.getString(R.string.import_failed)).getViewGroup());
                }
            }
        });
    }

}
