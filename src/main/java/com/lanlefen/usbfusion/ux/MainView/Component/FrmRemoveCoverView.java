/*
 * Shows a popup cover that slides in beside the side bar, offering remove, rename, copy and edit
 * (or note-manager) actions. Each choice is reported as an EVENT_* code to one OnRemoveListener.
 * addToParent either attaches the cover at once or animates its left margin in. The inAnim flag
 * makes addToParent and removeFromParent ignore calls until the slide ends. Tapping the cover's
 * background removes it. convertNoteMode, hideEdit and enableDelete reshape the menu for note
 * editing.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmRemoveCoverView extends FrameHelper.AbsFrame implements View.OnClickListener {
    /**
     * Codes passed to OnRemoveListener.onRemoveEvent; the edit button sends EVENT_NOTE_MANAGER
     * instead of EVENT_EDIT_ITEM in note mode.
     */
    public static int EVENT_REMOVE_ITEM=0;
    public static int EVENT_RENAME_ITEM=1;
    public static int EVENT_EDIT_ITEM=2;
    public static int EVENT_NOTE_MANAGER=3;
    public static int EVENT_COPY_ITEM=4;
    private TextView tvRemove;

    private BottomArrow arrow;

    private OnRemoveListener mListener;

    private RelativeLayout layoutPopup;
    private RelativeLayout mParent;
    private ValueAnimator removeAnim;
    private TextView tvRename;
    private TextView tvEdit;
    /**
     * Chooses which event the edit button sends and is set only by convertNoteMode.
     */
    private boolean mNoteMode;
    private TextView tvCopy;
    private View divider0;
    private View divider1;
    private View divider2;
    /**
     * True from the start of the slide-in animation until it ends; while set, add and remove calls
     * return without acting.
     */
    private boolean inAnim;

    public FrmRemoveCoverView(Activity activity) {
        super(activity);

    }

    public FrmRemoveCoverView(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView= (ViewGroup) mFlater.inflate(R.layout.layout_rename_remove,null);
    }

    @Override
    protected void setupUiHandlers() {
        tvRemove=mView.findViewById(R.id.tvRemove);
        tvRename=mView.findViewById(R.id.tvRename);
        tvEdit=(TextView) findView(R.id.tvEdit,this);
        layoutPopup=mView.findViewById(R.id.layoutPopup);
        arrow=mView.findViewById(R.id.arrow);
        tvCopy=(TextView) findView(R.id.tvCopyScene,this);
        divider0=findView(R.id.divider0);
        divider1=findView(R.id.divider1);
        divider2=findView(R.id.divider2);

    }

    @Override
    protected void setupUiEvents() {
        // The whole cover listens too, so a tap outside the buttons reaches onClick as mView and
        // dismisses it.
        mView.setOnClickListener(this);
        tvRemove.setOnClickListener(this);
        tvRename.setOnClickListener(this);
        arrow.setColor(ContextCompat.getColor(mActivity,R.color.white));
    }

    /**
     * Only toggles visibility; the view stays attached, unlike removeFromParent.
     */
    public void show() {
      mView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        mView.setVisibility(View.GONE);
    }

    /**
     * Places the popup's top halfway through the combined header and fragment heights, minus 25
     * dp; for example 200 + 100 px gives 150 px, minus 50 px at density 2, so the top margin is
     * 100.
     */
    public FrmRemoveCoverView offset(int offsetHeaderHeight,int offsetFragmentHeight) {

                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)layoutPopup.getLayoutParams();
                int dis=(offsetHeaderHeight+offsetFragmentHeight)/2;
                params.topMargin= dis-SizeUtils.dp2px(20)-SizeUtils.dp2px(5);
                 if(params.topMargin<0){
                    params.topMargin= dis-SizeUtils.dp2px(20)-SizeUtils.dp2px(5);
                }


        return this;
    }

    public boolean inAnim(){
        return inAnim;
    }
    /**
     * Without animation the cover attaches with its left margin at the side bar width minus 18 dp.
     * With animation it is inserted at the given child position and slides from 0 to the full side
     * bar width over 100 ms.
     */
    public FrmRemoveCoverView addToParent(RelativeLayout container, RelativeLayout.LayoutParams layoutParams, int position, boolean noAnim) {
        if (noAnim) {
            if(mView.getParent()==null) {
                container.addView(mView, layoutParams);
                ((RelativeLayout.LayoutParams) mView.getLayoutParams()).leftMargin= (int) mActivity.getResources().getDimension(R.dimen.sider_bar_width)- SizeUtils.dp2px(18);
            }
            // In the no-animation path the parent is recorded even when the view was already
            // attached.
            mParent=container;
        }
        else {
            // A second animated add during the slide is ignored so two animators never drive the
            // margin.
            if(inAnim){
                return this;
            }
            if(mView.getParent()==null) {
                container.addView(mView, position, layoutParams);
                // slide the cover in from the left edge to the side bar width
                ValueAnimator animator = ValueAnimator.ofInt(0, (int) mActivity.getResources().getDimension(R.dimen.sider_bar_width));
                // Each animation frame writes the current value into the left margin and requests
                // layout, which produces the slide.
                animator.addUpdateListener(animation -> {
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mView.getLayoutParams();
                    params1.leftMargin = (int) animation.getAnimatedValue();
                    LogUtils.d("addToParent params1.leftMargin=" + params1.leftMargin);
                    mView.requestLayout();
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        inAnim=false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.setDuration(100);
                animator.start();
                inAnim=true;
                mParent=container;
            }

        }

        return this;
    }


    public FrmRemoveCoverView removeFromParent(){
        // Removal waits until any slide-in has finished, then is posted to the view's queue. The
        // posted task checks mParent again, so queued duplicate removals remove the view only
        // once.
        if(mView.getParent()!=null&&mParent!=null){
            if(inAnim){
                return this;
            }
            if(removeAnim==null||!removeAnim.isRunning()){
                mView.post(()->{
                    if(mParent!=null){
                        mParent.removeView(mView);
                        mParent=null;
                        inAnim=false;
                    }
                });
            }

        }
        return this;
    }
    /**
     * Raises the cover above its siblings only while it is attached to the recorded parent.
     */
    public void bringToFront(){
        if(mParent!=null&&mView.getParent()!=null) {
            mParent.bringChildToFront(mView);
        }
    }
    public boolean hasParent(){
        return mView.getParent()!=null;
    }
    @Override
    public void onClick(View v) {
        if(v==mView){
            removeFromParent();
        }else if(v==tvRemove){
            if(mListener!=null){
                mListener.onRemoveEvent(EVENT_REMOVE_ITEM);
            }
        }else if(v==tvCopy){
            if(mListener!=null){
                mListener.onRemoveEvent(EVENT_COPY_ITEM);
            }
        }
        else if(v==tvRename){
            if(mListener!=null){
                mListener.onRemoveEvent(EVENT_RENAME_ITEM);
            }
        }
        else if(v==tvEdit){
            if(mNoteMode){
                if(mListener!=null){
                    mListener.onRemoveEvent(EVENT_NOTE_MANAGER);
                }
            }else {
                if(mListener!=null){
                    mListener.onRemoveEvent(EVENT_EDIT_ITEM);
                }
            }


        }
    }
    public FrmRemoveCoverView onRemove(OnRemoveListener listener){
        mListener=listener;
        return this;

    }

    public interface OnRemoveListener{
        void onRemoveEvent(int event);
    }

    /**
     * The edit button and divider1 are hidden or shown together so no stray divider remains.
     */
    public void hideEdit(boolean state) {
        tvEdit.setVisibility(state?View.GONE:View.VISIBLE);
        findView(R.id.divider1).setVisibility(!state?View.VISIBLE:View.GONE);
    }

    public void enableDelete(boolean hasNote,boolean editNoteMode) {
        // Delete is disabled only when the item has notes and note-editing mode is on; any other
        // combination enables it.
        if(hasNote&&editNoteMode){
            tvRemove.setEnabled(false);
        }else {
            tvRemove.setEnabled(true);
        }

    }

    /**
     * Note mode relabels edit as the manager action and hides rename together with its divider;
     * turning it off restores both.
     */
    public FrmRemoveCoverView convertNoteMode(boolean enable) {
        mNoteMode=enable;
        if(enable){
            tvEdit.setText(R.string.strManager);
            tvRename.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
        }else {
            tvEdit.setText(R.string.strEdit);
            tvRename.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
        }

        return this;
    }
}
