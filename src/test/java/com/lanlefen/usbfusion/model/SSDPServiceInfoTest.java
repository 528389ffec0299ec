/*
 * Builds an online record buffer by hand, parses it with JNIMessage.SSDPServiceOnlineInfo.read and
 * wraps it in SSDPServiceInfo. It checks the parsed fields, which address stays primary when one
 * device announces from wired (type 0) and Wi-Fi (type 1) addresses, and which extra changes count
 * as updates. Every extra lists both addresses, so either one can be a record's ip.
 */
package com.lanlefen.usbfusion.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SSDP online record (80-byte uuid, 48-byte ip, 1024-byte extra JSON, each NUL-padded) and the
 * rules that pick a device's primary address among its announcements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SSDPServiceInfoTest {
    private static final String UUID = "dev-1";
    private static final String ETH_IP = "192.0.2.10";
    private static final String WIFI_IP = "192.0.2.20";

    private static String extra(String extraFields) {
        return "{\"name\":\"Box\",\"tcpPort\":7000,\"sn\":\"SN1\"" + extraFields
                + ",\"netType\":[{\"type\":0,\"ipaddr\":\"" + ETH_IP + "\"},{\"type\":1,\"ipaddr\":\"" + WIFI_IP + "\"}]}";
    }

    /**
     * Writes the uuid at 0, the ip at 80 and the extra at 128, leaving the remaining bytes NUL.
     * Moving the position back to 0 lets read start at the beginning.
     */
    private static JNIMessage.SSDPServiceOnlineInfo online(String ip, String extra) {
        ByteBuffer buf = ByteBuffer.allocate(80 + 48 + 1024);
        buf.put(UUID.getBytes(StandardCharsets.UTF_8)).position(80);
        buf.put(ip.getBytes(StandardCharsets.UTF_8)).position(128);
        buf.put(extra.getBytes(StandardCharsets.UTF_8)).position(0);
        JNIMessage.SSDPServiceOnlineInfo info = new JNIMessage.SSDPServiceOnlineInfo();
        info.read(buf);
        return info;
    }

    private static SSDPServiceInfo device(JNIMessage.SSDPServiceOnlineInfo info) {
        return new SSDPServiceInfo(info.devUUID, info.ip, info.extra);
    }

    @Test
    public void onlineRecordGivesTheDeviceAndItsLoginMode() {
        JNIMessage.SSDPServiceOnlineInfo record = online(ETH_IP, extra(""));
        assertEquals(UUID, record.devUUID);
        assertEquals(ETH_IP, record.ip);

        SSDPServiceInfo device = device(record);
        assertEquals("Box", device.getExtra().getName());
        assertEquals(7000, device.getExtra().getTcpPort());
        // An absent pairingMode means pairing is unsupported, not "no password" (0).
        assertEquals(-1, device.getExtra().getPairingMode());
        // ETH_IP is the type 0 entry in netType, so a record from it is wired.
        assertEquals(SSDPServiceInfo.NETWORK_TYPE_ETH, device.getNetworkType());

        SSDPServiceInfo paired = device(online(ETH_IP, extra(",\"pairingMode\":2")));
        // pairingMode 2 matches the PAIRING_MODE constant.
        assertEquals(SSDPServiceInfo.ExtraInfo.PAIRING_MODE, paired.getExtra().getPairingMode());
    }

    @Test
    public void wiredAddressStaysPrimaryAndWifiIsKeptAsAlternate() {
        SSDPServiceInfo device = device(online(ETH_IP, extra("")));

        // A Wi-Fi record of a device already known by its wired address returns false: the primary
        // stays and the Wi-Fi one is kept as the single alternate.
        assertFalse(device.checkSameDeviceService(online(WIFI_IP, extra(""))));
        assertEquals(ETH_IP, device.getIp());
        assertEquals(1, device.getDeviceServices().size());
        assertEquals(WIFI_IP, device.getDeviceServices().get(0).getIp());

        // The wired address going away promotes the alternate.
        assertTrue(device.checkDeviceServiceOffline());
        assertEquals(WIFI_IP, device.getIp());
        assertTrue(device.getDeviceServices().isEmpty());
    }

    @Test
    public void wiredAnnouncementReplacesAWifiPrimary() {
        SSDPServiceInfo device = device(online(WIFI_IP, extra("")));
        assertEquals(SSDPServiceInfo.NETWORK_TYPE_WIFI, device.getNetworkType());

        // Returns true because the primary changed; the previous Wi-Fi primary becomes the
        // alternate.
        assertTrue(device.checkSameDeviceService(online(ETH_IP, extra(""))));
        assertEquals(ETH_IP, device.getIp());
        assertEquals(WIFI_IP, device.getDeviceServices().get(0).getIp());
    }

    @Test
    public void extraUpdateCountsOnlyShownFields() {
        SSDPServiceInfo device = device(online(ETH_IP, extra(",\"ts\":1")));
        // A change of ts alone does not count as an update.
        assertFalse(device.updateExtraInfo(extra(",\"ts\":2")));
        // Adding sleeping counts as an update and sets the flag.
        assertTrue(device.updateExtraInfo(extra(",\"ts\":2,\"sleeping\":true")));
        assertTrue(device.isSleeping());
    }
}
