package com.lanlefen.usbfusion.ux.Controller;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every album item page by page, collects the pages and calls onDone once with the full
 * list.
 */
public class PageRequestHelper implements Receiver {
    public interface OnPageRequestDone {
        void onDone(List<ResourceProtocol.ResourceInfo> list);
    }

    /**
     * One fetch of pages of 40 items, starting at page 0.
     */
    public static class PageSession {
        int pageIndex = 0;
        int pageSize = 40;
        OnPageRequestDone onDone;
        ArrayList<ResourceProtocol.ResourceInfo> list = new ArrayList<>();
    }

    private PageSession mCurrentSession;

    /**
     * Starting a request replaces the session, and every reply is added to whichever session is
     * current.
     */
    public void requestAlbumItems(OnPageRequestDone done) {
        mCurrentSession = new PageSession();
        mCurrentSession.onDone = done;
        MainManager.getInstance().getCommandManager().requestGetAlbumItems(mCurrentSession.pageIndex, mCurrentSession.pageSize, this);
    }

    @Override
    public void handleReceive(int userId, String message, Command request) {
        ResourceProtocol.ResponseGetAlbumList resList = GsonUtils.fromJson(message, ResourceProtocol.ResponseGetAlbumList.class);
        // A reply that does not parse sends no further request, and onDone is not called.
        if (resList != null) {
            List<ResourceProtocol.ResourceInfo> sourceList = resList.getSourceList();
            mCurrentSession.list.addAll(sourceList);
            // Done when the items before this page plus this page's items equal the total. With 95
            // items: 0+40, then 40+40, then 80+15=95. A total of 0 completes on the first, empty
            // page.
            if (resList.getPageIndex() * mCurrentSession.pageSize + sourceList.size() != resList.getTotalCount()) {
                // go on next page
                mCurrentSession.pageIndex ++;
                MainManager.getInstance().getCommandManager().requestGetAlbumItems(mCurrentSession.pageIndex, mCurrentSession.pageSize, this);
            } else {
                // All have got, callback
                mCurrentSession.onDone.onDone(mCurrentSession.list);
            }
        }
    }
}
