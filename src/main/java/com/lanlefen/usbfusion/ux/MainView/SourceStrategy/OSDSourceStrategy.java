/*
 * Builds a composite still preview for a scene card by placing one thumbnail per layer inside the
 * holder's preview container, and hides the video, progress, time and mirror widgets that other
 * sources use. onCreate clears the container, stamps it with a fresh token and sends one
 * asynchronous thumbnail request per layer. Each reply checks the token, takes a pre-made
 * ImageView from a shared queue, applies the layer's alpha, and sizes and positions the view from
 * the layer's fractional window. onDestroy empties the container and clears the token, so replies
 * still in flight for the old binding are dropped.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.SceneInfo;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCRelativeLayout;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

import java.util.LinkedList;
import java.util.List;

public class OSDSourceStrategy implements SourceStrategy<SceneInfo>
{
	private static final String TAG = "OSDSourceStrategy";

	@Override
	public void onCreate(SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder holder) {

		VerticalProgressBar vProgressBar = holder.getView(R.id.vProgressBar);
		vProgressBar.setProgress(0);
		vProgressBar.setVisibility(View.GONE);

		LogUtils.d("OSDSourceStrategy onCreate");

		ImageView ivPreview = holder.getView(R.id.ivPreview);
		ivPreview.setVisibility(View.GONE);


		// Views are created up front in layer order but handed out by pop() in reply order, so
		// each reply gets the next unused view whichever layer it belongs to; the geometry comes
		// from the captured layerInfo afterward.
		final LinkedList<ImageView> imageViewContainer = new LinkedList<>();
		if (sceneInfo.getType() == 0)
			ivPreview.setRotation(360 - sceneInfo.getLayerList().get(0).getRotation());
		((TextureView) holder.getView(R.id.glSurfaceView)).setVisibility(View.GONE);

		((TextView) holder.getView(R.id.tvTime)).setVisibility(View.GONE);
		((ProgressBar) holder.getView(R.id.progress)).setVisibility(View.GONE);
		((ImageView) holder.getView(R.id.ivScreenMirror)).setVisibility(View.GONE);

		RCRelativeLayout rcPreviewView = holder.getView(R.id.layoutPreview);
		RelativeLayout ivPreviewContainer = holder.getView(R.id.ivPreview_container);
		if (ivPreviewContainer == null) {
			Logger.e(TAG,"","ivPreviewContainer is null.");
			return;
		}
		// A recycled holder keeps its child views, so thumbnails from a previous binding are
		// removed first.
		ivPreviewContainer.removeAllViews();
		// Marks this binding so replies for an earlier binding of the holder are ignored.
		final Object bindToken = new Object();
		ivPreviewContainer.setTag(R.id.ivPreview_container, bindToken);

		List<LayerInfo> layerList = sceneInfo.getLayerList();

		// These are the layout params' width and height, not the measured size, so the fractions
		// below only give pixels when the params hold explicit pixel values rather than
		// MATCH_PARENT or WRAP_CONTENT.
		int parentWidth = holder.getView(R.id.layoutPreview).getLayoutParams().width;
		int parentHeight = holder.getView(R.id.layoutPreview).getLayoutParams().height;

		for (int i = 0;i < ArrayUtils.size(layerList);i++) {
			imageViewContainer.add(new ImageView(rcPreviewView.getContext()));

			final LayerInfo layerInfo = ArrayUtils.get(layerList,i, null);
			// A null layer ends the whole method, so later layers get no view and no request.
			if (layerInfo == null)
				return;

			MainManager.getInstance().requestPicThumb(layerInfo.getSourceId(), 0, true, new Receiver() {
				@Override
				public void handleReceive(int cmd, String response, Command command) {
					// Replies that arrive after onDestroy or a rebind see a null or different tag
					// and are ignored.
					if (ivPreviewContainer.getTag(R.id.ivPreview_container) != bindToken)
						return;
					ImageView imageView = imageViewContainer.pop();
					if (command instanceof CustomCommand) {
						LogUtils.d("OSDSourceStrategy CustomCommand");
						imageView.setImageBitmap(((CustomCommand) command).getBitmap());
					} else {
						ResourceManager resourcetManager = MainManager.getInstance().getResourceManager();
						RequestCommand requestCommand = (RequestCommand) command;

						Bitmap bitmap = resourcetManager.findResourceThumb(requestCommand.getSourceId());
						LogUtils.d("OSDSourceStrategy RequestCommand " + requestCommand.getSourceId() + " bitmap " + bitmap);
						imageView.setImageBitmap(bitmap);
					}
					// A zero-duration AlphaAnimation with fillAfter jumps from 1 straight to the
					// layer's alpha and keeps the view there after the animation ends.
					AlphaAnimation alphaAnimation = new AlphaAnimation(1,layerInfo.getAlpha());
					alphaAnimation.setDuration(0);
					alphaAnimation.setFillAfter(true);
					imageView.startAnimation(alphaAnimation);
					// addView without params gives the child RelativeLayout's default params,
					// which is why the cast below succeeds; requestLayout is needed because those
					// params are edited after the view is attached.
					ivPreviewContainer.addView(imageView);
					//根据窗口属性给图片排列
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
					// With parentWidth 400, a width fraction of 0.5 and an x fraction of 0.25, the
					// view is 200 pixels wide and starts 100 pixels from the left.
					lp.width = Math.round(parentWidth * layerInfo.getWindow().getFloatWidth());
					lp.height = Math.round(parentHeight * layerInfo.getWindow().getFloatHeight());
					lp.leftMargin = Math.round(parentWidth * layerInfo.getWindow().getFloatX());
					// Y is counted up from the bottom: with parentHeight 200, a height fraction of
					// 0.25 and a y fraction of 0.1, lp.height is 50 and topMargin is 200 - 50 - 20
					// = 130, so the thumbnail's bottom edge sits 20 pixels above the container's
					// bottom.
					lp.topMargin = parentHeight - lp.height - Math.round(parentHeight * layerInfo.getWindow().getFloatY());
					imageView.requestLayout();
				}
			});
		}
	}

	@Override
	public void onDestroy(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		LogUtils.d("OSDSourceStrategy onDestroy");

		RelativeLayout ivPreviewContainer = holder.getView(R.id.ivPreview_container);
		if(ivPreviewContainer != null) {
			ivPreviewContainer.removeAllViews();
			// Clearing the tag invalidates any thumbnail reply still pending from onCreate.
			ivPreviewContainer.setTag(R.id.ivPreview_container, null);
		}
		ImageView ivPreview = holder.getView(R.id.ivPreview);
		// Undoes the rotation onCreate may have applied, so the next strategy bound to this holder
		// starts unrotated.
		ivPreview.setRotation(0);
		holder.setTexturePreview(null);

		VerticalProgressBar vProgressBar = holder.getView(R.id.vProgressBar);
		vProgressBar.setProgress(0);
		vProgressBar.setVisibility(View.GONE);
		holder.releaseAnim();
	}

	/**
	 * Nothing in this strategy plays or is held between create and destroy, so the expand, pause,
	 * resume, hide, play and receive hooks do no work.
	 */
	@Override
	public void onExpand(SceneInfo sceneInfo, ScenePreviewHolder holder) {

	}

	@Override
	public void onPause(SceneInfo sceneInfo, ScenePreviewHolder holder) {

	}

	@Override
	public void onResume(SceneInfo sceneInfo, ScenePreviewHolder holder) {

	}

	@Override
	public void onHidden(SceneInfo sceneInfo, ScenePreviewHolder holder) {

	}

	@Override
	public void onVideoPlay(SceneInfo sceneInfo, ScenePreviewHolder holder, boolean isPause) {

	}

	@Override
	public void handleReceive(int cmd, String response, Command command) {

	}
}
