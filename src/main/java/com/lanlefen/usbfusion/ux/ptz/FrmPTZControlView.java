/*
 * Drives a floating pan-tilt-zoom control panel. It inflates the panel and wires nine preset keys,
 * a store key, an autofocus key, a direction pad, and zoom and focus sliders, forwarding each
 * gesture to the processor returned by PtzProcessStrategy.getProcess(true). Each release gesture
 * posts a delayed message to PtzHandler, which passes the message code to stopProcess, so movement
 * stops 50 ms after the finger lifts. Dragging the panel root moves the whole view, and its final
 * position is stored as JSON and reapplied after the first layout. mInStore and mAutoFocus hold
 * toggle state that click handling and the slider callbacks share.
 */
package com.lanlefen.usbfusion.ux.ptz;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.ptz.PtzProcessStrategy;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.ptz.model.PtzPosition;

public class FrmPTZControlView extends FrameHelper.AbsFrame implements View.OnClickListener {

	private static final String TAG = "FrmPTZControlView";

	/**
	 * Maps each preset key view id to the preset number 1 to 9 sent to the processor. Every id in
	 * the preset branch of onClick is present here, so the lookup there never yields null before
	 * unboxing.
	 */
	private final SparseArray<Integer> PRESET_KEY_IDS_INDEX_MAP = new SparseArray<Integer>() {{
		put(R.id.ptz_preset_key1, 1);
		put(R.id.ptz_preset_key2, 2);
		put(R.id.ptz_preset_key3, 3);
		put(R.id.ptz_preset_key4, 4);
		put(R.id.ptz_preset_key5, 5);
		put(R.id.ptz_preset_key6, 6);
		put(R.id.ptz_preset_key7, 7);
		put(R.id.ptz_preset_key8, 8);
		put(R.id.ptz_preset_key9, 9);
	}};

	private ImageView mPresetKey1;
	private ImageView mPresetKey2;

	private ImageView mPresetKey3;
	private ImageView mPresetKey4;
	private ImageView mPresetKey5;
	private ImageView mPresetKey6;
	private ImageView mPresetKey7;
	private ImageView mPresetKey8;
	private ImageView mPresetKey9;

	private DirectionCtrlView mDirectionCtrlView;
	private VerticalCtrlView mZoomVerticalCtrlView;
	private VerticalCtrlView mFocusVerticalCtrlView;

	private boolean mAutoFocus;
	private ImageView mAutoFocusKey;

	private boolean mInStore;
	private ImageView mStoreKey;

	private ConstraintLayout mPanelView;

	/**
	 * Raw screen coordinates of the finger and the panel's x and y, captured at ACTION_DOWN. Moves
	 * are applied relative to these so the panel keeps its offset under the finger.
	 */
	private float mDownX;
	private float mDownY;
	private float mDownCx;
	private float mDownCy;

	/**
	 * Created in setupUiEvents. The release callbacks wired in setupUiHandlers dereference it when
	 * they fire, so it must exist before any control is released.
	 */
	private PtzHandler mPtzHandler;

	public FrmPTZControlView(Activity activity) {
		super(activity);
	}

	public FrmPTZControlView(Activity activity, ViewGroup container) {
		super(activity, container);
	}

	@Override
	public void setupViewGroup() {
		mView = (ViewGroup) mFlater.inflate(R.layout.capture_show_ptz_control_view, null);

	}

