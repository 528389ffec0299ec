/*
 * Toolbar item that shows a music cover thumbnail with a thin circular progress ring around it. It
 * reuses the base item's views and adds the cover image and the ring. setMusicCover asks
 * MainManager for a thumbnail and fills the image in the reply callback, using mCurMusicId to skip
 * repeated requests and to drop replies for a cover that has since changed. setMusicProgress
 * passes the value straight to the ring.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.ux.Utils.CirclePercentView;

public class FrmHeaderMusicToolItem extends FrmHeaderToolItem {
    private ImageView mIvMusic;
    private CirclePercentView circlePercentView;

    /**
     * Id of the cover being shown or awaited. 0 means no cover. Read by the reply callback to tell
     * a current reply from a stale one.
     */
    private int mCurMusicId;

    public FrmHeaderMusicToolItem(Activity activity) {
        super(activity);
    }

    public FrmHeaderMusicToolItem(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_music_header_toolbar, null);
    }

    @Override
    protected void setupUiHandlers() {
        super.setupUiHandlers();
        mIvMusic = (ImageView) mView.findViewById(R.id.ivMusic);
        circlePercentView = (CirclePercentView) mView.findViewById(R.id.percent);
        // The ring is a 1dp stroke with a transparent track and a white progress arc, so only the
        // filled part is visible.
        circlePercentView.setStrokeWidth(SizeUtils.dp2px(1));
        circlePercentView.setBgColor(ContextCompat.getColor(mActivity, R.color.transparent));
        circlePercentView.setProgressColor(ContextCompat.getColor(mActivity, R.color.white));
    }

    @Override
    protected void setupUiEvents() {
        super.setupUiEvents();
    }

    @Override
    protected void setupStrings() {
        super.setupStrings();
    }

    /**
     * An id of 0 clears the image at once. For example, calling with 5 and then with 7 before the
     * reply for 5 arrives leaves mCurMusicId at 7, so the reply for 5 returns without touching the
     * image.
     */
    public void setMusicCover(int musicId) {
        if (musicId == 0) {
            mIvMusic.setImageBitmap(null);
            mCurMusicId = 0;
        } else {
            if (mCurMusicId != musicId) {
                // This is set when the request is issued, not in the callback, so a second call
                // with the same id before the reply does not request again. It comes first, as a
                // cached thumbnail calls back at once.
                mCurMusicId = musicId;
                MainManager.getInstance().requestPicThumb(musicId, 0, true, new Receiver() {
                    @Override
                    public void handleReceive(int cmd, String response, Command command) {
                        // Drops a reply whose id no longer matches, including one that arrives
                        // after the cover was cleared to 0.
                        if (mCurMusicId != musicId) {
                            return;
                        }
                        // The response text is not used. The bitmap is read from the resource
                        // manager's thumbnail store, and when none is found the default music
                        // drawable is shown instead.
                        Bitmap bmp = MainManager.getInstance().getResourceManager().findResourceThumb(musicId);
                        if (bmp != null) {
                            mIvMusic.setImageBitmap(bmp);
                        } else {
                            mIvMusic.setImageResource(R.drawable.selector_btn_bgmusic);
                        }
                    }
                });
            }
        }
    }

    public void setMusicProgress(float progress) {
        circlePercentView.setPercentage(progress);
    }
}
