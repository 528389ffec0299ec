/*
 * Tracks the client's login role (default, watcher or operator) and the latest observer status
 * from the device, and turns changes in either into EventBus events. updateObserverStatus stores
 * each new status and posts lock and annotation changes for watchers. On a device-status reply it
 * either posts a CheckRoleEvent when no role is set or calls tryRecoverRole. Operator login goes
 * through the command manager and is settled asynchronously in handleReceive, while watcher and
 * admin logins set the role locally at once. checkLoginRoleStatus maps the stored status to a
 * LoginRole value.
 */
package com.lanlefen.usbfusion.controller;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.ProtocolResponse;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

public class ObserverManager implements Receiver {
    private static final String TAG = "ObserverManager";


    /**
     * Eagerly created singleton; the private constructor makes getInstance() the only way to reach
     * it.
     */
    private static final ObserverManager INSTANCE = new ObserverManager();

    private boolean isWatcherSceneEditing;
    private SceneProtocol.ObserverStatus observerStatus;


    public static ObserverManager getInstance() {
        return INSTANCE;
    }

    private ObserverManager() {
    }

    public void init() {

    }

    public boolean isWatcherSceneEditing() {
        return isWatcherSceneEditing;
    }

    /**
     * The diff message is posted only on a real change. Leaving edit mode turns annotation drawing
     * back on every time, even if editing was already off.
     */
    public void setWatcherSceneEditing(boolean watcherSceneEditing) {
        if (this.isWatcherSceneEditing != watcherSceneEditing) {
            isWatcherSceneEditing = watcherSceneEditing;
            EventBus.getDefault().post(new EventMessage.WatcherSceneEditingDiffMessage());
        } else {
            isWatcherSceneEditing = watcherSceneEditing;
        }
        if (!watcherSceneEditing) {
            MainManager.getInstance().getAnnotationManager().setDrawOn(true);
        }
    }

    public int getCurrentRole() {
        return currentRole;
    }

    /**
     * Public and written by setCurrentRole without any check, so it can hold values outside Role.
     */
    public int currentRole = Role.DEFAULT;


    public void deInit() {

    }

