/*
 * Shows a PDF source's cover as a single still preview. It hides the video, progress and mirror
 * widgets, shows the total page count in the time label, requests the cover asynchronously, and
 * sizes the preview image from the first layer's fractional window. The cover receiver sets the
 * bitmap only if the holder is still at the adapter position captured in onCreate, so a recycled
 * holder never shows another item's cover. onDestroy resets rotation, the texture preview, the
 * progress bar and the holder's animations.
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
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

public class PdfSourceStrategy implements SourceStrategy<SceneInfo>
{
	@Override
	public void onCreate(SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder holder) {

		VerticalProgressBar vProgressBar = holder.getView(R.id.vProgressBar);
		vProgressBar.setProgress(0);
		vProgressBar.setVisibility(View.GONE);


		LogUtils.d("PicSourceStrategy onCreate");

		// Captured once so the reply can tell whether this holder has since been rebound to
		// another row.
		final int position = holder.getAdapterPosition();
		final ImageView imageView = holder.getView(R.id.ivPreview);
		Receiver coverReceiver = new Receiver()
		{
			@Override
			public void handleReceive(int cmd, String response, Command command) {
				if (position != holder.getAdapterPosition())
					return;

				if (command instanceof CustomCommand) {
					LogUtils.d("PdfSourceStrategy CustomCommand");
					imageView.setImageBitmap(((CustomCommand) command).getBitmap());
				} else {
					// Any reply that is not a CustomCommand is cast to RequestCommand, so the
					// request path may only answer with one of these two types; the cover is
					// looked up by source id through the resource manager.
					ResourceManager resourcetManager = MainManager.getInstance().getResourceManager();
					RequestCommand requestCommand = (RequestCommand) command;

					Bitmap bitmap = resourcetManager.findPDFCover(requestCommand.getSourceId());
					LogUtils.d("PdfSourceStrategy RequestCommand " + requestCommand.getSourceId() + " bitmap " + bitmap);
					imageView.setImageBitmap(bitmap);
				}
			}
		};

		// Scene type 0 counter-rotates the preview: a layer rotation of 90 gives a view rotation
		// of 270.
		if (sceneInfo.getType() == 0) {
			imageView.setRotation(360 - sceneInfo.getLayerList().get(0).getRotation());
		}

		((TextureView) holder.getView(R.id.glSurfaceView)).setVisibility(View.GONE);
		((ProgressBar) holder.getView(R.id.progress)).setVisibility(View.GONE);
		((ImageView) holder.getView(R.id.ivScreenMirror)).setVisibility(View.GONE);

		// Only the first layer is used; an empty layer list throws IndexOutOfBoundsException here.
		LayerInfo layerInfo = sceneInfo.getLayerList().get(0);

		TextView tvTime = holder.getView(R.id.tvTime);
		tvTime.setVisibility(View.VISIBLE);
		tvTime.setText(String.valueOf(layerInfo.getSourceTotalPageNumber()));
		MainManager.getInstance().requestPdfCover(layerInfo.getSourceId(),true,coverReceiver);
		// The zero-duration animation with fillAfter holds the view at the layer's alpha; it is
		// applied before the cover arrives and still holds when the bitmap is set later.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1,layerInfo.getAlpha());
		alphaAnimation.setDuration(0);
		alphaAnimation.setFillAfter(true);
		imageView.startAnimation(alphaAnimation);

		int parentWidth = holder.getView(R.id.layoutPreview).getLayoutParams().width;
		int parentHeight = holder.getView(R.id.layoutPreview).getLayoutParams().height;
		//根据窗口属性给图片排列
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// Size and margins come from the layer's window fractions, with Y counted up from the
		// bottom; the edited params are picked up on the view's next layout pass.
		lp.width = Math.round(parentWidth * layerInfo.getWindow().getFloatWidth());
		lp.height = Math.round(parentHeight * layerInfo.getWindow().getFloatHeight());
		lp.leftMargin = Math.round(parentWidth * layerInfo.getWindow().getFloatX());
		lp.topMargin = parentHeight - lp.height - Math.round(parentHeight * layerInfo.getWindow().getFloatY());
	}

	@Override
	public void onDestroy(SceneInfo sceneInfo, ScenePreviewHolder holder) {
		// Resets the counter-rotation from onCreate so the holder's next source starts unrotated.
		ImageView imageView = (ImageView)holder.getView(R.id.ivPreview);
		if(imageView != null) {
			imageView.setRotation(0);
		}
		holder.setTexturePreview(null);

		VerticalProgressBar vProgressBar = holder.getView(R.id.vProgressBar);
		vProgressBar.setProgress(0);
		vProgressBar.setVisibility(View.GONE);
		holder.releaseAnim();
	}

	/**
	 * The cover is static, so the remaining lifecycle and receive hooks do nothing.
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
