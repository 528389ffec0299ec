/*
 * Base page fragment that holds the toolbar listener set by the hosting pager, so a page can show
 * or hide the toolbar and report actions; getItemId returns 0, and the init hooks do nothing.
 */
package com.lanlefen.usbfusion.ux.Gallery;

import com.lanlefen.usbfusion.utils.BaseFragment;

public class HeaderBarFragment extends BaseFragment{
    protected HeadToolbarEventListenr mListener;
    public void setHeadToolbarListener(HeadToolbarEventListenr listener) {
        this.mListener = listener;
    }

    public int getItemId() {
        return 0;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent() {

    }

    public interface HeadToolbarEventListenr {
        public void onAction(int action);

        public void showToolbar();

        public void hideToolbar();

    }
}
