package com.lanlefen.usbfusion.utils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measures the round trip to the device with one ping and posts it as a {@link NetEvent}.
 * Blocking: called from a timer thread.
 */
public class NetworkDelayHelper {
    private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+)\\s*ms");

    public static class NetEvent {
        /** Round trip in ms, -1 when the ping failed. */
        public long delay;

        public NetEvent(long delay) {
            this.delay = delay;
        }
    }

    /**
     * Returns the delay in ms (-1 on failure) after posting it.
     */
    public static long getDelay(String ip) {
        long delay = -1;
        Process process = null;
        try {
            process = new ProcessBuilder("ping", "-c", "1", "-W", "1", ip).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = TIME.matcher(line);
                    if (m.find()) {
                        delay = Math.round(Double.parseDouble(m.group(1)));
                    }
                }
            }
        } catch (IOException e) {
            Log.d("NetworkDelayHelper", "ping " + ip + " failed: " + e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        EventBus.getDefault().post(new NetEvent(delay));
        return delay;
    }
}
