/*
 * Shows one MediaItem from the connected device in a zoomable image view. Two Glide loads go over
 * HTTP to the connection IP: the small thumbnail shows first, and the full file replaces it.
 * mFullImageLoaded keeps a late thumbnail from covering the full image. A spinning
 * FrmPreviewLoadingDlg sits in the root view until the full load succeeds or fails. Horizontal
 * swipes and single taps are reported to the host activity through PreviewCallback, and taps also
 * toggle the toolbar through mListener. onDestroyView nulls the image and the spinner so that late
 * load callbacks skip them.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.preview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Gallery.HeaderBarFragment;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.util.GlideEngine;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class PreviewItemFragment extends HeaderBarFragment {

    private static final String ARGS_ITEM = "args_item";

    private ImageViewTouch image;
    private MediaItem item;
    /**
     * Tracks whether this fragment last hid the toolbar; it starts false, so the first single tap
     * hides it.
     */
    private boolean hideToolbar = false;
    private FrmPreviewLoadingDlg mFrmPreviewLoadingDlg;
    /**
     * Set by the full-size load and read by the thumbnail load, whichever of the two finishes
     * first.
     */
    private boolean mFullImageLoaded = false;
    private PreviewCallback mPreviewCallback;
    /**
     * Touch position at ACTION_DOWN; mCurPosX and mCurPosY hold the latest ACTION_MOVE position,
     * and their difference decides the swipe.
     */
    private float mPosX;
    private float mPosY;
    private float mCurPosX;
    private float mCurPosY;

    /**
     * For the system, which recreates a restored fragment through this. It has no item then,
     * and onViewCreated leaves its view empty.
     */
    public PreviewItemFragment() {
    }

    public PreviewItemFragment(MediaItem item) {
        this.item = item;
    }

    @Override
    public int getItemId() {
        return (int) item.id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("onViewCreated");
        return inflater.inflate(R.layout.gallery_fragment_preview_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, null);
        LogUtils.d("onViewCreated item=" + item);
        // A fragment recreated through the empty constructor has no item, so its view stays blank.
        if (item == null) {
            return;
        }

        View playButton = view.findViewById(R.id.video_play_button);
        if (item.isVideo()) {
            playButton.setVisibility(View.VISIBLE);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPreviewCallback != null) {
                        mPreviewCallback.onPlayItemClicked(item);
                    }
                }
            });
        } else {
            playButton.setVisibility(View.GONE);
        }

        image = (ImageViewTouch) view.findViewById(R.id.image_view);
        image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // For videos, zooming, panning and double-tap are all turned off, so the frame stays
        // fitted to the screen.
        image.setScaleEnabled(!item.isVideo());
        image.setScrollEnabled(!item.isVideo());
        image.setDoubleTapEnabled(!item.isVideo());
        view.findViewById(R.id.image_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event goes to the image first so its pinch and pan still work; returning
                // true then consumes it here.
                image.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Starting the current position at the down point makes a tap with no move
                        // give a slide of zero, so no swipe fires.
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: with a 1080 px wide screen the threshold is 270 px; down at
                        // x=800 and up at x=400 gives slidX=-400, past -270, so slideRight is
                        // called.
                        float slidY = mCurPosY - mPosY;
                        float slidX = mCurPosX-mPosX;
                        // When the vertical distance is larger, both vertical branches are empty,
                        // so vertical swipes do nothing.
                        if (Math.abs(slidY) > Math.abs(slidX)) {
                            if (slidY > 0) {
                                //向下
                            } else if (slidY < 0) {
                                //向上
                            }
                        } else {
                            if(slidX < (-UIHelper.getScreenWidth(getActivity())/4)) {
                                if (mPreviewCallback != null) {
                                    mPreviewCallback.slideRight();
                                }
                            } else if (slidX > (UIHelper.getScreenWidth(getActivity())/4)) {
                                if (mPreviewCallback != null) {
                                    mPreviewCallback.slideLeft();
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });

        image.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // The flag flips only when mListener is present, so with no listener the toolbar
                // state stays unchanged.
                if (hideToolbar) {
                    if (mListener != null) {
                        mListener.showToolbar();
                        hideToolbar = false;
                    }
                } else {
                    if (mListener != null) {
                        mListener.hideToolbar();
                        hideToolbar = true;
                    }
                }
                if (mPreviewCallback != null) {
                    mPreviewCallback.onSingleTapClicked(item);
                }
            }
        });

        // The spinner is added as a full-size child of the fragment's root, which therefore must
        // be a ViewGroup.
        mFrmPreviewLoadingDlg = new FrmPreviewLoadingDlg(getActivity());
        mFrmPreviewLoadingDlg.addToParent((ViewGroup) view);
        mFullImageLoaded = false;
        Uri thumbUri = Uri.parse(String.format("http://%s/%s", ConnectionHelper.getInstance().getConnectionIp(), item.getThumbnailSmallPath()));
        GlideEngine.getInstance().loadImage(getContext(), item.getWidth(), item.getHeight(), image, thumbUri,
                new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Once the full image has arrived, a late thumbnail is dropped.
                        if (image != null && !mFullImageLoaded) {
                            image.setImageDrawable(resource);
                        }
                        LogUtils.d("onResourceReady getThumbnailSmallPath image=" + image);
                    }
                });

        Uri uri = Uri.parse(String.format("http://%s/%s", ConnectionHelper.getInstance().getConnectionIp(), item.getFilePath()));
        GlideEngine.getInstance().loadImage(getContext(), item.getWidth(), item.getHeight(), image, uri,
                new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The flag is set before drawing, so any thumbnail arriving afterwards is
                        // ignored.
                        mFullImageLoaded = true;
                        if (image != null) {
                            image.setImageDrawable(resource);
                        }
                        if (mFrmPreviewLoadingDlg != null) {
                            mFrmPreviewLoadingDlg.removeFromParent();
                        }
                        LogUtils.d("onResourceReady getFilePath image=" + image);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (mFrmPreviewLoadingDlg != null) {
                            mFrmPreviewLoadingDlg.removeFromParent();
                        }
                    }
                });
    }

    /**
     * Undoes zoom and pan by looking the image up in the current view, so it works even after the
     * image field has been nulled.
     */
    public void resetView() {
        if (getView() != null) {
            ImageViewTouch image = (ImageViewTouch) getView().findViewById(R.id.image_view);
            image.resetMatrix();
        }
    }

    @Override
    public void onDestroyView() {
        if (image != null) {
            // Nulling the field makes the pending Glide callbacks skip drawing, because each one
            // checks image first.
            image.clear();
            image = null;
        }
        if (mFrmPreviewLoadingDlg != null) {
            // The load callbacks check this field too, so clearing it stops them from touching a
            // removed view.
            mFrmPreviewLoadingDlg.removeFromParent();
            mFrmPreviewLoadingDlg = null;
        }
        mListener = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Callbacks are wired only when the host activity implements PreviewCallback; otherwise
        // play, tap and swipe reports are skipped.
        if (context instanceof PreviewCallback) {
            mPreviewCallback = (PreviewCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the hosting activity: tap and play pass the item, and the slide calls report
     * horizontal swipes.
     */
    public interface PreviewCallback {
        void onSingleTapClicked(MediaItem item);
        void onPlayItemClicked(MediaItem item);
        void slideLeft();
        void slideRight();
    }
}
