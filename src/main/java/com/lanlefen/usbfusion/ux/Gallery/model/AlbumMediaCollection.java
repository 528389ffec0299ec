package com.lanlefen.usbfusion.ux.Gallery.model;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Controller.PageRequestHelper;

import java.lang.ref.WeakReference;

/**
 * Loads the whole device album, page by page, and hands it to the callbacks as a SourceCursor.
 * Only the newest load is delivered; a reply to an older one is dropped.
 */
public class AlbumMediaCollection {

    public interface AlbumMediaCallbacks {
        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }

    private WeakReference<FragmentActivity> mContext;
    private AlbumMediaCallbacks mCallbacks;
    private int mLoadGeneration = 0;

    public void onCreate(FragmentActivity activity, AlbumMediaCallbacks callbacks) {
        mContext = new WeakReference<>(activity);
        mCallbacks = callbacks;
    }

    /**
     * Tells the callbacks their cursor is gone and stops delivering loads.
     */
    public void onDestroy() {
        mLoadGeneration++;
        if (mCallbacks != null) {
            mCallbacks.onAlbumMediaReset();
        }
        mCallbacks = null;
        mContext = null;
    }

    public void load() {
        if (mCallbacks == null) {
            return;
        }
        final int generation = ++mLoadGeneration;
        // A helper per load, so pages of an older load never mix into this one.
        new PageRequestHelper().requestAlbumItems(list -> {
            if (generation != mLoadGeneration || mCallbacks == null
                    || mContext == null || mContext.get() == null) {
                return;
            }
            String ip = ConnectionHelper.getInstance().getConnectionIp();
            SourceCursor cursor = new SourceCursor();
            for (ResourceProtocol.ResourceInfo info : list) {
                cursor.addItem(info, String.format("http://%s/%s", ip, info.getFilePath()));
            }
            mCallbacks.onAlbumMediaLoad(cursor);
        });
    }

    /**
     * Loads again. The device keeps a single album of images and videos and the page shows all of
     * it, as the first load does, so neither the album name nor the load type narrows the list.
     */
    public void restart(String albumName, int loadType) {
        load();
    }
}
