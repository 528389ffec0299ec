package com.lanlefen.usbfusion.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.utils.GlPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in (test host only) for the phone around the app: Wi-Fi connected, at this machine's
 * address (-Dstandin.host, as the device); shared storage of 32 GB with 16 GB free; a MediaStore
 * (MediaStoreProvider); and a GPU probe already recorded
 * for this build (Robolectric has no GL, so the app's first-start probe could never finish).
 * Call before the launch. Also points the utility library at this test's application (it keeps
 * the first one it saw, which an earlier test in the same JVM may have made).
 */
public final class Host {
    private Host() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipv4LittleEndian(Device.host());
        shadowOf(wifi).setDhcpInfo(dhcp);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // 4096-byte blocks (ShadowStatFs.BLOCK_SIZE).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 4 << 20, 4 << 20);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        GlPreferences gl = GlPreferences.readPreferences(app);
        gl.savedFingerprint = Build.FINGERPRINT;
        gl.glRenderer = "Robolectric (no GL)";
        gl.writePreferences();
    }

    /** Storage access granted, as by a user at an earlier start. */
    public static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static int ipv4LittleEndian(String host) {
        try {
            byte[] b = InetAddress.getByName(host).getAddress();
            return b.length != 4 ? 0 : (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("standin.host " + host, e);
        }
    }
}
