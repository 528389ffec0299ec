/*
 * Manages a full-screen overlay that hosts four popups: a volume controller and a music player
 * that slide up from the bottom, plus an OSD preview and a media file selector that add themselves
 * to the overlay. Opening any popup dims the overlay background, and the close paths set it back
 * to transparent. The volume controller and music player are mutually exclusive: asking for one
 * while the other is shown starts the other's close and sets a flag, and that close's end or
 * cancel callback then opens the requested one. Both closes share one ValueAnimator,
 * mPopAnimation, while each open uses a fresh local animator. Taps on the overlay, back presses
 * and popAll close whatever is shown, and received commands are forwarded to three of the popups.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.utils.FrameHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements Receiver so command responses reach the popups. onClick is empty; the overlay itself
 * reacts through the touch listener set in setupUiEvents.
 */
public class FrmLayoutPopupView extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver {
    private FrmVolumeControlPopup mFrmVolumeControlPopup;
    private FrmBgmControlPopup mFrmBgmControlPopup;
    /**
     * Set when the music player was requested while the volume controller was shown. The volume
     * close callback reads it, opens the music player and clears it.
     */
    private boolean mNeedPopupMusic = false;
    private OnEventListener mListener;
    /**
     * Mirror of mNeedPopupMusic: set when the volume controller was requested while the music
     * player was shown, and consumed by the music close callback.
     */
    private boolean mNeedPopupVolume = false;
    /**
     * Event codes sent to the listener, with extra 0, when a tap on the overlay closes the music
     * player or the volume controller.
     */
    public static final int POPUP_EVENT_POP_MUSIC_PLAYER = 10001;
    public static final int POPUP_EVENT_POP_VOLUME_CONTROLLER = 10002;

    /**
     * Shared by both slide-down closes. Each close cancels it, strips its listeners and reuses it
     * with new values, and each open strips its listeners before cancelling it so that an
     * interrupted close does not remove the view.
     */
    private ValueAnimator mPopAnimation = new ValueAnimator();
    public static final boolean USE_DIALOG_WINDOW = false;
    private FrmOSDPreviewPopup mFrmOSDPreviewPopup;
    private MediaFileSelectPopup mMediaFileSelectPop;

    public FrmLayoutPopupView(Activity activity, ViewGroup viewGroup) {
        super(activity, viewGroup);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mFrmVolumeControlPopup = new FrmVolumeControlPopup(mActivity);
        // Closing from inside the popup takes the same animated path as a tap on the overlay, but
        // mListener is not notified.
        mFrmVolumeControlPopup.onClose(view -> popVolumeController());

        mFrmBgmControlPopup = new FrmBgmControlPopup(mActivity);
        // Tag 1 while the popup animation runs, 0 otherwise
        mFrmBgmControlPopup.getViewGroup().setTag(0);
        // Registered once here and unregistered in onDestroy. EventBus throws if the same
        // subscriber is registered twice, so setupUiHandlers must not run again on this instance.
        EventBus.getDefault().register(mFrmBgmControlPopup);
        mFrmBgmControlPopup.onClose(view -> popMusicPlayer());
        mFrmOSDPreviewPopup = new FrmOSDPreviewPopup(mActivity);
        // This onCreate is paired with the onDestroy call in this frame's onDestroy.
        mFrmOSDPreviewPopup.onCreate();

        mMediaFileSelectPop = new MediaFileSelectPopup(mActivity);
    }

