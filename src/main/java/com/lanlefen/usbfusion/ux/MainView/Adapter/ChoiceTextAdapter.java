/*
 * Binds one of three lists of video-policy choices, picked by mType, into rows that are either a
 * text option or a divider line. Each row's state is read from the shared temporary policy in
 * VideoPolicyMemoryCache. A click first notifies the item-child listener, then writes that row's
 * videoPolicyAction back into the same object, and for some end-policy rows also the next scene
 * id. Each type keeps its own list, so switching type with updateData leaves the other lists as
 * they were.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ViewUtils;
import com.lanlefen.usbfusion.ux.VideoPolicyMemoryCache;

import java.util.ArrayList;
import java.util.List;

public class ChoiceTextAdapter extends RecyclerView.Adapter<ChoiceTextAdapter.ChoiceViewHolder> {

	private static final String TAG = "ChoiceTextAdapter";
	/**
	 * One backing list per type; getItemCount and onBindViewHolder read only the list matching
	 * mType.
	 */
	private final List<ChoiceTextItemData> startPolicyList = new ArrayList<>();
	private final List<ChoiceTextItemData> endPolicyList = new ArrayList<>();
	private final List<ChoiceTextItemData> switchPolicyList = new ArrayList<>();
	private int choicePosition = -1;
	private BaseQuickAdapter.OnItemChildClickListener onItemChildClickListener;
	private int mType;

	public ChoiceTextAdapter(int type, List<ChoiceTextItemData> data) {
		this.updateData(type, data);
	}

	// type: 900 start policy, 901 end policy, 902 switch policy
	public void updateData(int type, List<ChoiceTextItemData> data) {
		// Replaces only the list for the given type and makes that type current. For any other
		// type no list changes and getItemCount returns 0.
		this.choicePosition = -1;
		this.mType = type;
		if (type == 901) {
			this.endPolicyList.clear();
			this.endPolicyList.addAll(data);
		} else if (type == 900) {
			this.startPolicyList.clear();
			this.startPolicyList.addAll(data);
		} else if (type == 902) {
			this.switchPolicyList.clear();
			this.switchPolicyList.addAll(data);
		}
	}

	@NonNull
	@Override
	public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choice_text, null, false);
		return new ChoiceViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
		// data stays null only when mType matches none of the three types.
		ChoiceTextItemData data = null;
		boolean isLastView = false;
		if (mType == 901) {
			data = endPolicyList.get(position);
			isLastView = position == endPolicyList.size() -1;
		} else if (mType == 900) {
			data = startPolicyList.get(position);
			isLastView = position == startPolicyList.size() -1;
		} else if (mType == 902) {
			data = switchPolicyList.get(position);
			isLastView = position == switchPolicyList.size() -1;
		}
		if (data == null) {
			Log.e(TAG, "onBindViewHolder data is null.");
			return;
		}
		// Divider rows hide the option layout and return before text, state or listener are set.
		// Both visibilities are reset on every bind because holders are recycled.
		if (data.type == ChoiceTextItemData.ChoiceType.DIVIDE_LINE) {
			ViewUtils.setVisibility(holder.layoutContent, View.GONE);
			ViewUtils.setVisibility(holder.divideLine, View.VISIBLE);
			return;
		}
		ViewUtils.setVisibility(holder.layoutContent, View.VISIBLE);
		ViewUtils.setVisibility(holder.divideLine, View.GONE);
		holder.textView.setText(data.content);
		// SELECTED shows the check mark with blue4 text. GREY disables the row with black20 text,
		// so a tap on it produces no click. NORMAL is enabled with black19 text.
		int selectType = isMatchSelectType(position, mType, data);
		if (selectType == SelectType.SELECTED) {
			holder.choiceStatus.setVisibility(View.VISIBLE);
			holder.layoutContent.setEnabled(true);
			holder.textView.setTextColor(CustomApplication.getContext().getColor(R.color.blue4));
		} else if (selectType == SelectType.GREY) {
			holder.choiceStatus.setVisibility(View.GONE);
			holder.layoutContent.setEnabled(false);
			holder.textView.setTextColor(CustomApplication.getContext().getColor(R.color.black20));
		} else {
			holder.choiceStatus.setVisibility(View.GONE);
			holder.layoutContent.setEnabled(true);
			holder.textView.setTextColor(CustomApplication.getContext().getColor(R.color.black19));
		}
		ChoiceTextItemData finalData = data;
		holder.layoutContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position and finalData are captured at bind time. Start rows set videoPolicyIn,
				// switch rows set videoPolicyOut, and end rows always set videoPolicy.
				if (onItemChildClickListener != null) {
					onItemChildClickListener.onItemChildClick(null, holder.layoutContent, position);
				}
				if (mType == 900) {
					VideoPolicyMemoryCache.getTempVideoPolicy().videoPolicyIn = finalData.videoPolicyAction;
				} else if (mType == 901){
					// End rows at position 5 or later also store their scene id as
					// videoPolicyNextScene, which requires sceneInfo to be set on those rows.
					if (position >= 5) {
						VideoPolicyMemoryCache.getTempVideoPolicy().videoPolicyNextScene = finalData.sceneInfo.getId();
					}
					VideoPolicyMemoryCache.getTempVideoPolicy().videoPolicy = finalData.videoPolicyAction;
				} else if (mType == 902) {
					VideoPolicyMemoryCache.getTempVideoPolicy().videoPolicyOut = finalData.videoPolicyAction;
				}
			}
		});
		// Every row except the last gets a 36 dp bottom margin, and the last gets 0. Margins are
		// set on each bind because holders are reused.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.layoutContent.getLayoutParams();
		if (isLastView) {
			layoutParams.setMargins(
					layoutParams.leftMargin
					,layoutParams.topMargin
					,layoutParams.rightMargin
					, 0
			);
		} else {
			layoutParams.setMargins(
					layoutParams.leftMargin
					,layoutParams.topMargin
					,layoutParams.rightMargin
					, Math.round(SizeUtils.dp2px(36))
			);
		}
	}

	/**
	 * Decides a row's state from the temporary policy. For end rows the checks run in order. Rows
	 * 0 to 4 are selected on a videoPolicy match alone. A scene row is selected when videoPolicy
	 * is 2 and its scene id equals videoPolicyNextScene; otherwise a scene row whose id equals the
	 * policy's sceneId is grey. With sceneId 7, for example, the row for scene 7 is grey unless it
	 * is also the chosen next scene.
	 */
	private int isMatchSelectType(int position, int mType, ChoiceTextItemData data) {
		SceneProtocol.RequestVideoPolicy memoryVideoPolicy = VideoPolicyMemoryCache.getTempVideoPolicy();
		if (mType == 900) {
			return memoryVideoPolicy.videoPolicyIn == data.videoPolicyAction ? SelectType.SELECTED : SelectType.NORMAL;
		} else if (mType == 901) {
			if (memoryVideoPolicy.videoPolicy == data.videoPolicyAction && position <= 4) {
				return SelectType.SELECTED;
			}
			// 进入切换到其他场景
			if (data.sceneInfo != null && memoryVideoPolicy.videoPolicy == 2
					&& memoryVideoPolicy.videoPolicyNextScene == data.sceneInfo.getId()) {
				return SelectType.SELECTED;
			}
			if (data.sceneInfo != null && memoryVideoPolicy.sceneId == data.sceneInfo.getId()) {
				return SelectType.GREY;
			}
			return SelectType.NORMAL;
		} else if (mType == 902) {
			return memoryVideoPolicy.videoPolicyOut == data.videoPolicyAction ? SelectType.SELECTED : SelectType.NORMAL;
		}
		return SelectType.NORMAL;
	}

	@Override
	public int getItemCount() {
		if (this.mType == 901) {
			return endPolicyList.size();
		} else if (this.mType == 900) {
			return startPolicyList.size();
		} else if (this.mType == 902) {
			return switchPolicyList.size();
		}
		return 0;
	}

	public void setSelected(int position) {
		this.choicePosition = position;
	}

	public void setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener listener) {
		this.onItemChildClickListener = listener;
	}

	public ColorChooserAdapter.PainterColor getItem(int position) {
		return null;
	}

	public boolean isEnable(int position) {
		return true;
	}

	/**
	 * Row states returned by isMatchSelectType and drawn in onBindViewHolder.
	 */
	private interface SelectType {
		int NORMAL = 0;
		int SELECTED = 1;
		int GREY = 3;
	}


	/**
	 * One list row. It is a divider when type is DIVIDE_LINE, otherwise an option. An option has
	 * display text and the policy action written on click, and for scene choices the scene whose
	 * id is compared and stored.
	 */
	public static class ChoiceTextItemData{
		public int type = ChoiceType.CONTEXT;
		public String content;
		private SceneProtocol.SceneInfo sceneInfo;
		public int videoPolicyAction;



		public void setType(int type) {
			this.type = type;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setSceneInfo(SceneProtocol.SceneInfo sceneInfo) {
			this.sceneInfo = sceneInfo;
		}

		public void setVideoPolicyAction(int videoPolicyAction) {
			this.videoPolicyAction = videoPolicyAction;
		}

		//选择类型 0.选择项 1.分割线
		public interface ChoiceType {
			int CONTEXT = 0;
			int DIVIDE_LINE = 1;
		}

		public ChoiceTextItemData(int type, String content, int videoPolicyAction){
			this.type = type;
			this.content = content;
			this.videoPolicyAction = videoPolicyAction;
		}

		public ChoiceTextItemData(int type, String content, int videoPolicyAction, SceneProtocol.SceneInfo sceneInfo){
			this.type = type;
			this.content = content;
			this.videoPolicyAction = videoPolicyAction;
			this.sceneInfo = sceneInfo;
		}
	}

	/**
	 * Holds the four views looked up once from item_choice_text when the holder is created.
	 */
	public static class ChoiceViewHolder extends RecyclerView.ViewHolder {

		public TextView textView;
		public ImageView choiceStatus;
		public View layoutContent;
		public View divideLine;

		public ChoiceViewHolder(View itemView) {
			super(itemView);
			initView(itemView);
		}

		private void initView(View itemView) {
			textView = itemView.findViewById(R.id.choice_name);
			choiceStatus = itemView.findViewById(R.id.choice_v);
			layoutContent = itemView.findViewById(R.id.layoutContent);
			divideLine = itemView.findViewById(R.id.divide_line);
		}
	}
}