    /**
     * Source-retention constants checked only by lint; at runtime they are plain ints.
     */
    @IntDef({Role.DEFAULT, Role.WATCHER,Role.OPERATOR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Role {
        int DEFAULT = 0;
        int WATCHER = 1;
        int OPERATOR = 2;
    }

    public void setCurrentRole(int currentRole) {
        this.currentRole = currentRole;
    }


    public void updateObserverStatus(@Nullable SceneProtocol.ObserverStatus observerStatus, int opration) {
        if (observerStatus == null) {
            Logger.w(TAG, "updateObserverStatus ObserverStatus is null ");
            return;
        }

        Logger.d(TAG, "updateObserverStatus status " + observerStatus);

        // Both flags compare against the previous status before it is replaced. A first status,
        // with the field still null, counts as changed for both, so a watcher gets both events on
        // the first update.
        boolean lockedChanged = this.observerStatus == null || this.observerStatus.observerLocked != observerStatus.observerLocked;
        boolean annotateChanged = this.observerStatus == null || this.observerStatus.observerAnnotateEnable != observerStatus.observerAnnotateEnable;
        this.observerStatus = observerStatus;
        // Lock and annotation events are posted only for watchers; for other roles the status is
        // still stored.
        if (currentRole == Role.WATCHER) {
            if (lockedChanged) {
                EventBus.getDefault().post(new EventMessage.LockedEvent(observerStatus.observerLocked));
            }
            if (annotateChanged) {
                EventBus.getDefault().post(new EventMessage.AnnotateEnableEvent(observerStatus.observerAnnotateEnable));
            }
        }
        // Role handling runs only for replies to the device-status request.
        if (opration == SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS) {
            if (currentRole == Role.DEFAULT) {
                // 未选择登录角色
                EventBus.getDefault().post(new EventMessage.CheckRoleEvent());
            } else {
                tryRecoverRole(observerStatus);
            }
        }
    }

    public void tryRecoverRole(SceneProtocol.ObserverStatus status) {
        Logger.d(TAG, "tryRecoverRole currentRole " + currentRole);
        String operatorClientId = observerStatus.operatorClientId;
        switch (currentRole) {
            case Role.WATCHER: {
                // If more clients are online than observerCount, the watcher slots are treated as
                // full. Example: 5 online with observerCount 4 takes this branch, while 3 online
                // with 4 recovers as watcher.
                int onlineCount = this.observerStatus.onlineClientCount;
                int observerCount = this.observerStatus.observerCount;
                if (onlineCount > observerCount) {
                    if (TextUtils.isEmpty(operatorClientId)) {
                        Logger.i(TAG, "tryRecoverRole cur watcher count is full, opt login");
                        EventBus.getDefault().post(new EventMessage.RecoveryRoleEvent(Role.OPERATOR));
                    } else if (StringUtils.equals(operatorClientId, Common.getUniqueId())) {
                        Logger.i(TAG, "tryRecoverRole cur watcher count is full, opt admin");
                        getInstance().adminLogin();
                    } else {
                        Logger.i(TAG, "tryRecoverRole cur watcher count is full，watcher login");
                        EventBus.getDefault().post(new EventMessage.RecoveryRoleEvent(Role.WATCHER));
                    }
                    return;
                }
                Logger.i(TAG, "tryRecoverRole cur watcher, recovery watch");
                EventBus.getDefault().post(new EventMessage.RecoveryRoleEvent(Role.WATCHER));
                break;
            }
            case Role.OPERATOR:
                // An empty operator id means no operator is recorded, so the client asks the
                // device for the operator role again unless a scene edit is in progress.
                if (TextUtils.isEmpty(operatorClientId)) {
                    Logger.i(TAG, "tryRecoverRole cur opt, recovery opt");
                    if (!MainManager.getInstance().getSceneManager().isEditing() || getInstance().getCurrentRole() == Role.WATCHER) {
                        getInstance().operatorLogin();
                    } else {
                        Logger.i(TAG, "tryRecoverRole cur opt, has login opt");
                    }
                } else if (StringUtils.equals(operatorClientId, Common.getUniqueId())) {
                    Logger.i(TAG, "tryRecoverRole cur opt, recovery admin");
                    getInstance().adminLogin();
                } else {
                    Logger.i(TAG, "tryRecoverRole cur opt, recovery watch");
                    EventBus.getDefault().post(new EventMessage.RecoveryRoleEvent(Role.WATCHER));
                }
                break;
        }
    }


    /**
     * Anything other than OPERATOR counts as watcher, including DEFAULT before a role is chosen.
     */
    public boolean isWatcher() {
        return !isOperator();
    }

    public boolean isDisableAnnotation() {
        return !isOperator() && !isAnnotationEnable();
    }
    /**
     * Lazily creates an empty status. After this call the field is non-null, so
     * checkLoginRoleStatus no longer returns ROLE_KNOWN and the next updateObserverStatus compares
     * against this default.
     */
    public SceneProtocol.ObserverStatus getObserverStatus() {
        if (observerStatus == null){
            observerStatus = new SceneProtocol.ObserverStatus();
        }
        return observerStatus;
    }

    public boolean isOperator() {
        return currentRole == Role.OPERATOR;
    }

    public boolean isAnnotationEnable(){
        return observerStatus != null && observerStatus.observerAnnotateEnable;
    }


    public interface LoginRole {
        int ROLE_KNOWN = 0;//不知道
        int ROLE_CHOOSE = 1;

        int ROLE_OPERATOR = 2;
        int ROLE_WATCHER = 3;
        int ROLE_ADMIN = 4;
    }

    /**
     * Checks run in order and the first match wins. Example: observerCount 3, no operator and 4
     * online gives ROLE_ADMIN, and the same with 2 online gives ROLE_CHOOSE. observerCount 0 gives
     * ROLE_ADMIN before the operator id is looked at.
     */
    public int checkLoginRoleStatus() {
        Logger.i(TAG, "isNeedSelectRole observerStatus observerStatus " + observerStatus);
        if (observerStatus == null) {
            Logger.i(TAG, "isNeedSelectRole observerStatus is null.");
            return LoginRole.ROLE_KNOWN;
        }

        if (observerStatus.observerCount == 0) {
            return LoginRole.ROLE_ADMIN;
        }

        if (!TextUtils.isEmpty(observerStatus.operatorClientId)) {
            Logger.i(TAG, "operator has login.");
            return LoginRole.ROLE_WATCHER;
        }

        if (observerStatus.onlineClientCount > observerStatus.observerCount) {
            Logger.i(TAG, "watcher count is full.");
            return LoginRole.ROLE_ADMIN;
        }
        return LoginRole.ROLE_CHOOSE;

    }


    /**
     * Does not change currentRole itself; the role is set when the change-to-operator reply
     * reaches handleReceive.
     */
    public void operatorLogin() {
        Logger.d(TAG, "observer_login", "operator login");
        MainManager.getInstance().getCommandManager().requestChangeToOperator(this);
    }

    public void watcherLogin() {
        Logger.d(TAG, "observer_login", "watcher login");
        setCurrentRole(Role.WATCHER);
        EventBus.getDefault().post(new EventMessage.LoginRoleChangedMessage(LoginRole.ROLE_WATCHER));
    }

    /**
     * Takes the operator role locally without asking the device.
     */
    public void adminLogin() {
        setCurrentRole(Role.OPERATOR);
        EventBus.getDefault().post(new EventMessage.LoginRoleChangedMessage(LoginRole.ROLE_OPERATOR));
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // only the change-to-operator response is handled here
        if (cmd != SceneProtocol.CMD_OSD_REQUEST_CHANGE_TO_OPERATOR) {
            return;
        }
        Logger.d("ObserverManager", "handleReceive response " + response);
        ProtocolResponse protocolResponse = GsonUtils.fromJson(response, ProtocolResponse.class);
        if (protocolResponse == null) {
            return;
        }
        // Result 0 grants the operator role. Result 5 makes the client a watcher with a toast, but
        // only when observerCount is above zero. Any other result leaves the role unchanged.
        if (protocolResponse.result == 0) {
            setCurrentRole(ObserverManager.Role.OPERATOR);
            EventBus.getDefault().post(new EventMessage.LoginRoleChangedMessage(LoginRole.ROLE_OPERATOR));
        } else if (protocolResponse.result == 5){
            if (getInstance().getObserverStatus().observerCount > 0) {
                setCurrentRole(ObserverManager.Role.WATCHER);
                EventBus.getDefault().post(new EventMessage.ToastEvent(CustomApplication.getContext().getString(R.string.observer_operational_imits)));
            }
        }
    }
}
