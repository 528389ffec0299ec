/*
 * Shows the media selection fragment as an overlay in layoutContainer and removes it again.
 * startFragment creates the fragment, registers it with the working-status manager, adds it with
 * bottom slide animations, then subscribes this frame to EventBus and to command notifications.
 * cancelGallery undoes each of those registrations and then runs the back callback given to
 * startFragment. mVisible blocks a second start while the gallery is open. The back key and the
 * fragment's back callback both close the gallery through cancelGallery.
 */
package com.lanlefen.usbfusion.ux.Gallery;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.MediaSelectionFragment;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.UICallback;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmGalleryView extends FrameHelper.AbsFrame implements UICallback, Receiver {
    private static final String TAG = "FrmGalleryView";
    private MediaSelectionFragment mFragment;
    private boolean mVisible;
    private Runnable onBack;
    private FragmentManager fragmentManager;
    private FrmViewPager mFrmViewPager;

    public FrmGalleryView(Activity ctx) {
        super(ctx);
    }

    @Override
    protected void setupUiHandlers() {
        // The cast requires the host activity to be MainActivity. startFragment and cancelGallery
        // use this manager, so this must run before either of them.
        fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {

    }

    public FrmViewPager getViewPager() {
        // Created on first request and reused after that.
        if(mFrmViewPager == null){
            mFrmViewPager = new FrmViewPager(mActivity);
        }
        return mFrmViewPager;
    }

    public void startFragment(Runnable run, Runnable commitRun) {
        // Without this guard, a second fragment would be added and this frame registered with
        // EventBus twice, which EventBus rejects.
        if(mVisible){
            return;
        }
        mFragment = MediaSelectionFragment.newInstance("", this, mActivity);
        MainManager.getInstance().getSceneManager().getWorkingStatusManager().registerObserver(mFragment);
        Logger.d(TAG, "album_performance" , "startFragment 1");
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state. commitRun runs once the transaction has been committed.
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).add(R.id.layoutContainer, mFragment, MediaSelectionFragment.class.getSimpleName()).runOnCommit(commitRun).commitAllowingStateLoss();
        Logger.d(TAG, "album_performance" , "startFragment 2");
        mVisible = true;
        onBack = run;
        EventBus.getDefault().register(this);
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);
    }

    @Override
    public void onBackClicked() {
        cancelGallery();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void cancelGallery() {
        LogUtils.d("debug_recover", " onGalleryEnd 3");
        // Does nothing when no fragment is shown. Repeated calls therefore leave registrations
        // alone and run onBack at most once per start.
        if (mFragment != null) {
            mFragment.onDestroyView();
            mFragment.onDestroy();
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).remove(mFragment).commitAllowingStateLoss();
            MainManager.getInstance().getSceneManager().getWorkingStatusManager().unregisterObserver(mFragment);
            mFragment = null;
            mVisible = false;
            EventBus.getDefault().unregister(this);
            MainManager.getInstance().getCommandManager().unregNotifyReceiver(this);
            LogUtils.d("debug_recover", " onGalleryEnd 4");
            // Runs last, after the fragment is removed and every registration is undone.
            if (onBack != null) {
                onBack.run();
            }
        }
    }

    public void reload(){
        if( mFragment != null){
            mFragment.reloadAlbum();
        }
    }

    /**
     * Selection changes and item clicks reported by the fragment are ignored here.
     */
    @Override
    public void onSelectedItemChanged(ArrayList<MediaItem> item) {

    }

    public boolean inViewPager() {
        // True only while the gallery is open and the fragment reports that its pager is showing.
        return mFragment != null && mVisible && mFragment.inViewPager();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged event) {
        Log.d("debug_device" ,"FrmGalleryView handleDeviceStatusChanged");
        // Only events with this type reload the album. All other device status events are logged
        // and otherwise ignored.
        if( event.type == 64L){
            if( mFragment != null){
                mFragment.reloadAlbum();
            }
        }
    }

    @Override
    public boolean onBackKeyDown() {
        // Returns true to consume the key only when it closed the gallery. Otherwise it returns
        // false so the caller handles the key.
        if(mVisible){
            cancelGallery();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClicked(MediaItem item) {
    }

    /**
     * Registered as a notify receiver while the gallery is open, but received commands are
     * ignored.
     */
    @Override
    public void handleReceive(int commandId, String content, Command command) {

    }
}
