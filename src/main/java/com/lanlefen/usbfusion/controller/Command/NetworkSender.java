/*
 * Sends commands and matches native replies back to them. send runs the command's execute and then
 * queues it, unless it is a NotifyCommand, which expects no reply. After init, the default
 * EventBus delivers Response and RequestError events on the main thread. Each event is matched to
 * a queued command with the same number. A response calls onResult on the match, an error only
 * logs it, and either way the match leaves the queue.
 */
package com.lanlefen.usbfusion.controller.Command;

import android.util.SparseArray;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkSender {

    /**
     * Pending commands in send order; several may share a command number.
     */
    private LinkedBlockingQueue<Command> mCommands = new LinkedBlockingQueue<>();
    private SparseArray<Command> mSparseArray = new SparseArray<>();

    public void init() {
        EventBus.getDefault().register(this);
    }

    public void deInit() {
        EventBus.getDefault().unregister(this);
    }

    public void clearCommands() {
        mCommands.clear();
    }

    /**
     * Null is ignored; execute runs before queueing, so a RequestCommand already has its pts when
     * it enters the queue.
     */
    public void send(Command command) {
        if (command != null) {
            command.execute();
            if (!(command instanceof NotifyCommand)) {
                mCommands.offer(command);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRequestResponse(JNIMessage.Response resp) {
        Command networkCommand = null;
        // Only match pending commands sent within the last 10 seconds
        for (Command c : mCommands) {
            if (c.command == resp.cmd) {
                // pts is set in RequestCommand.execute. A match older than 10000 ms is skipped and
                // removed from the queue. The queue is in insertion order, so the oldest fresh match wins.
                if (TimeUtils.getNowMills() - c.pts < 10000) {
                    networkCommand = c;
                    break;
                } else {
                    mCommands.remove(c);
                }
            }
        }

        if (networkCommand == null) {
            return;
        }
        if (networkCommand.getCommand() == 1007) {
            Log.d("debug_command", "1007 == " + resp.json);
        }
        FileLogUtils.getInstance().logMessage("debug_command", "NetworkSender handleRequestResponse response command=" + networkCommand.getCommand());

        if (networkCommand.getCommand() == 1009) {
            Log.d("debug_picThumb", "NetworkSender handleRequestResponse response.id=" + resp.id + " network command=" + networkCommand.getCommand());
        }

        // Removed before onResult so that a second response with the same number goes to the next
        // queued command rather than this one.
        mCommands.remove(networkCommand);
        networkCommand.onResult(resp.cmd, resp.json);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRequestRequestError(JNIMessage.RequestError requestError) {
        Command networkCommand = null;
        FileLogUtils.getInstance().logMessage("debug_command", "handleRequestRequestError cmd=" + (int) requestError.cmd + " code=" + requestError.code);
        // Unlike responses, errors ignore the 10-second age and take the first queued command with
        // that number, however old.
        for (Command c : mCommands) {
            if (c.command == requestError.cmd) {
                networkCommand = c;
                break;
            }
        }
        if (networkCommand != null) {
            LogUtils.e("handleRequestRequestError cmd=" + (int) requestError.cmd + " code=" + requestError.code
                    + " errorCommand=" + networkCommand.jsonString);
            mCommands.remove(networkCommand);
        }
    }

}
