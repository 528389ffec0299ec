/*
 * Shows one album's media in a seven-column grid and lets the user open items full screen, select
 * them, download them or delete them. AlbumMediaCollection delivers each load through
 * onAlbumMediaLoad. There the new cursor is diffed against the adapter's old one, and each removed
 * row is cleared from the open pager, the pending downloads, the selection and the delete dialog.
 * Only then is the cursor swapped in, and the item list and image and video counts are rebuilt.
 * The head toolbar drives select mode, and the bottom toolbar starts a two-step delete request or
 * a batch download.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.WorkingStatusManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.BaseFragment;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.FrmViewPager;
import com.lanlefen.usbfusion.ux.Gallery.model.AlbumMediaCollection;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.model.SourceCursor;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteAlbumAlertDialog;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteDialog;
import com.lanlefen.usbfusion.ux.MainView.FrmRemoteControlView;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitDownloadView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/** 媒体选择fragment. */
public class MediaSelectionFragment extends BaseFragment
    implements AlbumMediaCollection.AlbumMediaCallbacks,
        AlbumMediaAdapter.AdapterCallback, WorkingStatusManager.IWorkingStatusObserver {

  /**
   * Left empty: view setup runs in onViewCreated and onActivityCreated instead.
   */
  @Override
  public void initView() {}

  @Override
  public void initData() {}

  @Override
  public void initEvent() {}

  /**
   * Arguments key for the album name, read in onActivityCreated and later passed to restart by
   * reloadAlbum.
   */
  public static final String EXTRA_ALBUM = "extra_album";

  private static final String TAG = "MediaSelectionFragment";

  /**
   * Lives as long as the fragment: onCreate and the first load run in onActivityCreated, and
   * onDestroy runs in onDestroyView.
   */
  private final AlbumMediaCollection mAlbumMediaCollection = new AlbumMediaCollection();

  private NpaGridLayoutManager mGridLayoutManager;

  private AlbumMediaAdapter mAdapter;
  private RecyclerView mRecyclerView;

  private String mAlbumName;

  /**
   * Assigned only here, since onLoadTypeClicked does nothing, so reloadAlbum always restarts with
   * this value.
   */
  private int mCurrentLoadType = 2;
  private TextView mTvImageCount;
  private TextView mTvVideoCount;

  private TextView mTvImageCountName;
  private TextView mTvVideoCountName;

  /**
   * May be null after the system recreates the fragment, so every use below checks it first.
   */
  private UICallback mUICallback;

  private View mLayoutHeadToolbar;
  private HeadToolbarForLand mHeadToolbarForLand;
  private ViewGroup mView;
  private View mLayoutBottomToolbar;
  private BottomToolbarForLand mBottomToolbarForLand;
  private boolean mSelectAll;
  /**
   * Used to build dialogs, toasts and toast views, so it must be set before any of those appear.
   */
  private Activity mActivity;

  /**
   * The callback and activity are set directly on the instance, not in the Bundle. If the system
   * recreates the fragment, only the album name is restored, the callback stays null, and the
   * activity is set again in onAttach.
   */
  public static MediaSelectionFragment newInstance(
      String album, UICallback callback, Activity activity) {
    MediaSelectionFragment fragment = new MediaSelectionFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_ALBUM, album);
    fragment.setArguments(args);
    fragment.mUICallback = callback;
    fragment.mActivity = activity;
    return fragment;
  }

  /**
   * Created on the first batch download. onRemoved uses it to drop tasks for deleted rows, and
   * onDestroyView detaches it.
   */
  private FrmWaitDownloadView mFrmWaitDownloadView;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    mActivity = getActivity();
    Logger.d(TAG, "album_performance", "onAttach");
  }

  @Override
  public void onResume() {
    super.onResume();

    Logger.d(TAG, "album_performance", "onResume");
    // Paired with onDestroyView, which clears this flag and posts a HidUpdateMessage with no
    // argument.
    FrmRemoteControlView.setHideFlag(true);
    EventBus.getDefault().post(new EventMessage.HidUpdateMessage(100));
    // Forwards onResume only when a pager was opened from the grid.
    if (mFrmViewPager != null) {
      mFrmViewPager.onResume();
    }
  }

  @Override
  public void onDestroy() {
    // A failure here is only logged, so the pager teardown and super.onDestroy still run.
    if (mView != null) {
      try {
        mView.destroyDrawingCache();
      } catch (Exception e) {
        Log.w(
            "TAG",
            "onDestroy  try { view.destroyDrawingCache(); >> } catch (Exception e) {\n"
                + e.getMessage());
      }
    }

    // Nulled before super.onDestroy, so inViewPager then returns false and getViewPager would
    // build a new pager.
    if (mFrmViewPager != null) {
      mFrmViewPager.onDestroy();
      mFrmViewPager = null;
    }

    super.onDestroy();

    mView = null;
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.gallery_fragment_media_selection, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mView = (ViewGroup) view;
    mRecyclerView = view.findViewById(R.id.recyclerview);
    // Hides the navigation bar on each ACTION_DOWN. Returning false leaves scrolling and item
    // clicks to the RecyclerView.
    mRecyclerView.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              UIHelper.hideNavigationBar(getActivity());
            }
            return false;
          }
        });

    mTvImageCount = view.findViewById(R.id.tvImageCount);
    mTvVideoCount = view.findViewById(R.id.tvVideoCount);

    mTvImageCountName = view.findViewById(R.id.tvImageCountName);
    mTvVideoCountName = view.findViewById(R.id.tvVideoCountName);

    // onRemoved calls deleteDialog.isVisible() without a null check, so it relies on the dialog
    // being built here, before the first load is posted.
    deleteDialog = new FrmDeleteAlbumAlertDialog(getActivity());

    // Both toolbars must exist before onActivityCreated calls showSelectMode and before any load
    // reaches enableSelect or updateToolbar.
    initHeadToolbar();
    initBottomToolbar();

    Logger.d(TAG, "album_performance", "onViewCreated end");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Assumes the arguments set by newInstance; the Bundle survives recreation, so the album name
    // is restored.
    mAlbumName = getArguments().getString(EXTRA_ALBUM);

    mAdapter = new AlbumMediaAdapter(getContext(), mRecyclerView);
    mAdapter.setUICallback(this);
    mRecyclerView.setHasFixedSize(true);

    // Seven cells per row; the grid layout manager is kept in a field but not read again here.
    mGridLayoutManager = new NpaGridLayoutManager(getContext(), 7);
    mRecyclerView.setLayoutManager(mGridLayoutManager);

    // Zero durations and no change animations, so cursor swaps redraw cells at once with no
    // cross-fade.
    mRecyclerView.getItemAnimator().setAddDuration(0);
    mRecyclerView.getItemAnimator().setChangeDuration(0);
    mRecyclerView.getItemAnimator().setMoveDuration(0);
    mRecyclerView.getItemAnimator().setRemoveDuration(0);
    ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    mRecyclerView.setAdapter(mAdapter);

    // Callbacks are registered first; the load itself runs 150 ms later on the main looper, and
    // its results arrive in onAlbumMediaLoad.
    mAlbumMediaCollection.onCreate(getActivity(), this);
    mMainHandler.postDelayed(mAlbumMediaCollection::load, 150);

    // Shows the select control and the title from the start, before any data has loaded.
    mHeadToolbarForLand.showSelectMode(true).showTitle();

    Logger.d(TAG, "album_performance", "onActivityCreated end");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops the loader with the view and dismisses either dialog, so no callback or window
    // outlives the layout.
    mAlbumMediaCollection.onDestroy();
    if (deleteDialog != null) {
      deleteDialog.dismiss();
    }
    if (confirmDialog != null) {
      confirmDialog.dismiss();
    }
    if (mFrmWaitDownloadView != null) {
      mFrmWaitDownloadView.removeFromParent();
    }

    // Undoes the flag set in onResume.
    FrmRemoteControlView.setHideFlag(false);
    EventBus.getDefault().post(new EventMessage.HidUpdateMessage());
  }

  @Override
  public void onStatusChanged(int status) {}

  /**
   * Rebinds every cell from the current cursor without asking the collection for a new load.
   */
  public void refreshMediaGrid() {
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onAlbumMediaLoad(final Cursor cursor) {
    Logger.d(TAG, "album_performance", "onAlbumMediaLoad");
    // Both cursors are positioned by absolute index in the diff callbacks, so the starting
    // position only matters for the reads after the swap.
    cursor.moveToPosition(-1);
    // 这里进行一次diff计算
    Cursor oldCursor = mAdapter.getCursor();
    // On the first load there is no old cursor, so no removal handling runs and the new cursor is
    // just swapped in.
    if (oldCursor != null) {
      // The diff runs on the main thread and reads rows from both cursors. Its updates go to the
      // listener below, not to the adapter, so only removals act here; the grid gets its new rows
      // from swapCursor.
      DiffUtil.calculateDiff(
              new DiffUtil.Callback() {

                @Override
                public int getOldListSize() {
                  // Reads the adapter's cursor again instead of oldCursor; it is the same object
                  // until swapCursor runs.
                  return mAdapter.getCursor().getCount();
                }

                @Override
                public int getNewListSize() {
                  return cursor.getCount();
                }

                @Override
                public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
                  ((SourceCursor) mAdapter.getCursor()).moveToPosition(oldItemPosition);
                  ((SourceCursor) cursor).moveToPosition(newItemPosition);
                  // Both checks use MediaItem.equals, so a row that fails equals is reported as a
                  // removal plus an insertion rather than a change, and onRemoved then runs for
                  // it.
                  MediaItem oldItem = MediaItem.valueOf((SourceCursor) mAdapter.getCursor());
                  MediaItem newItem = MediaItem.valueOf((SourceCursor) cursor);
                  return oldItem.equals(newItem);
                }

                @Override
                public boolean areContentsTheSame(
                    final int oldItemPosition, final int newItemPosition) {
                  ((SourceCursor) mAdapter.getCursor()).moveToPosition(oldItemPosition);
                  ((SourceCursor) cursor).moveToPosition(newItemPosition);
                  MediaItem oldItem = MediaItem.valueOf((SourceCursor) mAdapter.getCursor());
                  MediaItem newItem = MediaItem.valueOf((SourceCursor) cursor);

                  return oldItem.equals(newItem);
                }
              })
          .dispatchUpdatesTo(
              new ListUpdateCallback() {
                // Inserts, moves and changes are ignored; the grid picks them up from swapCursor.
                @Override
                public void onInserted(final int position, final int count) {}

                // This reads the adapter's cursor, which is still the old one, because swapCursor
                // runs only after dispatch. The position is therefore an index into the old list.
                // The items after the first are handled first, the last one first, so each
                // position still holds in the old list and among the pager's pages.
                @Override
                public void onRemoved(final int position, final int count) {
                  if (count > 1) {
                    // Worked trace: for position 3 and count 3 the bodies run for 5, then 4, then
                    // 3, so the pager's later pages are dropped before the earlier ones shift.
                    onRemoved(position + 1, count - 1);
                  }
                  // 在删除下载项对应的download Item
                  if (mFrmWaitDownloadView != null) {
                    ((SourceCursor) mAdapter.getCursor()).moveToPosition(position);
                    // Reads the removed row from the old cursor and cancels any pending download
                    // for it.
                    MediaItem removedItem = MediaItem.valueOf((SourceCursor) mAdapter.getCursor());
                    LogUtils.d("onRemoved MediaItem id=" + removedItem.getId());
                    mFrmWaitDownloadView.removeTask(removedItem);
                  }
                  if (mFrmViewPager != null) {
                    // If the deleted item is the one on screen, the pager is closed and destroyed
                    // with a toast. Otherwise only that page is removed, and an earlier page pulls
                    // the current index down. For example, with index 5 and position 2 removed,
                    // current and index both become 4.
                    if (position == mFrmViewPager.getIndex()) {
                      mFrmViewPager.removeFromParent();

                      mFrmViewPager.onDestroy();
                      mFrmViewPager = null;

                      MainViewHelper.showTextToast(mActivity, R.string.file_already_delete);
                    } else {
                      mFrmViewPager.removeFragment(position);
                      // 如果是下标之前的，currentItem-1
                      if (position < mFrmViewPager.getIndex()) {
                        mFrmViewPager.setCurrent(mFrmViewPager.getIndex() - 1);
                        mFrmViewPager.setIndex(mFrmViewPager.getIndex() - 1);
                      }
                    }
                    LogUtils.d(
                        "onRemoved position="
                            + position
                            + " current="
                            + (mFrmViewPager == null ? "null" : mFrmViewPager.getIndex())
                            + " isSelectMode="
                            + mAdapter.isSelectMode());
                  }

                  // Only in select mode is the removed id dropped from the selection, followed by
                  // a toolbar refresh of the count and the buttons.
                  if (mAdapter.isSelectMode()) {
                    // 将选择集合中的对应item移除
                    ((SourceCursor) mAdapter.getCursor()).moveToPosition(position);
                    MediaItem removedItem = MediaItem.valueOf((SourceCursor) mAdapter.getCursor());
                    // 如果是选择模式，selectedItems需要移除对应id的item
                    mAdapter.handleItemRemoved(removedItem.getId());

                    // 同时需要更新一次toolbar的状态
                    updateToolbar();
                  }

                  // 如果确认删除dialog正在显示，
                  // 只需要修改显示的数字，如果为0则直接隐藏dialog
                  if (deleteDialog.isVisible()) {
                    // Recounts from the selection after any pruning above; if nothing is left
                    // selected, the open dialog is hidden rather than showing zero.
                    int selectedCount = mAdapter.mSelectionItems.size();
                    if (selectedCount == 0) {
                      deleteDialog.hidden();
                    } else {
                      deleteDialog.count(selectedCount);
                    }
                  }
                }

                @Override
                public void onMoved(final int fromPosition, final int toPosition) {}

                @Override
                public void onChanged(final int position, final int count, final Object payload) {}
              });
    }
    // Runs only after dispatch, so every onRemoved call above still read rows from the old cursor.
    mAdapter.swapCursor(cursor);

    // Rebuilt from scratch on every load. getMediaItemList hands out this same object, so the
    // pager's list is cleared and refilled too.
    mItemArrayList.clear();
    // Walks by count after moveToFirst; an empty cursor runs the loop zero times and leaves the
    // list empty.
    cursor.moveToFirst();
    StringBuilder sb = new StringBuilder();
    sb.append(" count=").append(cursor.getCount()).append("\n");
    for (int i = 0; i < cursor.getCount(); i++) {
      MediaItem item = MediaItem.valueOf((SourceCursor) cursor);
      sb.append(item.id).append(":").append(item.uri).append("\n");
      mItemArrayList.add(item);
      cursor.moveToNext();
    }
    Logger.d(TAG, "album_performance", sb.toString());
    // With no rows, select mode can't be entered from the head toolbar.
    if (mAdapter.getCursorCount() == 0) {
      mHeadToolbarForLand.enableSelect(false);
    } else {
      mHeadToolbarForLand.enableSelect(true);
    }
    {
      // Refreshes the bottom toolbar, since rows removed above may have changed the selection
      // size.
      mBottomToolbarForLand.updateToolbar(
          mAdapter.isSelectMode(), mAdapter.mSelectionItems.size());
    }

    // Rewinds to before the first row so the moveToNext loop visits every row once. Rows that are
    // neither image nor video add to neither count.
    cursor.moveToPosition(-1);
    // 更新视屏统计数字
    int imageCount = 0;
    int videoCount = 0;
    while (cursor.moveToNext()) {
      MediaItem item = MediaItem.valueOf((SourceCursor) cursor);
      String mimeType = item.mimeType;
      if (MediaItem.isImage(mimeType)) {
        imageCount++;
      } else if (MediaItem.isVideo(mimeType)) {
        videoCount++;
      }
    }
    // For example, three images, one video and one other file give "3" and "1". An album holding
    // only other files hides all four views.
    if (imageCount == 0 && videoCount == 0) {
      mTvImageCount.setVisibility(View.GONE);
      mTvVideoCount.setVisibility(View.GONE);

      mTvImageCountName.setVisibility(View.GONE);
      mTvVideoCountName.setVisibility(View.GONE);
    } else {
      // Each label is chosen from its string array by the matching count.
      String imageText = UIHelper.getString(getContext(), R.array.gallery_photo, imageCount);
      String videoText = UIHelper.getString(getContext(), R.array.gallery_video_clips, videoCount);
      mTvImageCount.setText(String.valueOf(imageCount));
      mTvVideoCount.setText(String.valueOf(videoCount));

      mTvImageCountName.setText(imageText);
      mTvVideoCountName.setText(videoText);

      mTvImageCount.setVisibility(View.VISIBLE);
      mTvVideoCount.setVisibility(View.VISIBLE);

      mTvImageCountName.setVisibility(View.VISIBLE);
      mTvVideoCountName.setVisibility(View.VISIBLE);
    }
  }

  private ArrayList<MediaItem> mItemArrayList = new ArrayList<>();

  public ArrayList<MediaItem> getMediaItemList() {
    return mItemArrayList;
  }

  /**
   * Clears the grid but leaves mItemArrayList holding the last loaded items.
   */
  @Override
  public void onAlbumMediaReset() {
    LogUtils.v("onAlbumMediaReset");
    mAdapter.swapCursor(null);
  }

  /**
   * Builds the top bar from the layout's topBar view; getView() is valid because this runs from
   * onViewCreated.
   */
  private void initHeadToolbar() {
    mLayoutHeadToolbar = getView().findViewById(R.id.topBar);
    mHeadToolbarForLand = new HeadToolbarForLand(getActivity(), (ViewGroup) mLayoutHeadToolbar);
    mHeadToolbarForLand.initUi();
    mHeadToolbarForLand.setToolbarListener(
        new HeadToolbarForLand.HeadToolbarListener() {
          @Override
          public void onCancelSelectMode() {
            // Acts only in select mode: it leaves the mode, clears select-all in both the adapter
            // and the toolbar, then refreshes the counts.
            if (!mAdapter.isSelectMode()) {
              return;
            }
            mAdapter.changeSelectMode();
            mHeadToolbarForLand.updateSelectAll(false);
            mAdapter.setSelectAll(false);
            mHeadToolbarForLand.onChangeSelectMode(false);
            // 更新bottom toolbar状态
            updateToolbar();
          }

          @Override
          public void onBackClicked() {
            if (mUICallback != null) {
              mUICallback.onBackClicked();
            }
          }

          // Ignored, so the load type never changes from this toolbar.
          @Override
          public void onLoadTypeClicked(int currentLoadType) {}

          @Override
          public void onSelectModeClicked() {
            // Has two roles. The first press enters select mode with nothing selected, and later
            // presses toggle select-all in the adapter and in the toolbar's checkbox.
            if (!mAdapter.isSelectMode()) {
              mAdapter.changeSelectMode();
              mHeadToolbarForLand.onChangeSelectMode(mAdapter.isSelectMode());
              mAdapter.setSelectAll(false);
              mHeadToolbarForLand.updateSelectAll(false);

              // 更新bottom toolbar状态
              updateToolbar();
            } else {
              mAdapter.setSelectAll(!mAdapter.isSelectAll());
              mHeadToolbarForLand.updateSelectAll(mAdapter.isSelectAll());
            }
          }
        });
  }

  /**
   * Delete opens the count dialog above the pressed button, and share starts a batch download of
   * the selection.
   */
  private void initBottomToolbar() {
    mLayoutBottomToolbar = getView().findViewById(R.id.bottomBar);
    mBottomToolbarForLand =
        new BottomToolbarForLand(getActivity(), (ViewGroup) mLayoutBottomToolbar);

    mBottomToolbarForLand.setBottomToolbarListener(
        new BottomToolbarForLand.BottomToolbarListener() {

          @Override
          public void onDeleteClicked(View v) {
            showDeleteDlg(v);
          }

          @Override
          public void onShareClicked(View v) {
            MediaSelectionFragment.this.onDownloadMultipleClicked();
          }
        });
  }

  /**
   * Null-checks both toolbars, so it can run before they are built. Both toolbars take their count
   * from the adapter's selection.
   */
  private void updateToolbar() {
    int size = mAdapter.mSelectionItems.size();
    if (mBottomToolbarForLand != null) {
      mBottomToolbarForLand.updateToolbar(mAdapter.isSelectMode(), size);
    }
    if (mHeadToolbarForLand != null) {
      mHeadToolbarForLand.setSelectionCount(size);
    }
  }

  @Override
  public void onSelectedItemChanged(ArrayList<MediaItem> items) {
    LogUtils.d("onSelectedItemChanged size=" + items.size());
    // Both branches together amount to updateSelectAll(isSelectAll()): the toolbar mirrors the
    // adapter's flag on every change.
    if (mAdapter.isSelectAll()) {
      mHeadToolbarForLand.updateSelectAll(true);
    } else if (!mAdapter.isSelectAll()) {
      mHeadToolbarForLand.updateSelectAll(false);
    }
    updateToolbar();

    if (mUICallback != null) {
      mUICallback.onSelectedItemChanged(items);
    }
  }

  private FrmDeleteDialog confirmDialog;

  private FrmDeleteAlbumAlertDialog deleteDialog;

  private static int mGalleryMode = 0;

  private FrmViewPager mFrmViewPager;

  /**
   * Built on first use and kept until its current item is deleted or the fragment is destroyed.
   * The context must be an Activity for the cast.
   */
  public FrmViewPager getViewPager() {
    if (mFrmViewPager == null) {
      mFrmViewPager = new FrmViewPager((Activity) getContext());
    }
    return mFrmViewPager;
  }

  @Override
  public void onItemClicked(MediaItem item) {
    Log.d(
        "debug_album",
        "onItemClicked list size="
            + getMediaItemList().size()
            + " item id="
            + (item == null ? 0 : item.id)
            + " mView="
            + mView);
    // Passes the live item list and the clicked item, then lays the pager over the fragment's root
    // view.
    getViewPager().setData(getMediaItemList(), item, this);
    getViewPager().addToParent(mView);
  }

  public Cursor getCursor() {
    return mAdapter.getCursor();
  }

  private String getShareMultipleMimeType() {
    int mimeTypeMask = 0;
    for (MediaItem item : mAdapter.mSelectionItems) {
      if (item.isImage()) {
        mimeTypeMask |= 0x01;
      } else {
        mimeTypeMask |= 0x02;
      }
    }

    String mimeType = "*/*";
    if (mimeTypeMask == 1) {
      mimeType = "image/*";
    } else if (mimeTypeMask == 2) {
      mimeType = "video/*";
    }
    return mimeType;
  }

  /**
   * Hands the download view a copy of the selection, so later selection changes don't alter the
   * running batch.
   */
  private void onDownloadMultipleClicked() {
    if (mAdapter.mSelectionItems == null) {
      return;
    }
    if (mFrmWaitDownloadView == null) {
      mFrmWaitDownloadView = new FrmWaitDownloadView((Activity) getContext(), mView);
    }
    mFrmWaitDownloadView.addToParent(true);
    mFrmWaitDownloadView.startDownload(
        new ArrayList<>(mAdapter.mSelectionItems),
        state -> {
          // States 0, 2 and 3 show their toast and any other state shows none; in every case
          // select mode is changed and the toolbars refreshed.
          if (mFrmWaitDownloadView != null) {
            ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
            // 0: 成功, 3: 空间不足, 2: 失败
            if (state == 0) {
              toast.show(com.blankj.utilcode.util.ViewUtils.layoutId2View(R.layout.toast_album_save));
            } else if (state == 3) {
              toast.show(
                  new FrmToastText(mActivity).tip(mActivity.getString(R.string.no_space_download)).getViewGroup());
            } else if (state == 2) {
              toast.show(
                  new FrmToastText(mActivity).tip(mActivity.getString(R.string.import_failed)).getViewGroup());
            }

            mAdapter.changeSelectMode();
            mHeadToolbarForLand.onChangeSelectMode(mAdapter.isSelectMode());
            updateToolbar();
          }
        });
  }

  /**
   * Sends a two-step delete request. First the ids go out with false; any reply result other than
   * 11 just clears the selection. Only 11 opens a confirm dialog, and confirming resends the same
   * ids with true. For example, ids 12, 15 and 20 become "12,15,20".
   */
  private void onDeleteMultipleClicked() {
    final StringBuilder finalRemoveIds;

    StringBuilder removeIds = null;
    for (MediaItem item : mAdapter.mSelectionItems) {
      if (removeIds == null) {
        removeIds = new StringBuilder(String.valueOf(item.id));
      } else {
        removeIds.append(",").append((item.id));
      }
    }

    // An empty selection leaves the builder null; the assertion flags it and nothing is sent.
    if (removeIds == null) {
      Assertions.checkState(false, "onDelete empty selectionItems");
      return;
    }

    // removeIds is reassigned inside the loop, so the lambda needs this single-assignment copy to
    // capture.
    finalRemoveIds = removeIds;

    // 检测是否要提示
    Receiver checkReceiver =
        new Receiver() {
          @Override
          public void handleReceive(int tag, String data, Command command) {
            // Parses only the shared response header from the server's JSON reply.
            SceneProtocol.ResponseHeader response =
                GsonUtils.fromJson(data, SceneProtocol.ResponseHeader.class);
            if (response.result != 11) {
              mAdapter.mSelectionItems.clear();
              updateToolbar();
              return;
            }
            // Kept in a field so onDestroyView can dismiss it if the view goes away while it is
            // shown.
            confirmDialog = new FrmDeleteDialog(mActivity);
            confirmDialog
                .canceledOnTouchOutside(false)
                .title(getString(R.string.album_delete_1))
                .subscribe(getString(R.string.album_delete_desc_1))
                .onDelete(
                    () -> {
                      // 这里是确定删除
                      // 向server发送指令
                      MainManager.getInstance()
                          .getCommandManager()
                          .requestRemoveAlbumItems(
                              finalRemoveIds.toString(),
                              true,
                              new Receiver() {
                                @Override
                                public void handleReceive(int tag, String data, Command command) {
                                  mAdapter.mSelectionItems.clear();
                                  updateToolbar();
                                }
                              });
                    })
                .show();
          }
        };
    MainManager.getInstance()
        .getCommandManager()
        .requestRemoveAlbumItems(removeIds.toString(), false, checkReceiver);
  }

  private boolean mStopDelete = false;
  /**
   * Main-looper handler, used to defer the first album load from onActivityCreated.
   */
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());

  private void showDeleteDlg(final View v) {
    if (mAdapter.mSelectionItems == null) {
      return;
    }
    // The count is taken when the dialog opens; onRemoved keeps it current while the dialog stays
    // visible.
    final int count = mAdapter.mSelectionItems.size();

    deleteDialog.onClick(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // onDeleteMultipleClicked runs before changeSelectMode, so it reads the selection as
            // it was when delete was pressed.
            deleteDialog.hidden();
            onDeleteMultipleClicked();

            mAdapter.changeSelectMode();
            mHeadToolbarForLand.onChangeSelectMode(mAdapter.isSelectMode());
            updateToolbar();
          }
        });
    // Centres the dialog over the pressed button, not the inner click's view. A button at x 400
    // and 80 wide with a 200-wide dialog gives 400 + 40 - 100 = 340. The vertical offset is the
    // bottom bar's height plus 6 dp.
    deleteDialog
        .count(count)
        .offset(
            (int) v.getX() + (v.getWidth()) / 2 - deleteDialog.getWidth() / 2,
            mBottomToolbarForLand.getViewGroup().getHeight() + SizeUtils.dp2px(6))
        .show();
  }

  /**
   * Reloads the current album with the stored load type; the result again arrives in
   * onAlbumMediaLoad and runs through the diff.
   */
  public void reloadAlbum() {
    mAlbumMediaCollection.restart(mAlbumName, mCurrentLoadType);
  }

  /**
   * False both when no pager was built and when one exists but is hidden.
   */
  public boolean inViewPager() {
    return mFrmViewPager != null && mFrmViewPager.isVisible();
  }
}
