package com.lanlefen.usbfusion.standin;

import com.lanlefen.libsrt.JniSrt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (test host only) for the native library "mw_srt" behind JniSrt: nothing in the app
 * calls it, so the shadow only replaces the library load; its other natives answer 0 (success),
 * property strings "".
 */
@Implements(value = JniSrt.class, isInAndroidSdk = false)
public class ShadowJniSrt {
    @Implementation
    protected static void __staticInitializer__() {
        // the library is this shadow: nothing to load
    }

    @Implementation
    protected String getPropertyString(int sock, int id) {
        return "";
    }
}
