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
     * Starting a request replaces the session, and each request gets its own receiver, so every
     * reply is added to the session that asked for it.
     */
    public void requestAlbumItems(OnPageRequestDone done) {
        PageRequestHelper pages = new PageRequestHelper();
        pages.mCurrentSession = new PageSession();
        pages.mCurrentSession.onDone = done;
        mCurrentSession = pages.mCurrentSession;
        MainManager.getInstance().getCommandManager().requestGetAlbumItems(mCurrentSession.pageIndex, mCurrentSession.pageSize, pages);
    }

    @Override
    public void handleReceive(int commandId, String content, Command command) {
        ResourceProtocol.ResponseGetAlbumList resList = GsonUtils.fromJson(content, ResourceProtocol.ResponseGetAlbumList.class);
        // A reply that does not parse sends no further request, and onDone is not called.
        if (resList != null) {
            List<ResourceProtocol.ResourceInfo> sourceList = resList.getSourceList();
            mCurrentSession.list.addAll(sourceList);
            // Done when the items before this page plus this page's items reach the total, or a
            // page comes back empty. With 95 items: 0+40, then 40+40, then 80+15=95. A total of 0
            // completes on the first, empty page.
            if (!sourceList.isEmpty() && resList.getPageIndex() * mCurrentSession.pageSize + sourceList.size() < resList.getTotalCount()) {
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
