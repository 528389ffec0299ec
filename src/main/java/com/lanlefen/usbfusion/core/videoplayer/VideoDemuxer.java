/*
 * Opens one media file with two separate `MediaExtractor` instances, one with the first video
 * track selected and one with the first audio track selected, so each stream is read and
 * positioned on its own. `create` must return true before the read, time and format getters give
 * real values. It needs both a video and an audio track. The class has no advance or seek of its
 * own, so callers step through samples with the extractors returned by `getVideoExtractor` and
 * `getAudioExtractor`. A track index of -1, after a failure or after `destroy`, makes the sample
 * getters return -1.
 */
package com.lanlefen.usbfusion.core.videoplayer;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Size;

import com.lanlefen.usbfusion.utils.Assertions;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDemuxer {
    private static final String TAG = "VideoDemuxer";
    private static final boolean VERBOSE = false;

    private MediaExtractor mVideoExtractor;
    private MediaFormat mVideoTrackFormat;
    private int mVideoTrackIndex;

    private MediaExtractor mAudioExtractor;
    private MediaFormat mAudioTrackFormat;
    private int mAudioTrackIndex;

    private String mVideoFilePath;

    public boolean create(String videoFilePath) {
        mVideoFilePath = videoFilePath;

        //video part
        mVideoExtractor = createExtractor();
        // Null only when `setDataSource` threw `IOException`.
        if(mVideoExtractor == null){
            mVideoTrackIndex = -1;
            return false;
        }
        mVideoTrackIndex = getAndSelectVideoTrackIndex(mVideoExtractor);
        Assertions.checkState(mVideoTrackIndex != -1, "missing video track in video");
        // Returning false here depends on this index check, not on the assertion above.
        if(mVideoTrackIndex == -1){
            return false;
        }
        mVideoTrackFormat = mVideoExtractor.getTrackFormat(mVideoTrackIndex);

        //audio part
        mAudioExtractor = createExtractor();
        // Failing here leaves the video extractor open; `destroy` releases whichever extractors
        // exist.
        if(mAudioExtractor == null){
            mAudioTrackIndex = -1;
            return false;
        }
        mAudioTrackIndex = getAndSelectAudioTrackIndex(mAudioExtractor);
        Assertions.checkState(mAudioTrackIndex != -1, "missing audio track in video");
        if(mAudioTrackIndex == -1){
            return false;
        }
        mAudioTrackFormat = mAudioExtractor.getTrackFormat(mAudioTrackIndex);
        return true;
    }

    /**
     * Each field is nulled after release, so a second call finds nothing and does nothing.
     */
    public void destroy(){
        if(mVideoExtractor != null){
            mVideoExtractor.release();
            mVideoExtractor = null;
            mVideoTrackFormat = null;
            mVideoTrackIndex = -1;
        }

        if(mAudioExtractor != null){
            mAudioExtractor.release();
            mAudioExtractor = null;
            mAudioTrackFormat = null;
            mAudioTrackIndex = -1;
        }
    }

    /**
     * A -1 means either that no video track was set up or that the extractor has no sample at its
     * current position; the caller cannot tell the two apart.
     */
    public int readVideoSampleData(ByteBuffer inputBuffer, int offset){
        if(mVideoTrackIndex == -1){
            return -1;
        }
        return mVideoExtractor.readSampleData(inputBuffer, offset);
    }

    public long getVideoSampleTime(){
        if(mVideoTrackIndex == -1){
            return -1;
        }
        return mVideoExtractor.getSampleTime();
    }

    public int getVideoTrackIndex(){
        return mVideoTrackIndex;
    }

    public MediaExtractor getVideoExtractor(){
        return mVideoExtractor;
    }

    public MediaExtractor getAudioExtractor(){
        return mAudioExtractor;
    }

    public int getVideoSampleFlags(){
        if(mVideoTrackIndex == -1){
            return -1;
        }
        return mVideoExtractor.getSampleFlags();
    }

    public int readAudioSampleData(ByteBuffer inputBuffer, int offset){
        if(mAudioTrackIndex == -1){
            return -1;
        }
        return mAudioExtractor.readSampleData(inputBuffer, offset);
    }

    public long getAudioSampleTime(){
        if(mAudioTrackIndex == -1){
            return -1;
        }
        return mAudioExtractor.getSampleTime();
    }

    /**
     * An `IOException` yields null. Any other `Throwable` still returns the extractor, and
     * `create` then depends on the track search to find a track.
     */
    private MediaExtractor createExtractor() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mVideoFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            // other errors are ignored and the extractor is still returned
        }
        return extractor;
    }

    /**
     * The first matching track wins, and `selectTrack` is what makes `readSampleData` on this
     * extractor return that track's samples.
     */
    private int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isVideoFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    private int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isAudioFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    public MediaFormat getVideoTrackFormat(){
        return mVideoTrackFormat;
    }

    public MediaFormat getAudioTrackFormat(){
        return mAudioTrackFormat;
    }

    public Size getVideoSize(){
        if(mVideoTrackIndex == -1
                || mVideoTrackFormat == null){
            return null;
        }
        int width=mVideoTrackFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height=mVideoTrackFormat.getInteger(MediaFormat.KEY_HEIGHT);
        return new Size(width, height);
    }

    /**
     * `KEY_DURATION` is in microseconds. This returns -1 when no video track was selected.
     */
    public long getVideoDuration(){
        if(mVideoTrackIndex == -1
                || mVideoTrackFormat == null){
            return -1;
        }
        return mVideoTrackFormat.getLong(MediaFormat.KEY_DURATION);
    }

    public int getAudioSamplerate(){
        if(mAudioTrackIndex == -1
                || mAudioTrackFormat == null){
            return -1;
        }
        return mAudioTrackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public int getAudioChannelCount(){
        if(mAudioTrackIndex == -1
                || mAudioTrackFormat == null){
            return -1;
        }
        return mAudioTrackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    public long getAudioDuration(){
        if(mAudioTrackIndex == -1
                || mAudioTrackFormat == null){
            return -1;
        }
        return mAudioTrackFormat.getLong(MediaFormat.KEY_DURATION);
    }

    /**
     * A prefix test on the MIME string, so for example "video/avc" matches and "audio/mp4a-latm"
     * does not.
     */
    private static boolean isVideoFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("video/");
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }
}
