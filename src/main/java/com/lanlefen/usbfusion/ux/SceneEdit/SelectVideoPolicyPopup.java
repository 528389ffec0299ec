/*
 * A bottom-centered popup listing playback policy choices. The type code picks the menu: 900, 901
 * (options followed by the scene list) or 902. Tapping an enabled item posts a
 * VideoPolicyChangedEvent on EventBus, shows a toast with the position and closes the dialog;
 * closing notifies the listener with EVENT_HIDDEN_VIEW unless a caller has replaced that dismiss
 * listener. As a background layer observer, it clears the list selection when the current scene's
 * background layer has source type 11.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.BgLayerManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ChoiceTextAdapter;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ColorChooserAdapter;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

//视频策略选择 （设置场景、播放源、图片策略选择）
public class SelectVideoPolicyPopup extends FrameHelper.AbsFrame implements View.OnClickListener, BgLayerManager.IBgLayerObserver {
  /**
   * Sent to the listener's onComposeSetting, with 0 as the second value, each time the dialog is
   * dismissed.
   */
  public static final int EVENT_HIDDEN_VIEW = 1001;
  private static final String TAG = "SelectVideoPolicyPopup";

  private OnEventListener mListener;

  private ChoiceTextAdapter mAdapter;
  /**
   * Searched by setSelectedColor; initView creates it empty.
   */
  private ArrayList<ColorChooserAdapter.PainterColor> mColors;
  private int mType;


  private RecyclerView functionList;

  /**
   * Computed once, when the class loads.
   */
  private static final int WIDTH = SizeUtils.dp2px(272);

  private BaseDialog mDialog;

  public SelectVideoPolicyPopup(Activity activity, int type) {
    super(activity);
    mType = type;
    mDialog = new BaseDialog(activity);
    // initView uses mView and functionList, so both must already be set when the constructor
    // reaches this call.
    initView();
  }

  /**
   * Rebuilds the menu from scratch, so for type 901 the scene list is read again and new scenes
   * show up.
   */
  public void updateData(int type) {
    mType = type;
    List<ChoiceTextAdapter.ChoiceTextItemData> list = getMenuListByType(type);
    mAdapter.updateData(type, list);
    mAdapter.notifyDataSetChanged();
  }

  private void initView() {
    // Fixed size of WIDTH by 520dp; the list scrolls inside it.
    mDialog.canceledOnTouchOutside(true)
           .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
           .contentView(mView, new ViewGroup.LayoutParams(WIDTH, SizeUtils.dp2px(520f)))
           .dimAmount(0);
    mDialog.setEnableRemoteInput(true);
    // Calling onDismiss(...) later replaces this listener, after which EVENT_HIDDEN_VIEW is no
    // longer sent.
    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
          mListener.onComposeSetting(EVENT_HIDDEN_VIEW, 0);
        }
      }
    });
    mColors = new ArrayList<>();
    functionList.setHasFixedSize(true);
    functionList.setFocusable(false);
    functionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
    LinearLayoutManager llManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
    functionList.setLayoutManager(llManager);

    mAdapter = new ChoiceTextAdapter(mType, getMenuListByType(mType));
    mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
      @Override
      public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Items the adapter reports as disabled are ignored; the posted event carries no data
        // about which item was tapped.
        if (!mAdapter.isEnable(position)) return;
        EventBus.getDefault().post(new EditorMessage.VideoPolicyChangedEvent());
        ToastUtils.showShort("onItemChildClick " + position);
        mAdapter.notifyDataSetChanged();
        dismiss();
      }
    });
    functionList.setAdapter(mAdapter);
  }

  // Item types: 0 = option, 1 = section title; the last argument is the policy mode
  private List<ChoiceTextAdapter.ChoiceTextItemData> getMenuListByType(int type) {
    List<ChoiceTextAdapter.ChoiceTextItemData> list = new ArrayList<>();
    // The last argument differs per menu; for example, type 901 yields five options with modes 4,
    // 1, 0, 3 and 5, then the scene section. Any unknown type returns an empty list after logging.
    if (type == 900) {
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_manual_play), 1));
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_auto_play), 0));
    } else if (type == 901) {
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_black), 4));
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_repeat), 1));
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_show_end), 0));
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_show_start), 3));
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_hidden), 5));

      addSceneList(list);
    } else if (type == 902) {
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_again), 1));
      list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, mActivity.getString(R.string.video_policy_continue), 0));
    } else {
      Log.e(TAG, "getMenuListByType not support this type.");
    }
    return list;
  }

  private void addSceneList(List<ChoiceTextAdapter.ChoiceTextItemData> list) {
    List<SceneProtocol.SceneInfo> sceneList = MainManager.getInstance().getSceneManager().getSceneList();
    // With no scenes, the "switch to other scene" title is not added either.
    if (ArrayUtils.isEmpty(sceneList)) {
      Log.d("video_policy_debug", "getSceneList is null.");
      return;
    }
    // A type 1 row is a section title, and -1 is given as its mode.
    list.add(new ChoiceTextAdapter.ChoiceTextItemData(1, mActivity.getString(R.string.switch_to_other_scene), -1));
    int size = ArrayUtils.size(sceneList);
    // ArrayUtils.get with a null default means a missing entry is skipped, not added.
    for (int i = 0; i < size; i++) {
      SceneProtocol.SceneInfo sceneInfo = ArrayUtils.get(sceneList, i, null);
      if (sceneInfo != null) {
        // An unnamed scene receives a default name built from its 1-based position (the first
        // scene gets 1); this writes the name into the scene object itself, not just into the
        // menu.
        if (TextUtils.isEmpty(sceneInfo.getName())) {
          Log.d("video_policy_debug", "info name is null. sceneInfo id:" + sceneInfo.getId());
          sceneInfo.setName(String.format(Locale.getDefault(), mActivity.getString(R.string.scene_default_name), i + 1));
        }
        // Scene rows use mode 2 and carry their SceneInfo.
        list.add(new ChoiceTextAdapter.ChoiceTextItemData(0, sceneInfo.getName(), 2, sceneInfo));
      }
    }
  }

  @Override
  protected void setupStrings() {

  }

  @Override
  public void setupViewGroup() {
    mView = (ViewGroup) mFlater.inflate(R.layout.dialog_video_policy_selected, null);
  }

  @Override
  protected void setupUiHandlers() {
    functionList = mView.findViewById(R.id.function_list);
  }

  @Override
  protected void setupUiEvents() {

  }

  @Override
  public void onClick(View v) {
    // Clicks from disabled views leave the dialog open.
    if (!v.isEnabled()) {
      return;
    }
    mDialog.dismiss();
  }

  public void onEvent(OnEventListener listener) {
    mListener = listener;
  }

  /**
   * Replaces the dismiss listener set in initView.
   */
  public SelectVideoPolicyPopup onDismiss(DialogInterface.OnDismissListener listener) {
    mDialog.setOnDismissListener(listener);
    return this;
  }

  public SelectVideoPolicyPopup offset(int xoff, int yoff) {
    // Only y is adjusted through UIHelper.calShadowLayerY.
    mDialog.offset(xoff, UIHelper.calShadowLayerY(yoff));
    return this;
  }

  public SelectVideoPolicyPopup gravity(int gravity) {
    mDialog.gravity(gravity);
    return this;
  }

  /**
   * Requests background layer sources, passing null, only when a current scene with a background
   * layer exists.
   */
  private void initData() {
    SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
    if (sceneInfo == null) {
      Assertions.checkState(false);
      return;
    }
    SceneProtocol.LayerInfo bgLayer = sceneInfo.getBgLayer();
    if (bgLayer == null) {
      Assertions.checkState(false);
      return;
    }
    requestGetData();
  }

  private void requestGetData() {
    MainManager.getInstance().getSceneManager()
        .getBgLayerManager().requestBgLayerSources(null);
  }

  /**
   * Selects the position of the first color equal to the given value, or -1 to clear the selection
   * when none matches.
   */
  private void setSelectedColor(long color) {
    boolean isChoiceSelf = false;
    for (ColorChooserAdapter.PainterColor painterColor : mColors) {
      if (painterColor.getColor() == color) {
        isChoiceSelf = true;
        mAdapter.setSelected(mColors.indexOf(painterColor));
        break;
      }
    }
    if (!isChoiceSelf) {
      mAdapter.setSelected(-1);
    }
  }

  /**
   * onResume runs before the dialog appears, and dismiss calls onPause before closing; both are
   * empty here.
   */
  public void show() {
    onResume();
    mDialog.show();
  }

  public void dismiss() {
    onPause();
    mDialog.dismiss();
  }


  public int getWidth() {
    return WIDTH;
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onDataSetChanged(List<ResourceProtocol.ResourceInfo> resources) {
    LogUtils.d("onDataSetChanged 1");
    SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager()
        .getCurrentScene();
    if (sceneInfo == null) {
      // checkState(false) throws in debuggable builds; the return covers release builds, where it
      // only logs.
      Assertions.checkState(false);
      return;
    }
    SceneProtocol.LayerInfo bgLayer = sceneInfo.getBgLayer();
    if (bgLayer == null) {
      Assertions.checkState(false);
      return;
    }

    // Source type 11 clears the selection; any other type leaves it as it was.
    if (bgLayer.getSourceType() == 11) {
      mAdapter.setSelected(-1);
    }
    LogUtils.d("onDataSetChanged 2");
  }
}
