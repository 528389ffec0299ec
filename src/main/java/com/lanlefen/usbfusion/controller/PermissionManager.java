/*
 * Routes runtime permission requests through the utilcode PermissionUtils library and keeps a flag
 * so that only one request is in flight at a time. A call made while a request is pending returns
 * at once and never invokes its callback. hasPermission knows only REQUEST_STORAGE, which counts
 * as granted if either the "STORAGE" check or both legacy external-storage permissions pass.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.PermissionUtils;

public class PermissionManager {

    public static final String REQUEST_STORAGE = "STORAGE";

    private static PermissionManager mInstance;
    private boolean mIsRequestingPermission = false;

    private PermissionManager() {
        mIsRequestingPermission = false;
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    /**
     * @param permission REQUEST_STORAGE
     * @param callback 回调
     */
    public void request(String permission, PermissionUtils.SimpleCallback callback) {

        // A second caller during a pending request gets neither onGranted nor onDenied, so it must
        // not wait on its callback.
        if (mIsRequestingPermission) {
            return;
        }

        // Set before request() is issued, because the library calls back at once when it has
        // nothing to ask; both callback branches clear it.
        mIsRequestingPermission = true;
        PermissionUtils permissionUtils = PermissionUtils.permission(permission);
        permissionUtils.callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                // The flag is cleared only after the caller's callback returns, so an exception
                // thrown inside that callback leaves it set and later requests are ignored.
                callback.onGranted();
                mIsRequestingPermission = false;
            }

            @Override
            public void onDenied() {
                callback.onDenied();
                mIsRequestingPermission = false;
            }
        }).request();
    }

    /**
     * @param permission REQUEST_STORAGE
     * @return 是否有权限
     */
    public boolean hasPermission(String permission) {
        // Any string other than REQUEST_STORAGE falls to default and reports false.
        switch (permission) {
            default:
                return false;
            case REQUEST_STORAGE:
                return PermissionUtils.isGranted(REQUEST_STORAGE)
                            || PermissionUtils.isGranted("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

        }
    }
}
