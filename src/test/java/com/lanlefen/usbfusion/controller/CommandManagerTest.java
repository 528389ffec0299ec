package com.lanlefen.usbfusion.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanlefen.usbfusion.MainworkJNIBinder;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.standin.ShadowMainworkJNIBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * How requests wait for their replies: the library's callbacks (responses, request errors, server
 * notifications) go through MainworkJNIBinder to the CommandManager's sender and receiver. The
 * stand-in device is not logged in here, so every reply comes from the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainworkJNIBinder.class)
public class CommandManagerTest {
    private Activity mActivity;
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainManager.getInstance().initManager(mActivity);
    }

    @After
    public void tearDown() {
        MainManager.getInstance().unInitManager(mActivity);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private Receiver receiver(String name) {
        return (cmd, json, command) -> mCalls.add(name + " " + cmd + " " + json.trim()
                + (command == null ? " (notify)" : ""));
    }

    private static void nativeNotify(int code, String json) {
        MainworkJNIBinder binder = MainManager.getInstance().getMainworkJNIBinder();
        binder.JNICTJNativeNotify(code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void requestError(int cmd) {
        MainworkJNIBinder binder = MainManager.getInstance().getMainworkJNIBinder();
        binder.JNICTJNativeNotify(8, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) cmd).putInt(3).array());
    }

    @Test
    public void eachResponseGoesToTheOldestWaitingRequestOfItsCommand() {
        CommandManager cm = MainManager.getInstance().getCommandManager();
        cm.requestSceneList(receiver("A"));
        cm.requestDeviceStatus(receiver("S"));
        cm.requestSceneList(receiver("B"));

        nativeNotify(1003, "{\"result\":0,\"n\":1}");
        nativeNotify(1007, "{\"result\":0,\"n\":2}");
        nativeNotify(1003, "{\"result\":0,\"n\":3}");
        // Answered requests are gone: a further reply reaches nobody.
        nativeNotify(1003, "{\"result\":0,\"n\":4}");

        assertEquals(List.of("A 1003 {\"result\":0,\"n\":1}", "S 1007 {\"result\":0,\"n\":2}",
                "B 1003 {\"result\":0,\"n\":3}"), mCalls);
    }

    @Test
    public void shortRepliesAndRequestErrorsReachNoReceiver() {
        CommandManager cm = MainManager.getInstance().getCommandManager();
        cm.requestSceneList(receiver("A"));

        // A reply of 12 bytes or fewer is dropped and the request keeps waiting.
        nativeNotify(1003, "{\"result\":0}");
        assertEquals(List.of(), mCalls);

        // A request error ends the request without an answer to its receiver.
        requestError(1003);
        nativeNotify(1003, "{\"result\":0,\"n\":1}");
        assertEquals(List.of(), mCalls);
    }

    @Test
    public void serverNotificationsReachEveryNotifyReceiverWithoutACommand() {
        CommandManager cm = MainManager.getInstance().getCommandManager();
        cm.regNotifyReceiver(receiver("N"));
        cm.requestSceneList(receiver("A"));

        nativeNotify(-60001, "{\"type\":1,\"info\":{}}");

        assertEquals(List.of("N 60001 {\"type\":1,\"info\":{}} (notify)"), mCalls);
    }
}
