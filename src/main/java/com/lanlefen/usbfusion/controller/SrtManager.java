/*
 * Runs five SRT video streams, each feeding a hardware decoder that draws into an OpenGL mixer
 * surface: type 0 is the 1920x1080 preview and types 1 to 4 are 480x270 thumbnails. The order of
 * calls matters: init registers for EventBus events, preload builds one decoder per type, and
 * start or startThumb then call startSrtStream to create a JNI SRT client on the port the scene
 * manager reports and bind it to that type's decoder. handlerSrtClientEvent matches client events
 * to entries by client handle. On a new stream it starts the stream and requests an I-frame, and
 * on a disconnect or reject it rebuilds the client. stopSrt and deInit destroy the clients, stop
 * the decoders and empty the map, so preload must run again before streams can restart.
 */
package com.lanlefen.usbfusion.controller;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lanlefen.usbfusion.core.HDMIHackDecoder;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SrtManager {

    private static final String TAG = "debug_srtManager";
    /**
     * deInit returns early unless init has run, so it never unregisters from EventBus or tears
     * down when nothing was set up.
     */
    private boolean hasInit = false;
    /**
     * Makes start create the preview client only once; stopSrt and deInit reset it, and start
     * clears it when the preview port has changed.
     */
    private boolean mPreviewSrtStart = false;
    /**
     * Makes startThumb create the four thumbnail clients only once; stopSrt and deInit reset it.
     */
    private boolean mThumbSrtStart = false;

    /**
     * Preload hands this listener to every decoder at construction time, and startSrtStream sets
     * it again on the preview decoder. A listener given to start after preload therefore reaches
     * the thumbnails only if preload runs after it.
     */
    private HDMIHackDecoder.OnDecodeListener mDecodeListener;
    /**
     * SrtHandler does not override equals or hashCode, so keys compare by identity and mutating
     * their fields does not disturb the map. Every lookup by type or client handle walks the
     * entries, and the concurrent map lets these walks run without
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<SrtHandler, HDMIHackDecoder> mSrtDecoders =
        new ConcurrentHashMap<SrtHandler, HDMIHackDecoder>();

    public void init() {
        EventBus.getDefault().register(this);
        hasInit = true;
    }

    public void deInit() {
        if (!hasInit) {
            return;
        }

        // Destroys every client and stops every decoder before the map is cleared, the same
        // teardown as stopSrt; deInit also stops the mixer cache and unregisters from EventBus.
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            //shut down SRT
            MainManager.getInstance().getMainworkJNIBinder()
                .JNIJTCDestroySrtClient(handler.JniSrtClient);

            if (decoder != null) {
                decoder.stopHDMIDecoder();
            }
        }

        mSrtDecoders.clear();
        hasInit = false;
        mThumbSrtStart = false;
        mPreviewSrtStart = false;

        // Releases the mixer cache that preload started with startCache.
        MainManager.getInstance().getOpenglMixer().stopCache();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Checks whether the preview client still matches the scene's preview port before starting, so
     * a changed port gets a fresh client.
     */
    public void start(final HDMIHackDecoder.OnDecodeListener listener) {
        mDecodeListener = listener;

        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        //check if the preview SRT is correct
        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();

            if (handler.type != 0) {
                continue;
            }

            // Example: if the handler holds port 9000 and the scene now reports 9001, the client
            // is destroyed, the port is set to 0 and the flag is cleared. startSrtStream(0) then
            // sees port 0 and creates a client on 9001. A handler whose port is still 0 has no
            // client, so nothing is destroyed.
            int currSrtPort = MainManager.getInstance().getSceneManager().findSrtPort(0);

            if (handler.devicePort != currSrtPort && handler.devicePort != 0) {
                handler.devicePort = 0;
                MainManager.getInstance().getMainworkJNIBinder()
                    .JNIJTCDestroySrtClient(handler.JniSrtClient);
                mPreviewSrtStart = false;
            }

            // Preload creates one handler per type, so the first type 0 entry is the only one.
            break;
        }

        if (!mPreviewSrtStart) {//start preview srt
            startSrtStream(0);
            mPreviewSrtStart = true;
        }
    }

    /**
     * Returns the preview decoder's first-frame timestamp in microseconds, or 0 when no preview
     * entry exists, for example before preload or after stopSrt.
     */
    public long getPreviewFirstFramePtsUs() {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(handler.type == 0){
                if(decoder != null){
                    return decoder.getFirstFramePtsUs();
                }
            }
        }

        return 0;
    }

    /**
     * Starts each of the four thumbnail types in turn; types with no entry in the map are skipped
     * inside startSrtStream.
     */
    public void startThumb() {
        if (!mThumbSrtStart) {//start thumbnail srt
            startSrtStream(1);
            startSrtStream(2);
            startSrtStream(3);
            startSrtStream(4);
            mThumbSrtStart = true;
        }
    }

    /**
     * Only the type 0 decoder is paused; the thumbnail methods below act on every type other than
     * 0.
     */
    public void pausePreviewDecode() {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(handler.type == 0 && decoder != null){
                decoder.pauseDecoder();
            }
        }
    }

    public void resumePreviewDecode() {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(handler.type == 0 && decoder != null){
                decoder.resumeDecoder();
            }
        }
    }

    /**
     * Pauses the decoders for types 1 to 4 and leaves the preview decoder running.
     */
    public void pauseThumbDecode() {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(handler.type != 0 && decoder != null){
                decoder.pauseDecoder();
            }
        }
    }

    public void resumeThumbDecode() {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(handler.type != 0 && decoder != null){
                decoder.resumeDecoder();
            }
        }
    }

    /**
     * The mixer cache is started on every call, but decoders are built only while the map is
     * empty, so repeated calls do not create duplicates. Handlers leave preload with no client
     * handle and port 0, which makes the first startSrtStream call create a client.
     */
    public void preload() {
        MainManager.getInstance().getOpenglMixer().startCache(1920, 1080);

        if (mSrtDecoders.size() == 0) {
            for (int type = 0; type <= 4; type++) {
                SrtHandler handler = new SrtHandler(type);

                // The IP is captured once here; startSrtStream and reconnect reuse it and never
                // refresh it.
                handler.deviceIp = ConnectionHelper.getInstance().getConnectionIp();

                if (type == 0) {
                    //cache size 1920*1080
                    MainManager.getInstance().getOpenglMixer().updateSourceCachePool(type, 1920, 1080);
                } else {
                    //cache size 480*270
                    MainManager.getInstance().getOpenglMixer().updateSourceCachePool(type, 480, 270);
                }

                // Each decoder renders into the mixer's surface texture for its own type, matching
                // the cache pool size set just above.
                SurfaceTexture surfaceTexture = MainManager.getInstance()
                    .getOpenglMixer().getSurfaceTexture(type);

                HDMIHackDecoder decoder = new HDMIHackDecoder(new Surface(surfaceTexture), type);

                if (type == 0) {//set preview hd callback
                    decoder.setOnDecodeListener(mDecodeListener);
                    decoder.startHDMIDecoder(1920, 1080, -1);
                } else {
                    //set thumbnail callback;
                    decoder.setOnDecodeListener(mDecodeListener);
                    decoder.startHDMIDecoder(480, 270, -1);
                }

                // The handler and decoder are stored together, so later code reaches the decoder
                // through the handler's type or client handle.
                mSrtDecoders.put(handler, decoder);
            }
        }
    }

    /**
     * Creates a client only when the handler's port is 0 or differs from the scene's current port
     * for this type; otherwise it does nothing. Example: after preload the port is 0, so a client
     * is created on the scene's port. A second call with the same nonzero port returns without
     * changes.
     */
    public void startSrtStream(int type) {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if (handler.type != type) {
                continue;
            }

            int currSrtPort = MainManager.getInstance().getSceneManager().findSrtPort(type);

            if (handler.devicePort != currSrtPort || handler.devicePort == 0) {
                handler.devicePort = currSrtPort;

                handler.JniSrtClient = MainManager.getInstance().getMainworkJNIBinder()
                    .JNIJTCCreateSrtClient(handler.deviceIp, handler.devicePort);

                // Sets the preview listener again because preload may have run before start stored
                // it.
                if (type == 0) {
                    decoder.setOnDecodeListener(mDecodeListener);
                }
                // The decoder is given the new client handle so that it reads from the new
                // connection.
                decoder.setSrtHandler(handler.JniSrtClient);
            }

            break;
        }
    }

    /**
     * Rebuilds the client whose handle matches. It destroys the old client, asks the scene manager
     * for the type's current port, creates a new client on the stored IP and hands the new handle
     * to the decoder.
     */
    private void reconnect(int handler) {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler this_handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(this_handler.JniSrtClient != handler){
                continue;
            }

            MainManager.getInstance().getMainworkJNIBinder()
                .JNIJTCDestroySrtClient(this_handler.JniSrtClient);

            //try to change the releated SRT port by the type when do re-connecting
            int newSrtPort = MainManager.getInstance().getSceneManager()
                .findSrtPort(this_handler.type);

            this_handler.devicePort = newSrtPort;

            this_handler.JniSrtClient = MainManager.getInstance().getMainworkJNIBinder()
                .JNIJTCCreateSrtClient(this_handler.deviceIp, this_handler.devicePort);

            if (decoder != null) {
                decoder.setSrtHandler(this_handler.JniSrtClient);
            }

            FileLogUtils.getInstance().logMessage(TAG, "reconnect "
                + " this.JniSrtClient=" + this_handler.JniSrtClient
                + " mIp=" + this_handler.deviceIp
                + " mPort=" + this_handler.devicePort);
        }
    }

    /**
     * Does the same teardown as deInit but keeps the EventBus registration and the mixer cache.
     * onConnected becomes the inverse of request, and the start flags are reset so streams can be
     * started again after a new preload.
     */
    public void stopSrt(boolean request) {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            //shut down SRT
            MainManager.getInstance().getMainworkJNIBinder()
                .JNIJTCDestroySrtClient(handler.JniSrtClient);

            if (decoder != null) {
                decoder.stopHDMIDecoder();
            }
        }

        mSrtDecoders.clear();

        // onConnected is read only by the connect-reject log line.
        onConnected = !request;
        mThumbSrtStart = false;
        mPreviewSrtStart = false;
    }

    /**
     * Stops a single client and its decoder but leaves their entry in the map.
     */
    private void stopSrt(int handler) {
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler this_handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            if(this_handler.JniSrtClient != handler){
                continue;
            }

            //shut down SRT
            MainManager.getInstance().getMainworkJNIBinder()
                .JNIJTCDestroySrtClient(this_handler.JniSrtClient);

            if (decoder != null) {
                decoder.stopHDMIDecoder();
            }
        }
    }

    /**
     * Set true by a connect event and set by stopSrt(boolean); it affects only logging.
     */
    private boolean onConnected = false;
    /**
     * count++ <= 10 lets the first 11 media-data events be logged; the counter is never reset in
     * this class.
     */
    private int count = 0;

    /**
     * EventBus delivers these on the main thread, and only between init and deInit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlerSrtClientEvent(JNIMessage.SrtClientEvent event){
        Iterator<Map.Entry<SrtHandler, HDMIHackDecoder>> iterator = mSrtDecoders.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<SrtHandler, HDMIHackDecoder> entry = iterator.next();
            SrtHandler handler = entry.getKey();
            HDMIHackDecoder decoder = entry.getValue();

            // Events carry the client handle, so an event for a client already replaced by
            // reconnect matches no entry and is ignored.
            if (handler.JniSrtClient != event.handler) {
                continue;
            }

            switch (event.type){
                case JNIMessage.EV_SRT_ON_MEDIA_DATA:
                    if(count++ <= 10){
                        Log.d(TAG, "debug_forceIFrame EV_SRT_ON_MEDIA_DATA event"
                            + " type=" + event.type
                            + " handler=" + event.handler
                            + " this.JniSrtClient=" + handler.JniSrtClient
                            + " mIp=" + handler.deviceIp
                            + " mPort=" + handler.devicePort);
                    }
                    break;
                case JNIMessage.EV_SRT_ON_NEW_STREAM:
                    FileLogUtils.getInstance().logMessage(TAG,
                        "debug_forceIFrame EV_SRT_ON_NEW_STREAM"
                            + " event type=" + event.type
                            + " handler=" + event.handler
                            + " this.JniSrtClient=" + handler.JniSrtClient
                            + " mIp=" + handler.deviceIp
                            + " mPort=" + handler.devicePort);

                    // Starts pulling the new stream and asks for an I-frame for this handler's
                    // type.
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCStartSrtStream(handler.JniSrtClient);
                    MainManager.getInstance().requestForceIFrame(handler.type);
                    break;
                case JNIMessage.EV_SRT_ON_CONNECT:
                    FileLogUtils.getInstance().logMessage(TAG,
                        "debug_forceIFrame EV_SRT_ON_CONNECT"
                            + " event type=" + event.type
                            + " handler=" + event.handler
                            + " this.JniSrtClient=" + handler.JniSrtClient
                            + " mIp=" + handler.deviceIp
                            + " mPort=" + handler.devicePort);

                    onConnected = true;
                    break;
                case JNIMessage.EV_SRT_ON_DISCONNECT:
                    FileLogUtils.getInstance().logMessage(TAG,
                        "EV_SRT_ON_DISCONNECT"
                            + " event type=" + event.type
                            + " handler=" + event.handler
                            + " this.JniSrtClient=" + handler.JniSrtClient
                            + " mIp=" + handler.deviceIp
                            + " mPort=" + handler.devicePort);

                    // A disconnect rebuilds the client, possibly on a new port.
                    reconnect(event.handler);
                    break;
                case JNIMessage.EV_SRT_ON_CONNECT_REJECT:
                    FileLogUtils.getInstance().logMessage(TAG,
                        "EV_SRT_ON_CONNECT_REJECT"
                            + " event type=" + event.type
                            + " handler=" + event.handler
                            + " this.JniSrtClient=" + handler.JniSrtClient
                            + " mIp=" + handler.deviceIp
                            + " mPort=" + handler.devicePort
                            + " onConnected=" + onConnected);
                    // A rejected connection is handled like a disconnect.
                    reconnect(event.handler);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the connection state for one stream type; JniSrtClient is 0 until startSrtStream or
     * reconnect assigns a handle.
     */
    public static class SrtHandler {
        public String deviceIp;
        public int devicePort;
        public int JniSrtClient;
        public int type;

        public SrtHandler(String ip, int port, int type) {
            this.deviceIp = ip;
            this.devicePort = port;
            this.type = type;
        }

        public SrtHandler(int type) {
            this.type = type;
        }
    }
}