	@Override
	protected void setupUiHandlers() {
		mPresetKey1 = (ImageView) mView.findViewById(R.id.ptz_preset_key1);
		mPresetKey2 = (ImageView) mView.findViewById(R.id.ptz_preset_key2);
		mPresetKey3 = (ImageView) mView.findViewById(R.id.ptz_preset_key3);
		mPresetKey4 = (ImageView) mView.findViewById(R.id.ptz_preset_key4);
		mPresetKey5 = (ImageView) mView.findViewById(R.id.ptz_preset_key5);
		mPresetKey6 = (ImageView) mView.findViewById(R.id.ptz_preset_key6);
		mPresetKey7 = (ImageView) mView.findViewById(R.id.ptz_preset_key7);
		mPresetKey8 = (ImageView) mView.findViewById(R.id.ptz_preset_key8);
		mPresetKey9 = (ImageView) mView.findViewById(R.id.ptz_preset_key9);

		mPresetKey1.setOnClickListener(this);
		mPresetKey2.setOnClickListener(this);
		mPresetKey3.setOnClickListener(this);
		mPresetKey4.setOnClickListener(this);
		mPresetKey5.setOnClickListener(this);
		mPresetKey6.setOnClickListener(this);
		mPresetKey7.setOnClickListener(this);
		mPresetKey8.setOnClickListener(this);
		mPresetKey9.setOnClickListener(this);

		mDirectionCtrlView = (DirectionCtrlView) findView(R.id.adj_direction_view);
		mDirectionCtrlView.setDirKeyListener(new DirectionCtrlView.DirKeyListener() {
			@Override
			public void onDirKeyPress(int direction, int speedLevel) {
				Logger.d(TAG, "onDirKeyPress direction " + direction + "speedLevel " + speedLevel);
				PtzProcessStrategy.getProcess(true).setPanTilt(direction, 5);
			}

			@Override
			public void onDirKeyRelease() {
				Logger.d(TAG, "onDragRelease PAN_S");
				// Stop code 1 is also posted when an omni drag ends, so both pan-tilt gestures
				// stop the same way. The 50 ms delay means the stop is sent after the press
				// command already issued.
				mPtzHandler.sendEmptyMessageDelayed(1, 50);
			}
		});
		mDirectionCtrlView.setOmniDragListener(new DirectionCtrlView.OmniDragListener() {
			@Override
			public void onOmnDragStart(float panSpeedValue, float tiltSpeedValue) {
				Logger.d(TAG, "onOmnDragStart panSpeedValue " + panSpeedValue + "tiltSpeedValue " + tiltSpeedValue);
				PtzProcessStrategy.getProcess(true).setPanTilePosMeanWhile(panSpeedValue, tiltSpeedValue);
			}

			@Override
			public void onOmnDragEnd() {
				Logger.d(TAG, "onOmnDragStart onOmnDragEnd ");
				mPtzHandler.sendEmptyMessageDelayed(1, 50);
			}
		});

		mZoomVerticalCtrlView = (VerticalCtrlView) findView(R.id.adj_zoom_view);
		mZoomVerticalCtrlView.setDragListener(new VerticalCtrlView.DragListener() {
			@Override
			public void onDragPress(int direction, int speedLevel) {
				Logger.d(TAG, "onDragPress Zoom direction " + direction + " speedLevel " + speedLevel);
				PtzProcessStrategy.getProcess(true).setPTZZoom(direction, speedLevel);
			}

			@Override
			public void onDragRelease() {
				Logger.d(TAG, "onDragRelease ZOOM");
				// Code 3 stops zoom, while focus release uses code 4.
				mPtzHandler.sendEmptyMessageDelayed(3, 50);
			}
		});

		mFocusVerticalCtrlView = (VerticalCtrlView) findView(R.id.adj_focus_view);
		mFocusVerticalCtrlView.setFocusChangedListener(new VerticalCtrlView.FocusChangedListener() {
			@Override
			public void onFocusChanged(float value) {
				PtzProcessStrategy.getProcess(true).setPTZFocusExact(false, value);
				// A manual focus drag clears the local autofocus flag, so the next autofocus key
				// press sends true.
				mAutoFocus = false;
			}

			@Override
			public void onFocusRelease() {
				mPtzHandler.sendEmptyMessageDelayed(4, 50);
			}
		});

		mPanelView = mView.findViewById(R.id.panel_root_view);
		// Returns true for every action, so touches on the panel body are never passed to views
		// beneath it.
		mPanelView.setOnTouchListener((view, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					mDownCx = mView.getX();
					mDownCy = mView.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					handleMove(event);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Up and cancel both persist the position, so an interrupted drag still keeps
					// the spot where the panel stopped.
					recordPosition();
					break;
			}
			return true;
		});

		mStoreKey = (ImageView) mView.findViewById(R.id.ptz_key_store);
		mStoreKey.setOnClickListener(this);

