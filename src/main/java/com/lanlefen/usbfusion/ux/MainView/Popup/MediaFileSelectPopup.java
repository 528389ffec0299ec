/*
 * Shows a centered media picker panel inside a given RelativeLayout, with a ViewPager of three
 * MediaFileSubFragment pages linked to a MediaFileTab. addToParent attaches the view with an entry
 * layout animation, builds the pages through bindView and calls onResume. removeFromParent plays
 * an exit animation, and at its end removes the fragments, clears the pager, calls onPause,
 * detaches the view and notifies the dismiss listener. quickClose detaches at once without
 * touching the fragments. Listeners must be set before addToParent, because the fragments receive
 * mSelectListener when they are created.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.ClassCastUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MediaFilesPagerAdapter;
import com.lanlefen.usbfusion.ux.Utils.MediaTabUtils;
import com.lanlefen.usbfusion.ux.interfaces.OnAddResourceListener;
import com.lanlefen.usbfusion.ux.interfaces.OnSelectListener;
import com.lanlefen.usbfusion.ux.widget.MediaFileTab;

import java.util.ArrayList;
import java.util.List;

public class MediaFileSelectPopup extends FrameHelper.AbsFrame implements View.OnClickListener, ResourceManager.IResourceChangedObserver, PdfSourceManager.IPdfSourceObserver, Receiver {

    private static final String TAG = "MediaFileSelectPopup";
    private ViewPager mMediaViewPager;
    private MediaFileTab mMediaFileTab;
    /**
     * Set on the first attach and used by both close paths to detach the view.
     */
    private RelativeLayout mParent;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private OnAddResourceListener mAddResourceListener;
    private OnSelectListener mSelectListener;
    /**
     * Built anew by each bindView call and cleared after an animated close, so it is empty or
     * holds the three current pages.
     */
    private List<MediaFileSubFragment> mMediaFileFragmentList;
    /**
     * True from the start of the exit animation until onAnimationEnd or quickClose resets it, so a
     * second close request during the animation is ignored.
     */
    private boolean mInAnimation = false;

    public MediaFileSelectPopup(Activity activity) {
        super(activity);
    }

    public void setOnAddResourceListener(OnAddResourceListener listener) {
        this.mAddResourceListener = listener;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.mSelectListener = listener;
    }

    @Override
    public void setupViewGroup() {
        // Inflated with no root, so the root's layout params come only from those passed to
        // addView in addToParent.
        mView = (ViewGroup) mFlater.inflate(R.layout.mediafile_select_dialog_layout, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        initView(mView);
    }

    @Override
    protected void setupUiEvents() {

    }

    private void initView(View view) {
        mMediaViewPager = view.findViewById(R.id.media_viewpager);
        mMediaFileTab = view.findViewById(R.id.media_files_tab);
        view.findViewById(R.id.ivClose).setOnClickListener(v -> {
            removeFromParent();
        });
        view.findViewById(R.id.layoutAdd).setOnClickListener(v -> {
            // The pager position (0 to 2) follows the order in getMediaFileSubFragments, and
            // index2MediaType turns it into the type passed to the add listener.
            int currentSelect = mMediaViewPager.getCurrentItem();
            LogUtils.d("addSource click currentSelect " + currentSelect);
            if (mAddResourceListener != null)
                mAddResourceListener.callBack(MediaTabUtils.index2MediaType(currentSelect));
        });
        // Setting a listener makes the root clickable, so taps on the panel are consumed here
        // instead of reaching views beneath it.
        mView.setOnClickListener(this);
    }

    private void bindView(int selectIndex) {
        // The views are looked up again because removeFromParent sets these fields to null;
        // without this, reopening would dereference null.
        mMediaViewPager = mView.findViewById(R.id.media_viewpager);
        mMediaFileTab = mView.findViewById(R.id.media_files_tab);
        // The fragments are created before the activity check, so a non-AppCompat activity leaves
        // the list filled but no adapter set.
        mMediaFileFragmentList = getMediaFileSubFragments();
        AppCompatActivity currentActivity = ClassCastUtils.cast(mActivity, AppCompatActivity.class, null);
        if (currentActivity == null) {
            LogUtils.d("bindView activity is null.");
            return;
        }
        MediaFilesPagerAdapter adapter = new MediaFilesPagerAdapter(currentActivity.getSupportFragmentManager(), 1, mMediaFileFragmentList);
        mMediaViewPager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page alive while switching tabs, so none is
        // rebuilt.
        mMediaViewPager.setOffscreenPageLimit(3);
        mMediaFileTab.setViewPager(mMediaViewPager, selectIndex);
    }

    /**
     * mSelectListener is read here, so a listener set after the popup opens does not reach the
     * current pages.
     */
    private List<MediaFileSubFragment> getMediaFileSubFragments() {
        List<MediaFileSubFragment> fms = new ArrayList<>();
        MediaFileSubFragment fragment = MediaFileSubFragment.newInstance(0);
        fragment.setOnSelectListener(mSelectListener);
        MediaFileSubFragment fragment2 = MediaFileSubFragment.newInstance(1);
        fragment2.setOnSelectListener(mSelectListener);
        MediaFileSubFragment fragment3 = MediaFileSubFragment.newInstance(2);
        fragment3.setOnSelectListener(mSelectListener);
        fms.add(fragment);
        fms.add(fragment2);
        fms.add(fragment3);
        return fms;
    }

    /**
     * The stored listener is later called with a null DialogInterface, because no real dialog
     * backs this panel.
     */
    public void onDismiss(DialogInterface.OnDismissListener listener) {
        this.mOnDismissListener = listener;
    }

    /**
     * Does nothing if the view already has a parent, so repeated calls never add it twice or
     * rebuild the pages. The size is fixed at 605 by 600 dp.
     */
    public void addToParent(RelativeLayout parent, Animation.AnimationListener animationListener, int sourceType) {
        if (mView.getParent() == null) {
            mParent = parent;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    SizeUtils.dp2px(605), SizeUtils.dp2px(600));
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            LayoutAnimationController controller = new LayoutAnimationController(
                    AnimationUtils.loadAnimation(mActivity, R.anim.option_entry_from_bottom),
                    0);
            controller.setInterpolator(new OvershootInterpolator());
            mView.setLayoutAnimation(controller);
            mView.setLayoutAnimationListener(animationListener);
            mParent.addView(mView, params);
            // Builds the pages once the view is attached (the pager's fragments need media_viewpager
            // in the window); sourceType is used as the initially selected tab index.
            bindView(sourceType);
            onResume();
        }
    }

    // Remove the fragments.
    public void removeFromParent() {
        LogUtils.d("removeFromParent start.");
        // Ignores taps while an exit animation is already running, which would otherwise stack a
        // second listener and removal.
        if (mInAnimation) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.option_leave_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "onAnimationEnd");
                // The parent is checked again because quickClose may have detached the view while
                // the animation ran. In that case only the flag is reset.
                if (mView.getParent() != null) {
                    if (!ArrayUtils.isEmpty(mMediaFileFragmentList)) {
                        AppCompatActivity currentActivity = ClassCastUtils.cast(mActivity, AppCompatActivity.class, null);
                        if (currentActivity == null) {
                            LogUtils.d("bindView activity is null.");
                        } else for (Fragment f : mMediaFileFragmentList) {
                            Log.d(TAG, "fragment remove");
                            try {
                                // commitAllowingStateLoss lets the removal proceed after the
                                // activity has saved its state. A failure is logged, and the loop
                                // still removes the remaining fragments.
                                currentActivity.getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                            } catch (Exception e) {
                                Log.d(TAG, "remove fragment found exception : " + e);
                                LogUtils.w(TAG, "remove fragment found exception.");
                            }
                        }
                        mMediaFileFragmentList.clear();
                    }
                    // The adapter is dropped and the views are nulled, and the next bindView finds
                    // them again.
                    mMediaViewPager.setAdapter(null);
                    mMediaViewPager = null;
                    mMediaFileTab = null;
                    onPause();
                    Log.d(TAG, "onAnimationEnd removeView");
                    mParent.removeView(mView);
                    if (mOnDismissListener != null) {
                        mOnDismissListener.onDismiss(null);
                    }
                }
                mInAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mView.startAnimation(animation);
        mInAnimation = true;
    }

    /**
     * Detaches without animation and without removing fragments or clearing the pager. If this
     * runs during an animated close, the later onAnimationEnd finds no parent and only clears the
     * flag.
     */
    public void quickClose() {
        if (mView.getParent() != null) {
            onPause();
            mParent.removeView(mView);
            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(null);
            }
        }
        mInAnimation = false;
    }

    /**
     * Visibility here means attachment: the view counts as visible whenever it has a parent, even
     * during the exit animation.
     */
    public boolean isVisible() {
        return mView.getParent() != null;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The resource, command and PDF observer callbacks below have empty bodies, so these events
     * change nothing in the popup.
     */
    @Override
    public void onResourceImported(ResourceProtocol.ResourceInfo resourceInfo) {

    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {

    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean bean, boolean isSuccess) {

    }

    @Override
    public void onPdfPositionChanged(int inputId, int position) {

    }

    @Override
    public void onPdfScaleChanged(int inputId) {

    }
}
