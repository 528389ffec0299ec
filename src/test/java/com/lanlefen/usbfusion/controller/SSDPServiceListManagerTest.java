/*
 * Sends SSDP records straight into MainworkJNIBinder.JNICTJNativeNotify and records each listener
 * callback as a string. Code 1 is an online record with three NUL-padded fixed fields (uuid 80, ip
 * 48, extra 1024 bytes); code 2 is offline with an 80-byte uuid only. setUp registers the listener
 * before any record arrives. tearDown un-initialises MainManager and clears sticky EventBus
 * events, so one test's state does not reach the next.
 */
package com.lanlefen.usbfusion.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.standin.ShadowMainworkJNIBinder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
 * The discovery list: SSDP records from the library (codes 1 online, 2 offline) reach
 * SSDPServiceListManager through MainworkJNIBinder; it keeps one entry per device and tells its
 * listeners. The devices here are not the stand-in's, so they answer no alive check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainworkJNIBinder.class)
public class SSDPServiceListManagerTest {
    /**
     * Used as both the announced ip and the device's own netType address, so records built with it
     * are accepted.
     */
    private static final String IP = "192.0.2.10";
    private Activity mActivity;
    private SSDPServiceListManager mList;
    /**
     * Callbacks in arrival order; each test compares the whole list.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainManager.getInstance().initManager(mActivity);
        mList = MainManager.getInstance().getServiceListManager();
        mList.addServiceChangeListener(new SSDPServiceListManager.OnServiceChangeListener() {
            @Override
            public void onServiceOnline(SSDPServiceInfo info) {
                mEvents.add("online " + info.getExtra().getName());
            }

            @Override
            public void onServiceOffline(SSDPServiceInfo info) {
                mEvents.add("offline " + info.getExtra().getName());
            }

            @Override
            public void onServiceUpdate(SSDPServiceInfo info) {
                mEvents.add("update " + info.getExtra().getName());
            }

            @Override
            public void onServiceRemoveAll() {
                mEvents.add("remove all");
            }
        });
    }

    @After
    public void tearDown() {
        MainManager.getInstance().unInitManager(mActivity);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Allocates the sum of the widths, all zero, and writes each value at the start of its field,
     * so the rest of the field stays NUL. Example: widths {80, 48, 1024} give 1152 bytes, with the
     * ip at byte 80 and the extra at 128. A value longer than its field runs into the next one.
     * widths must have at least as many entries as values.
     */
    private static byte[] cstrings(int[] widths, String... values) {
        ByteBuffer b = ByteBuffer.allocate(java.util.Arrays.stream(widths).sum());
        int pos = 0;
        for (int i = 0; i < values.length; i++) {
            b.position(pos);
            b.put(values[i].getBytes(StandardCharsets.UTF_8));
            pos += widths[i];
        }
        return b.array();
    }

    /**
     * The extra names a single wired (type 0) address, netIp, which the manager checks against ip.
     */
    private static void online(String uuid, String ip, String name, String netIp, boolean sleeping) {
        String extra = "{\"name\":\"" + name + "\",\"tcpPort\":7000,\"sleeping\":" + sleeping
                + ",\"netType\":[{\"type\":0,\"ipaddr\":\"" + netIp + "\"}]}";
        MainManager.getInstance().getMainworkJNIBinder().JNICTJNativeNotify(1,
                cstrings(new int[]{80, 48, 1024}, uuid, ip, extra));
    }

    private static void offline(String uuid) {
        MainManager.getInstance().getMainworkJNIBinder().JNICTJNativeNotify(2, cstrings(new int[]{80}, uuid));
    }

    @Test
    public void oneEntryPerDeviceUpdatedOnlyWhenItsRecordChanges() {
        // A record whose address is not among the device's own addresses is ignored.
        online("u1", IP, "Box", "192.0.2.99", false);
        // First accepted record: "online Box".
        online("u1", IP, "Box", IP, false);
        // An identical repeat produces no event.
        online("u1", IP, "Box", IP, false);
        // Only the sleeping flag changes, which gives "update Box".
        online("u1", IP, "Box", IP, true);
        online("u2", "192.0.2.11", "Other", "192.0.2.11", false);
        offline("u2");

        assertEquals(List.of("online Box", "update Box", "online Other", "offline Other"), mEvents);
        // u2 went offline, so only u1 is left.
        assertEquals(1, mList.getServiceList().size());
        assertEquals("u1", mList.getServiceList().get(0).getDevUUID());
    }

    @Test
    public void deviceSilentThroughTheAliveCheckGoesOffline() {
        online("u1", IP, "Box", IP, false);
        // Idling the main looper 1.1 s runs the scheduled check; nothing at these addresses
        // answers, so Box is reported offline and removed.
        mList.startCheckAlive();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals(List.of("online Box", "offline Box"), mEvents);
        assertEquals(0, mList.getServiceList().size());
    }
}