		mAutoFocusKey = (ImageView) mView.findViewById(R.id.ptz_key_af);
		mAutoFocusKey.setOnClickListener(this);

		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the restore runs only on the first layout
				// pass. Without this, every later layout would snap the panel back to the saved
				// spot.
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				String position = SharedPreferencesUtils.getPtzControlPosition();
				// If there is no saved position or the JSON does not parse, the panel stays where
				// the layout placed it.
				if (TextUtils.isEmpty(position)) {
					return;
				}
				PtzPosition ptzPosition = GsonUtils.fromJson(position, PtzPosition.class);
				if (ptzPosition == null) {
					return;
				}
				mView.setX(ptzPosition.x);
				mView.setY(ptzPosition.y);
				mView.requestLayout();
			}
		});
	}

	private void handleMove(MotionEvent event) {
		// Example: a down at raw (100, 200) with the panel at (10, 20), followed by a move to
		// (130, 180), places the panel at (40, 0).
		float xDist = event.getRawX() - mDownX;
		float yDist = event.getRawY() - mDownY;
		mView.setX(mDownCx + xDist);
		mView.setY(mDownCy + yDist);
		mView.requestLayout();
	}

	private void recordPosition() {
		float x = mView.getX();
		float y = mView.getY();
		SharedPreferencesUtils.setPtzControlPosition(GsonUtils.toJson(new PtzPosition(x, y)));
	}

	@Override
	protected void setupUiEvents() {
		mPtzHandler = new PtzHandler();
	}

	@Override
	protected void setupStrings() {

	}

	/**
	 * Returns early when the view is already in the requested state, so repeated calls do nothing.
	 * Hiding uses GONE, so the hidden panel takes no layout space.
	 */
	public void show(boolean visible) {
		if (visible) {
			if (UIHelper.isVisible(mView)) {
				return;
			}
			mView.setVisibility(View.VISIBLE);
		} else {
			if (!UIHelper.isVisible(mView)) {
				return;
			}
			mView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.ptz_preset_key1:
			case R.id.ptz_preset_key2:
			case R.id.ptz_preset_key3:
			case R.id.ptz_preset_key4:
			case R.id.ptz_preset_key5:
			case R.id.ptz_preset_key6:
			case R.id.ptz_preset_key7:
			case R.id.ptz_preset_key8:
			case R.id.ptz_preset_key9:
				int key = PRESET_KEY_IDS_INDEX_MAP.get(id);
				// In store mode, a preset click saves the current position under that number and
				// leaves store mode, so each store press saves one preset. Otherwise the click
				// shows a toast and recalls the preset.
				if (mInStore) {
					PtzProcessStrategy.getProcess(true).savePreset(key);
					updateStoreState(false);
				} else {
					UIHelper.showToast(mActivity, String.format(Utils.getApp().getString(R.string.ptz_recall_preset), key));
					PtzProcessStrategy.getProcess(true).reCallPreset(key);
				}

				// 实现类似于点击之后瞬间变色的效果
				view.setSelected(true);
				// Selection is cleared 200 ms later through the view's own message queue.
				view.postDelayed(() -> view.setSelected(false), 200);

				break;
			case R.id.ptz_key_store:
				updateStoreState(!mInStore);
				break;
			case R.id.ptz_key_af:
				// Toggles from the local flag. Focus slider moves reset that flag to false.
				mAutoFocus = !mAutoFocus;
				PtzProcessStrategy.getProcess(true).setAutofocus(mAutoFocus);
				break;
		}
	}

	/**
	 * Keeps the flag and the store key's selected look in step.
	 */
	private void updateStoreState(boolean state) {
		mInStore = state;
		mStoreKey.setSelected(mInStore);
	}

	public void destroy() {
		// Drops pending stop messages so none reach the processor after teardown.
		mPtzHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Static, so it holds no reference to the panel. The no-argument Handler constructor binds it
	 * to the looper of the thread that creates it.
	 */
	private static class PtzHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			PtzProcessStrategy.getProcess(true).stopProcess(msg.what);
		}
	}

}