    @Override
    protected void setupUiEvents() {
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Read before the switch, so the consume value below uses the state from before
                // any close started.
                boolean isMusicPlayerPopup = isMusicPlayerPopup();
                boolean isVolumeControllerPopup = isVolumeControllerPopup();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        Log.d("FrmLayoutPopupView", "onTouch action up");
                        // A tap that reaches this listener closes each open popup and, for the two
                        // sliding ones, reports the close with extra 0.
                        if (isMusicPlayerPopup) {
                            popMusicPlayer();
                            if (mListener != null) {
                                mListener.onPopupLayoutEvent(POPUP_EVENT_POP_MUSIC_PLAYER, 0);
                            }
                        }
                        if (isVolumeControllerPopup) {
                            popVolumeController();
                            if (mListener != null) {
                                mListener.onPopupLayoutEvent(POPUP_EVENT_POP_VOLUME_CONTROLLER, 0);
                            }
                        }
                        if (isOSDPreviewPopup()) {
                            popOSDPreviewer();
                        }
                        if (isMediaFileSelectPopup()) {
                            rmMediaFileSelector();
                        }
                        break;
                }
                // Returning true while any popup is attached also consumes ACTION_DOWN, which
                // Android needs before it delivers the later ACTION_UP of the same gesture here.
                // With nothing open, the touch is left unconsumed.
                boolean consume = isMusicPlayerPopup ||
                        isVolumeControllerPopup ||
                        isOSDPreviewPopup() ||
                        isMediaFileSelectPopup();
                return consume;
            }
        });

        // The lambda reads mListener at event time, so a listener set later through onEvent still
        // receives the music player's events.
        mFrmBgmControlPopup.onEvent((event, extra) -> {
            if (mListener != null) {
                mListener.onPopupLayoutEvent(event, extra);
            }
        });
    }

    /**
     * type is passed to the selector unchanged. The overlay is dimmed right away, and the
     * onDismiss callback restores the transparent background.
     */
    public void popupMediaFileSelector(int type) {
        mMediaFileSelectPop.onDismiss(dialog -> {
            onViewPop();
        });
        // The cast requires the overlay root to be a RelativeLayout; the sliding popups also rely
        // on RelativeLayout.LayoutParams.
        mMediaFileSelectPop.addToParent((RelativeLayout) mView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }, type);
        onViewPopup();
    }

    /**
     * Does not reset the background itself; that happens only through the onDismiss callback
     * registered in popupMediaFileSelector.
     */
    public void rmMediaFileSelector() {
        mMediaFileSelectPop.removeFromParent();
    }

    /**
     * Same pattern as the media selector: dim now, and clear the dim in the onDismiss callback.
     */
    public void popupOSDPreviewer() {
        mFrmOSDPreviewPopup.onDismiss(dialog -> {
            onViewPop();
        });
        mFrmOSDPreviewPopup.addToParent((RelativeLayout) mView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        onViewPopup();
    }

    public void popOSDPreviewer() {
        mFrmOSDPreviewPopup.removeFromParent();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        if (mFrmBgmControlPopup != null) {
            // Pairs with the register call in setupUiHandlers.
            EventBus.getDefault().unregister(mFrmBgmControlPopup);
        }
        mFrmOSDPreviewPopup.onDestroy();
    }

    /**
     * Holds a single listener, so a second call replaces the first. Passing null turns
     * notifications off, since every call site checks for null.
     */
    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    public FrmBgmControlPopup getBgmController() {
        return mFrmBgmControlPopup;
    }

    public FrmVolumeControlPopup getVolumeController() {
        return mFrmVolumeControlPopup;
    }

    public MediaFileSelectPopup getMediaFileSelectorPop() {
        return mMediaFileSelectPop;
    }

    public void popupMusicPlayer() {
        LogUtils.d("popupMusicPlayer 1");
        // Close the volume controller first; the music player pops up once it is gone
        if (isVolumeControllerPopup()) {
            popVolumeController();
            mNeedPopupMusic = true;
            return;
        }
        // Aligned to the parent bottom and centered horizontally at a fixed 600dp width. A
        // negative bottomMargin equal to the popup's height starts it just below the bottom edge.
        RelativeLayout.LayoutParams rlpBgm = new RelativeLayout.LayoutParams(SizeUtils.dp2px(600), ViewGroup.LayoutParams.WRAP_CONTENT);
        rlpBgm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlpBgm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mFrmBgmControlPopup.initData();
        // measure(0, 0) is an UNSPECIFIED spec, which gives the content's natural height before
        // the popup has been laid out.
        mFrmBgmControlPopup.getViewGroup().measure(0, 0);
        int height = mFrmBgmControlPopup.getViewGroup().getMeasuredHeight();
        int pHeight = mView.getHeight();
        rlpBgm.bottomMargin = -height;
        LogUtils.d("FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM onClick height=" + height + " pHeight=" + pHeight);
        // Stops a close of this popup that may still be running, without its callbacks.
        mPopAnimation.removeAllListeners();
        mPopAnimation.cancel();
        // 添加的时候已经隐藏起来
        if (mFrmBgmControlPopup.getViewGroup().getParent() == null) {
            mView.addView(mFrmBgmControlPopup.getViewGroup(), rlpBgm);
        }
        // Slides bottomMargin from -height to (pHeight - height) / 2, which centers the popup
        // vertically. With pHeight 1000 and height 400 it runs from -400 to 300, leaving 300 px
        // above and below. If the overlay has not been laid out yet, pHeight is 0 and the end
        // value is -200.
        final ValueAnimator animator = ValueAnimator.ofInt(rlpBgm.bottomMargin, (pHeight - height) / 2);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes into the params the view actually holds. If the view was still attached
                // from an interrupted close, rlpBgm above was never applied.
                RelativeLayout.LayoutParams rlpBgm = (RelativeLayout.LayoutParams) mFrmBgmControlPopup.getViewGroup().getLayoutParams();
                rlpBgm.bottomMargin = (int) animation.getAnimatedValue();
                mFrmBgmControlPopup.getViewGroup().requestLayout();
                LogUtils.d("FrmHeaderToolbar popupMusicPlayer onAnimationUpdate params.bottomMargin=" + rlpBgm.bottomMargin);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mFrmBgmControlPopup.getViewGroup().setTag(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mFrmBgmControlPopup.getViewGroup().setTag(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mFrmBgmControlPopup.getViewGroup().setTag(0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // This animator is local, so the cancel in popMusicPlayer does not stop an open that is
        // still sliding up.
        animator.start();
        onViewPopup();
        LogUtils.d("popupMusicPlayer 2");
    }

    /**
     * Cancels only the shared close animator. Its cancel callback still runs, so a close in
     * progress removes its view at once.
     */
    public void clearAnimation() {
        mPopAnimation.cancel();
    }

    public void popMusicPlayer() {
        // Cancelling before removing listeners lets a close already running on mPopAnimation
        // finish through its onAnimationCancel, which removes its view and applies its chained
        // open or background reset, before this close takes the animator over.
        mPopAnimation.cancel();
        mPopAnimation.removeAllListeners();
        mPopAnimation.removeAllUpdateListeners();
        // Uses the height measured when the popup was opened or last laid out, and starts from the
        // centered position even if the open had not reached it.
        int height = mFrmBgmControlPopup.getViewGroup().getMeasuredHeight();
        int pHeight = mView.getHeight();
        mPopAnimation.setIntValues(((pHeight - height) / 2), -height);
        mPopAnimation.setDuration(300);
        mPopAnimation.addUpdateListener(animation -> {
            RelativeLayout.LayoutParams rlpBgm = (RelativeLayout.LayoutParams) mFrmBgmControlPopup.getViewGroup().getLayoutParams();
            rlpBgm.bottomMargin = (int) animation.getAnimatedValue();
            mFrmBgmControlPopup.getViewGroup().requestLayout();
        });

        mPopAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view is what makes isMusicPlayerPopup false; until then the player
                // counts as shown, even while sliding out.
                mView.removeView(mFrmBgmControlPopup.getViewGroup());
                // When popupVolumeController asked for this close, the volume controller opens
                // now; otherwise the dim is cleared. The flag is cleared only after the call,
                // which is harmless because the music view is already removed.
                if (mNeedPopupVolume) {
                    popupVolumeController();
                    mNeedPopupVolume = false;
                } else {
                    onViewPop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LogUtils.d("FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM onAnimationCancel");
                // onAnimationEnd follows a cancel; dropping this listener handles the close once.
                animation.removeListener(this);
                mView.removeView(mFrmBgmControlPopup.getViewGroup());
                if (mNeedPopupVolume) {
                    popupVolumeController();
                    mNeedPopupVolume = false;
                } else {
                    onViewPop();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        mPopAnimation.start();
    }

    public boolean isMusicPlayerPopup() {
        // Checks membership in this overlay specifically, unlike the other three checks, which
        // accept any parent.
        int childViewIndex = mView.indexOfChild(mFrmBgmControlPopup.getViewGroup());
        return childViewIndex != -1;
    }

    public void popupVolumeController() {
        // Close the music player first; the volume controller pops up once it is gone
        if (isMusicPlayerPopup()) {
            popMusicPlayer();
            mNeedPopupVolume = true;
            return;
        }
        // Same bottom-aligned slide as the music player, but wrapped to the content's own width.
        RelativeLayout.LayoutParams rlpBgm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlpBgm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlpBgm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mFrmVolumeControlPopup.getViewGroup().measure(0, 0);
        mFrmVolumeControlPopup.onResume();
        int height = mFrmVolumeControlPopup.getViewGroup().getMeasuredHeight();
        int pHeight = mView.getHeight();
        rlpBgm.bottomMargin = -height;
        // Sends 1 to MainManager on each open that gets past the early return. Both close
        // callbacks send 0 when they remove the view.
        MainManager.getInstance().requestSwitchDBNotify(1, null);
        LogUtils.d("FrmHeaderToolbar.HEADER_TOOL_TYPE_BGM onClick height=" + height + " pHeight=" + pHeight);
        // Stops a close of this popup that may still be running, without its callbacks.
        mPopAnimation.removeAllListeners();
        mPopAnimation.cancel();
        // When an interrupted close left the view attached, it is not re-added, and the update
        // listener animates the params it already has.
        if (mFrmVolumeControlPopup.getViewGroup().getParent() == null) {
            mView.addView(mFrmVolumeControlPopup.getViewGroup(), rlpBgm);
        }

        final ValueAnimator animator = ValueAnimator.ofInt(rlpBgm.bottomMargin, (pHeight - height) / 2);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams rlpBgm = (RelativeLayout.LayoutParams) mFrmVolumeControlPopup.getViewGroup().getLayoutParams();
                rlpBgm.bottomMargin = (int) animation.getAnimatedValue();
                mFrmVolumeControlPopup.getViewGroup().requestLayout();
            }
        });
        // Local like the music player's open animator, with no end listener, so nothing changes
        // state when it finishes.
        animator.start();
        onViewPopup();
    }

    public void popVolumeController() {
        // Same cancel-then-strip order as popMusicPlayer, so a running music close completes
        // through its cancel callback first.
        mPopAnimation.cancel();
        mPopAnimation.removeAllListeners();
        mPopAnimation.removeAllUpdateListeners();
        int height = mFrmVolumeControlPopup.getViewGroup().getMeasuredHeight();
        int pHeight = mView.getHeight();
        mPopAnimation.setIntValues((pHeight - height) / 2, -height);
        mPopAnimation.setDuration(300);
        mPopAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams rlpBgm = (RelativeLayout.LayoutParams) mFrmVolumeControlPopup.getViewGroup().getLayoutParams();
                rlpBgm.bottomMargin = (int) animation.getAnimatedValue();
                mFrmVolumeControlPopup.getViewGroup().requestLayout();
            }
        });
        mPopAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mView.removeView(mFrmVolumeControlPopup.getViewGroup());
                MainManager.getInstance().requestSwitchDBNotify(0, null);
                // Chains to the music player when popupMusicPlayer asked for this close.
                // popupMusicPlayer no longer sees the volume controller, because its view was just
                // removed.
                if (mNeedPopupMusic) {
                    popupMusicPlayer();
                    mNeedPopupMusic = false;
                } else {
                    onViewPop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // onAnimationEnd follows a cancel; dropping this listener handles the close once.
                animation.removeListener(this);
                mView.removeView(mFrmVolumeControlPopup.getViewGroup());
                MainManager.getInstance().requestSwitchDBNotify(0, null);
                if (mNeedPopupMusic) {
                    popupMusicPlayer();
                    mNeedPopupMusic = false;
                } else {
                    onViewPop();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        mPopAnimation.start();
    }

    public boolean isVolumeControllerPopup() {
        return mFrmVolumeControlPopup.getViewGroup().getParent() != null;
    }

    public boolean isOSDPreviewPopup() {
        return mFrmOSDPreviewPopup.getViewGroup().getParent() != null;
    }

    public boolean isMediaFileSelectPopup() {
        return mMediaFileSelectPop.getViewGroup().getParent() != null;
    }

    /**
     * Closes each open popup. The two sliding ones animate out, so isPop stays true until their
     * close ends.
     */
    public void popAll() {
        if (isVolumeControllerPopup()) {
            popVolumeController();
        }
        if (isMusicPlayerPopup()) {
            popMusicPlayer();
        }
        if (isOSDPreviewPopup()) {
            popOSDPreviewer();
        }
        if (isMediaFileSelectPopup()) {
            rmMediaFileSelector();
        }
    }

    /**
     * Differs from popAll only for the OSD preview and the media selector, which use their own
     * quickClose; the music player and volume controller still slide out.
     */
    public void quickClose() {
        if (isVolumeControllerPopup()) {
            popVolumeController();
        }
        if (isMusicPlayerPopup()) {
            popMusicPlayer();
        }
        if (isOSDPreviewPopup()) {
            mFrmOSDPreviewPopup.quickClose();
        }
        if (isMediaFileSelectPopup()) {
            mMediaFileSelectPop.quickClose();
        }
    }

    private void onViewPopup() {
        // Applied on every open. No count of open popups is kept, so whichever close calls
        // onViewPop clears the dim.
        mView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.black1_50));
    }

    private void onViewPop() {
        mView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
    }


    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // Fans each response out to the music player, volume controller and media selector,
        // whether or not they are shown; the OSD preview gets none.
        mFrmBgmControlPopup.handleReceive(cmd, response, command);
        mFrmVolumeControlPopup.handleReceive(cmd, response, command);
        mMediaFileSelectPop.handleReceive(cmd, response, command);
    }

    public void clearBgmData() {
        // Clears the music player's data without closing it or touching the overlay.
        mFrmBgmControlPopup.clearData();
    }

    public boolean isPop() {
        return isMusicPlayerPopup() ||
                isVolumeControllerPopup() ||
                isOSDPreviewPopup() ||
                isMediaFileSelectPopup();
    }

    @Override
    public boolean onBackKeyDown() {
        // Returns true when something was open, so the back press is consumed. The sliding closes
        // are only started here, not finished.
        if (isPop()) {
            popAll();
            return true;
        }
        return false;
    }
}
