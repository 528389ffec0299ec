/*
 * Shows a centered modal dialog where the user types a web URL or picks one from a five-column
 * grid of saved web sources, capped at 25 entries. show() opens the dialog, registers this object
 * as a web-source observer and requests the list, which comes back through onDataSetChanged; any
 * dismissal runs onPause, which unregisters it. The Go button, the keyboard's Go action and a grid
 * tap each hide the warning and call Callback.onGoto; the caller reads getEditText, and the
 * outcome comes back through onWebPageImport. A long press toggles a delete mode, held in
 * isInDeleteMode and in the adapter's flag, in which a tap starts a status check and a
 * confirmation before deletion.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.MediaFileDeleteManager;
import com.lanlefen.usbfusion.controller.WebSourceManager;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ClassCastUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Gallery.ux.preview.FrmPreviewLoadingDlg;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MediaResAdapter;
import com.lanlefen.usbfusion.ux.MainView.Dialog.SampleDialog;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FrmAddWebSourceDialog extends FrameHelper.AbsFrame implements View.OnClickListener, WebSourceManager.IWebSourceObserver{
	private static final String TAG = "FrmAddWebSourceDialog";
	/**
	 * Main-looper handler used to post the grid refresh after a long press toggles delete mode.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private BaseDialog mDialog;
	private Callback mCallback;
	private ImageView mIvClose;
	private EditText mEditText;
	private ImageView mIvClear;
	private RelativeLayout mLayoutGo;
	private RelativeLayout mLayoutContent;
	private RecyclerView mRecyclerView;
	private LinearLayout mLayoutWarning;
	private TextView mTvWarning;
	private FrmPreviewLoadingDlg mLoadingDlg;
	private WebSourceAdapter mAdapter;

	/**
	 * Kept in step with WebSourceAdapter.isDeleteMode: every path that changes one changes the
	 * other. Item taps read this flag, while long presses read the adapter's flag.
	 */
	private boolean isInDeleteMode = false;

	private int lastSelected = -1;


	public FrmAddWebSourceDialog(Activity activity) {
		super(activity);
	}

	@Override
	public void setupViewGroup() {
		mView = (ViewGroup) mFlater.inflate(R.layout.scene_edit_add_web_source, null);
	}


	/**
	 * Registering before the request lets onDataSetChanged receive the answer to it.
	 */
	@Override
	public void onResume() {
		MainManager.getInstance().getSceneManager().getWebSourceManager().registerObserver(this);
		updateData();
	}

	private void updateData(){
		MainManager.getInstance().getSceneManager().getWebSourceManager().requestGetWebSources();
	}

	/**
	 * Also called from the dialog's dismiss listener, so the observer is removed however the
	 * dialog closes.
	 */
	@Override
	public void onPause() {
		MainManager.getInstance().getSceneManager().getWebSourceManager().unregisterObserver(this);
	}

	@Override
	protected void setupUiHandlers() {
		mLayoutContent = findView(R.id.layoutContent);
		mEditText = findView(R.id.editText);
		mRecyclerView = findView(R.id.recyclerView);
		/**
		 * 初始化控件
		 */
		mIvClose = findView(R.id.ivClose, this);
		mIvClear = findView(R.id.ivClear, this);
		mLayoutGo = findView(R.id.layoutGo, this);
		// From API 29 the Go background is a ColorStateListDrawable built from the selector colour
		// list; older versions get a selector made of three ColorDrawables from UIHelper.
		if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
			mLayoutGo.setBackground(new ColorStateListDrawable(ContextCompat.getColorStateList(mActivity, R.color.selector_blue4_blue4_50)));
		} else {
			mLayoutGo.setBackground(UIHelper.newSelectorDrawable(mActivity, new ColorDrawable(ContextCompat.getColor(mActivity, R.color.blue4)),
					new ColorDrawable(ContextCompat.getColor(mActivity, R.color.blue4_50)),
					new ColorDrawable(ContextCompat.getColor(mActivity, R.color.blue4))));
		}
		mLayoutWarning = findView(R.id.layoutWarning);
		mTvWarning = findView(R.id.mTvWarning);
		/**
		 * 生成对话框
		 */
		mDialog = new BaseDialog(mActivity, R.style.DialogTheme);
		// A touch outside does not close the dialog; only the close icon or dismiss() do.
		mDialog.canceledOnTouchOutside(false)
				.gravity(Gravity.CENTER)
				.contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
				.dimAmount(0.5f)
				.setDispatchBack(true);
		// Ties observer removal to dismissal itself, so closing through dismiss() or any other
		// route still unregisters.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FrmAddWebSourceDialog.this.onPause();
			}
		});

		/**
		 * 输入框统一设置为URL输入框
		 */
		mEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		mEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action on this field is consumed (true); other actions return false
				// and keep their default handling.
				if(FrmAddWebSourceDialog.this.mEditText == v) {
					if(actionId == EditorInfo.IME_ACTION_GO) {
						showWarning(false);
						if(FrmAddWebSourceDialog.this.mCallback != null) {
							FrmAddWebSourceDialog.this.mCallback.onGoto();
						}
						return true;
					}
				}
				return false;
			}
		});
		// Starts disabled because the field is empty; onTextChanged re-enables it whenever the
		// text is non-empty.
		mIvClear.setEnabled(false);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mIvClear.setEnabled(!TextUtils.isEmpty(mEditText.getText()));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void setupUiEvents() {

		mRecyclerView.setHasFixedSize(true);
		// Five columns per row; 25 entries therefore fill at most five rows.
		mRecyclerView.setLayoutManager(new NpaGridLayoutManager(mActivity, 5, GridLayoutManager.VERTICAL, false));
		mAdapter = new WebSourceAdapter(R.layout.item_web_page_preview, new ArrayList<>());
		mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
				// In delete mode a tap deletes instead of navigating; a negative position only
				// leaves delete mode and redraws the grid.
				if (isInDeleteMode) {
					if (position < 0) {
						isInDeleteMode = false;
						mAdapter.setDeleteMode(false);
						mAdapter.notifyDataSetChanged();
						return;
					}
					// 14 is the same type value that WebSourceAdapter.convert tests for; it is
					// passed on to both the status check and the delete.
					handleDeleteHistory(14, position);
					return;
				}
				// Outside delete mode a tap acts like typing the item's home URL and pressing Go:
				// the field is filled, the keyboard is hidden and onGoto fires.
				mEditText.setText(mAdapter.getItem(position).getHomeUrl());
				mEditText.clearFocus();
				KeyboardUtils.hideSoftInput(mActivity);
				KeyboardUtils.hideSoftInputByToggle(mActivity);
				showWarning(false);
				if(FrmAddWebSourceDialog.this.mCallback != null) {
					FrmAddWebSourceDialog.this.mCallback.onGoto();
				}
			}
		});
		mAdapter.bindToRecyclerView(mRecyclerView);

		mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
				Log.d(TAG, "onItemLongClick view i " + position);
				// Leaving delete mode posts the refresh 300 ms later; entering it posts it with no
				// delay. Returning true stops the long press from also counting as a click.
				boolean needDelay = false;
				if (mAdapter.isDeleteMode) {
					isInDeleteMode = false;
					mAdapter.setDeleteMode(false);
					needDelay = true;
				} else {
					isInDeleteMode = true;
					mAdapter.setDeleteMode(true);
				}
				mMainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Rebinding every item makes convert show or hide each delete_view for the
						// new mode.
						mAdapter.notifyDataSetChanged();
					}
				},needDelay ? 300 : 0);

				return true;
			}
		});


		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				// Any scroll drops focus from the URL field and hides the keyboard.
				mEditText.clearFocus();
				KeyboardUtils.hideSoftInput(mActivity);
				KeyboardUtils.hideSoftInputByToggle(mActivity);
				super.onScrolled(recyclerView, dx, dy);
			}
		});


		// A tap or long press on the content area outside the grid leaves delete mode; outside
		// delete mode both do nothing.
		if (mLayoutContent != null) {
			mLayoutContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isInDeleteMode && mAdapter != null) {
						isInDeleteMode = false;
						mAdapter.setDeleteMode(false);
						mAdapter.notifyDataSetChanged();
					}
				}
			});

			mLayoutContent.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (isInDeleteMode && mAdapter != null) {
						isInDeleteMode = false;
						mAdapter.setDeleteMode(false);
						mAdapter.notifyDataSetChanged();
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void setupStrings() {

	}

	/**
	 * Looks up the tapped entry's id and asks MediaFileDeleteManager for its status. Only result 0
	 * leads on to the confirmation dialog; any other result ends silently.
	 */
	private void handleDeleteHistory(int sourceType, int position) {
		ResourceProtocol.ResourceInfo info = mAdapter.getData().get(position);
		if (info == null) {
			return;
		}
		final int sourceId = info.getId();

		MainManager.getInstance().getMediaFileDeleteManager().checkResourceStatus(sourceId, sourceType, new MediaFileDeleteManager.CheckStatusCallBack() {
			@Override
			public void call(int result, int useStatus) {
				Log.d(TAG, "result :" + result + " useStatus:" + useStatus);
				if (result != 0) {
					return;
				}
				showDeleteDialog(sourceId,sourceType,useStatus);
			}
		});
	}

	/**
	 * Needs a FragmentActivity to host SampleDialog and returns after logging if mActivity is not
	 * one. useStatus 1 and 2 pick their own messages, and for 2 the confirm button is disabled so
	 * the delete cannot be confirmed; any other value gets the plain confirmation.
	 */
	private void showDeleteDialog(final int sourceId, final int sourceType, int useStatus) {
		FragmentActivity activity = ClassCastUtils.cast(mActivity, FragmentActivity.class, null);
		if (activity == null) {
			LogUtils.e("showDeleteDialog activity is null.");
			return;
		}
		SampleDialog sampleDialog = new SampleDialog();
		String title = activity.getString(R.string.resource_delete);
		String message;
		if (useStatus == 1) {
			message = activity.getString(R.string.resource_delete_confirm_2);
		} else if (useStatus == 2) {
			message = activity.getString(R.string.resource_delete_confirm_3);
			sampleDialog.setPositiveEnable(false);
		} else {
			message = activity.getString(R.string.resource_delete_confirm);
		}
		Log.d(TAG, "title :" + title + "  message:" + message);

		sampleDialog.setTitle(title).setMessage(message);
		sampleDialog.setPositiveClickListener(new SampleDialog.PositiveClickListener() {
			@Override
			public void positiveOnClick() {
				// Delete mode is left before the delete request is sent, so the grid loses its
				// delete marks at once.
				if(mAdapter != null) {
					isInDeleteMode = false;
					mAdapter.setDeleteMode(false);
					mAdapter.notifyDataSetChanged();
				}
				MainManager.getInstance().getMediaFileDeleteManager().deleteMediaSource(sourceId , sourceType);
			}
		});
		sampleDialog.setDismissListener(new SampleDialog.DismissListener() {
			@Override
			public void dismiss() {
				Log.d(TAG, "showDeleteDialog dismiss.");
			}
		});
		sampleDialog.show(activity.getSupportFragmentManager(), "deleteDialog");
	}

	/**
	 * The dialog is shown before onResume, and focus, keyboard and the keyboard-height listener
	 * wait 100 ms. A height of 0 (keyboard closed) re-centres the content; any other height drops
	 * the centring and sets a 50 dp top margin, e.g. 150 px at a density of 3.
	 */
	public void show() {
		mDialog.show();
		onResume();
		showWarning(false);
		ThreadUtils.runOnUiThreadDelayed(() -> {
			mEditText.requestFocus();
			KeyboardUtils.toggleSoftInput();
			KeyboardUtils.registerSoftInputChangedListener(mDialog.getWindow(), height -> {
				if(height == 0){
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutContent.getLayoutParams();
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					mLayoutContent.requestLayout();
				} else {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutContent.getLayoutParams();
					layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.topMargin = SizeUtils.dp2px(50);
					mLayoutContent.requestLayout();
				}
			});
		}, 100);
	}

	/**
	 * mDialog.dismiss() triggers onPause through the dismiss listener; the keyboard listener
	 * registered in show() is removed here.
	 */
	public void dismiss() {
		mDialog.dismiss();
		KeyboardUtils.hideSoftInputByToggle(mActivity);
		KeyboardUtils.unregisterSoftInputChangedListener(mDialog.getWindow());
	}

	public void setCallback(Callback mCallback) {
		this.mCallback = mCallback;
	}

	/**
	 * INVISIBLE rather than GONE keeps the warning's space reserved, so showing it does not shift
	 * the other views.
	 */
	public void showWarning(boolean show) {
		mLayoutWarning.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	private void warning(String warning) {
		mTvWarning.setText(warning);
	}

	/**
	 * Returns the field text trimmed at both ends, e.g. "  abc  " gives "abc".
	 */
	public String getEditText() {
		return mEditText.getText().toString().trim();
	}

	/**
	 * The loading dialog is created and preloaded once, on first use, then reused; onWebPageImport
	 * also closes it.
	 */
	public void showWaitingDialog() {
		if (mLoadingDlg == null) {
			mLoadingDlg = new FrmPreviewLoadingDlg(mActivity);
			mLoadingDlg.preloadDialog();
		}
		mLoadingDlg.showDialog();
	}

	public void dismisswWaitingDialog() {
		if (null != mLoadingDlg) {
			mLoadingDlg.dismissDialog();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mIvClose) {
			dismiss();
		} else if(v == mLayoutGo) {
			showWarning(false);
			if(this.mCallback != null) {
				this.mCallback.onGoto();
			}
		} else if(v == mIvClear) {
			// Clearing the text fires onTextChanged, which disables the clear icon again.
			mEditText.setText(null);
		}
	}

	@Override
	public void onWebBrowserChanged(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser webBrowser) {

	}

	@Override
	public void onWebScaleChanged(int scale) {

	}

	@Override
	public void onDataSetChanged(List<ResourceProtocol.ResourceInfo> resourceInfos) {
		// Copies entries in order and stops at 25, e.g. 30 sources show the first 25. setNewData
		// replaces the grid's data, and an empty list empties the grid.
		List<ResourceProtocol.ResourceInfo> resList = new ArrayList<>();
		for (ResourceProtocol.ResourceInfo info : resourceInfos) {
			resList.add(info);
			if (resList.size() >= 25)
				break;
		}
        mAdapter.setNewData(resList);
    }

	@Override
	public void onWebPageImport(int httpStatus, ResourceProtocol.ResourceInfo sourceInfo, boolean importSource) {
		// When importSource is false nothing is changed.
		if (!importSource) {
			return;
		}
		// The waiting dialog is closed whatever the status.
		if(null != mLoadingDlg) {
			mLoadingDlg.dismissDialog();
		}
		// Only status 200 closes the dialog; every other status shows the warning.
		if(httpStatus == 200) {
			dismiss();
		} else {
			this.showWarning(true);
		}
		// Each status selects one warning text: 404 and 500 share one, as do -300 and -302, and
		// any other code takes the generic text. For 200 that text is set, but the warning stays
		// hidden.
		if(httpStatus == 404 || httpStatus == 500){
			warning(mActivity.getString(R.string.import_web_404_500));
		}else if(httpStatus==-105){
			warning(mActivity.getString(R.string.import_web_105));
		}else if(httpStatus==-1){
			warning(mActivity.getString(R.string.import_web_1));
		}else if(httpStatus==-300 || httpStatus==-302){
			warning(mActivity.getString(R.string.import_web_300));
		}else if(httpStatus==-201){
			warning(mActivity.getString(R.string.import_web_201));
		}else{
			warning(mActivity.getString(R.string.import_web_else));
		}
	}

	/**
	 * onGoto carries no URL; the implementer reads it with getEditText.
	 */
	public interface Callback {
		public void onGoto();
	}

	/**
	 * Inner (non-static) class, so convert can use the dialog's mActivity and TAG.
	 */
	public class WebSourceAdapter extends MediaResAdapter{
		private boolean isDeleteMode;

		private int selectedItem;

		public void setDeleteMode(boolean deleteMode) {
			this.isDeleteMode = deleteMode;
		}

		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}

		public WebSourceAdapter(int layoutResId, @Nullable List<ResourceProtocol.ResourceInfo> data) {
			super(layoutResId, data);
		}

		@Override
		protected void convert(ScenePreviewHolder helper, ResourceProtocol.ResourceInfo item) {
			super.convert(helper, item);
			Log.d(TAG, "onItemLongClick convert index " + getData().indexOf(item));
			// Website URL entries with a name show the home URL, without the https:// prefix
			if (item.getType() == 14 && item.getName() != null && item.getName().length() >= 2) {
				String url = item.getHomeUrl();
				if (url.startsWith("https://")) {
					int lastSlashIndex = url.indexOf("//");
					url = url.substring(lastSlashIndex + 2);
				}
				helper.setText(R.id.tvName, url);
			} else {
				helper.setText(R.id.tvName, item.getName());
			}
			// Overrides what MediaResAdapter.convert set: the selection mark is hidden, and the
			// name is forced visible in black7.
			helper.setShowHomeUrl(true);
			helper.getView(R.id.ivSelected).setVisibility(View.GONE);
			helper.getView(R.id.tvName).setVisibility(View.VISIBLE);
			helper.setTextColor(R.id.tvName,
					ContextCompat.getColor(mActivity, R.color.black7));

			View deleteView = helper.getView(R.id.delete_view);
			// delete_view follows the mode only when an item is rebound, which is why every mode
			// change calls notifyDataSetChanged.
			if (isDeleteMode) {
				deleteView.setVisibility(View.VISIBLE);
			} else {
				deleteView.setVisibility(View.GONE);
			}
		}
	}

}
