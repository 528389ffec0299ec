/*
 * A three-choice popup for the current scene's board template, built as a top-left anchored dialog
 * with no dim that closes on outside touch. Building has an order: setupViewGroup inflates the
 * layout, setupUiHandlers wraps three of its views as tool items, and setupUiEvents sets their
 * clicks and creates mDialog, so offset, onDismiss, show and dismiss need that last step done
 * first. show() highlights the tile matching the scene's stored template, and a tap stores the
 * chosen value, reports it to the listener and closes the dialog.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmTemplateChooserPopup extends FrameHelper.AbsFrame {
  private FrmHeaderToolItem mItenSingle, mItemPIP, mItemSBS;

  private BaseDialog mDialog;
  public char mCurBoardType;
  private OnEventListener mListener;

  public FrmTemplateChooserPopup(Activity activity) {
    super(activity);
  }

  @Override
  protected void setupStrings() {

  }

  @Override
  public void setupViewGroup() {
    mView = (ViewGroup) mFlater.inflate(R.layout.dialog_board_chooser, null);
  }

  @Override
  protected void setupUiHandlers() {
    mItenSingle = new FrmHeaderToolItem(mActivity, mView.findViewById(R.id.layoutWhite));
    mItemPIP = new FrmHeaderToolItem(mActivity, mView.findViewById(R.id.layoutBlack));
    mItemSBS = new FrmHeaderToolItem(mActivity, mView.findViewById(R.id.layoutBlue));
  }

  @Override
  protected void setupUiEvents() {
    // The click tags follow the scene template numbering used in show(): the single tile reports
    // 2, PIP reports 0 and SBS reports 1.
    mItenSingle
        .resId(R.drawable.selector_btn_single_popup)
        .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
        .onClick(this::onItemClick, 2);

    mItemPIP
        .resId(R.drawable.selector_btn_pip_popup)
        .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
        .onClick(this::onItemClick, 0);

    mItemSBS
        .resId(R.drawable.selector_btn_sbs_popup)
        .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
        .onClick(this::onItemClick, 1);

    // Gravity is top-left, so the values given to offset() place the dialog from the window's
    // top-left corner.
    mDialog = new BaseDialog(mActivity);
    mDialog.canceledOnTouchOutside(true)
        .gravity(Gravity.TOP | Gravity.LEFT)
        .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        .dimAmount(0);
  }

  /**
   * which is the tag given in setupUiEvents; for example, tapping the SBS tile gives which 1, so
   * mCurBoardType becomes '\1', the listener receives 1 and only SBS is highlighted. With no
   * listener set, nothing is stored or highlighted, but the dialog still closes.
   */
  private void onItemClick(int which, View view) {
    if (mListener != null) {
      if (which == 0) {
        mCurBoardType = '\0';
        mListener.onEvent('\0');
        mItenSingle.setSelected(false);
        mItemPIP.setSelected(true);
        mItemSBS.setSelected(false);
      } else if (which == 1) {
        mCurBoardType = '\1';
        mListener.onEvent('\1');
        mItenSingle.setSelected(false);
        mItemPIP.setSelected(false);
        mItemSBS.setSelected(true);
      } else if (which == 2 ) {
        mCurBoardType = '\2';
        mListener.onEvent('\2');
        mItenSingle.setSelected(true);
        mItemPIP.setSelected(false);
        mItemSBS.setSelected(false);
      }
    }
    dismiss();
  }

  /**
   * Before any choice this returns the field's default '\0', the same value a PIP choice stores.
   */
  public char getCurrentBoardType() {
    return mCurBoardType;
  }

  public void onEvent(OnEventListener listener) {
    mListener = listener;
  }

  /**
   * A fixed 236dp converted to pixels.
   */
  public int getWidth() {
    return SizeUtils.dp2px(236f);
  }

  public FrmTemplateChooserPopup offset(int xoff, int yoff) {
    // Only the y offset goes through UIHelper.calShadowLayerY; x is passed on unchanged.
    mDialog.offset(xoff, UIHelper.calShadowLayerY(yoff));
    return this;
  }

  public FrmTemplateChooserPopup onDismiss(DialogInterface.OnDismissListener l) {
    mDialog.setOnDismissListener(l);
    return this;
  }

  public void show() {
    // With no current scene the dialog is not shown at all.
    SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
    if (sceneInfo == null) {
      return;
    }
    // Template 0 highlights PIP and 1 highlights SBS; every other value, 2 included, highlights
    // Single.
    if (sceneInfo.getTemplate() == 0) {
      mItenSingle.setSelected(false);
      mItemPIP.setSelected(true);
      mItemSBS.setSelected(false);
    } else if (sceneInfo.getTemplate() == 1) {
      mItenSingle.setSelected(false);
      mItemPIP.setSelected(false);
      mItemSBS.setSelected(true);
    } else {
      mItenSingle.setSelected(true);
      mItemPIP.setSelected(false);
      mItemSBS.setSelected(false);
    }
    mDialog.show();
  }

  public void dismiss() {
    mDialog.dismiss();
  }

  public interface OnEventListener {
    void onEvent(char whichBoard);
  }
}
