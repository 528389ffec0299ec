/*
 * Plays an MP4 file by decoding its video track onto a Surface and its audio track into an
 * AudioTrack, each on its own HandlerThread driven by messages. Public calls run on the caller's
 * thread and only store shared values, such as seekOffset or the play range, and post messages.
 * Each thread's callback owns its MediaCodec and its state, and keeps decoding by reposting a
 * decode message to itself. Video frames and audio buffers are paced with System.nanoTime from the
 * first output PTS, and the video thread compares its PTS with audioPlayPts, which the audio
 * thread writes. Play, pause and seek completion reach the listener once, only after both threads
 * have set their flag under mLock.
 */
package com.lanlefen.usbfusion.core.videoplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.utils.Assertions;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoPlayer extends AbsMP4Player {
    private static final boolean DEBUG = true;
    /**
     * Read by both threads: the video thread uses its video extractor and the audio thread its
     * audio extractor. It is built in create and destroyed in destroy only after both threads have
     * been joined.
     */
    private VideoDemuxer videoDemuxer;
    /**
     * PTS in microseconds of the last audio buffer handled. updateAudioPlayProgress writes it on
     * the audio thread, and the video thread reads it without a lock to measure how far video runs
     * ahead of audio.
     */
    private long audioPlayPts;
    /**
     * Seek target in microseconds, set on the caller's thread. Each decoder thread reads it only
     * when it handles its seek message, so a second seek call made before then changes the target
     * for both threads.
     */
    private long seekOffset;

    //for seek
    private boolean audioSeekDoneUnreported = false;
    /**
     * This flag and the audio one above are set per stream by onSeekDone and cleared once both are
     * set, so the listener's onSeekDone fires once per seek. Each seek method clears its own flag
     * when it starts.
     */
    private boolean videoSeekDoneUnreported = false;
    /**
     * Each decoder thread sets its flag only when it actually leaves the playing state. onPaused
     * reports when both are set and then clears them.
     */
    private boolean audioPaused;
    private boolean videoPaused;
    /**
     * Each thread sets its flag only when it switches from stopped to playing. play() clears both
     * first, and the thread that sets the second flag calls onPlay under mLock.
     */
    private boolean audioPlayed;
    private boolean videoPlayed;
    /**
     * Each stays true from the moment its stream reaches the seek target until that stream's next
     * seek. The audio thread reads videoSeekDone to hold audio output until video has also
     * arrived.
     */
    private boolean videoSeekDone;
    private boolean audioSeekDone;
    /**
     * Guards the flag pairs above wherever two flags are combined into one listener event, because
     * the two decoder threads update them at the same time.
     */
    private final Object mLock = new Object();

    /**
     * Returns false if the base class rejects the arguments or if create fails. create opens the
     * path held in mFilePath.
     */
    @Override
    public boolean initPlayer(PlayerEventListener playerEventListener,String screenName, Surface outputSurface) {
        if (!super.initPlayer(playerEventListener,screenName, outputSurface)) {
            return false;
        }
        return create(mFilePath);
    }

    /**
     * Blocks the caller until both decoder threads have quit.
     */
    @Override
    public void destroyPlayer() {
        destroy();
    }

    /**
     * Returns -1 before create has built the demuxer and after destroy. Otherwise the value is in
     * microseconds, as create's log divides it by 1000 to print milliseconds.
     */
    @Override
    public long duration() {
        if (videoDemuxer == null) {
            return -1;
        }
        return videoDemuxer.getVideoDuration();
    }

    @Override
    public void setPlayStart(long mPlayStart) {
        super.setPlayStart(mPlayStart);
        // The video thread reads mPlayStart when it handles this message, not at the time of this
        // call. The video handler must exist, so this needs a file with a video track.
        videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_SET_VIDEO_PLAY_START);
        // Audio is optional here, so a file without audio still gets the video update.
        if (audioDecoderHandler != null) {
            audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_SET_AUDIO_PLAY_START);
        }
    }

    @Override
    public void setPlayEnd(long mPlayEnd) {
        super.setPlayEnd(mPlayEnd);
        videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_SET_VIDEO_PLAY_END);
        if (audioDecoderHandler != null) {
            audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_SET_AUDIO_PLAY_END);
        }
    }

    /**
     * Clamps start to between 0 and the duration, and not past an end that is already set. It then
     * clamps end to the duration and not below a positive start. Example with a duration of
     * 10,000,000 µs: start 12,000,000 becomes 10,000,000, and end 5,000,000 is then raised to
     * 10,000,000.
     */
    public void setPlayRange(long start, long end) {
        mPlayStart = start;
        if (mPlayStart < 0) {
            mPlayStart = 0;
        } else if (mPlayStart > mVideoDuration) {
            mPlayStart = mVideoDuration;
        }else if(mPlayEnd > 0 && mPlayStart > mPlayEnd){
            mPlayStart = mPlayEnd;
        }
        mPlayEnd = end;
        if (mPlayEnd > mVideoDuration) {
            mPlayEnd = mVideoDuration;
        }else if (mPlayStart > 0 && mPlayEnd < mPlayStart) {
            mPlayEnd = mPlayStart;
        }
        // Both threads only copy the range into their limits and do not seek, so the current
        // position may stay outside the new range. Both handlers must exist.
        videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_SET_VIDEO_PLAY_RANGE);
        audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_SET_AUDIO_PLAY_RANGE);
    }

    @Override
    public void setPlayLoop(boolean mLoopPlay) {
        super.setPlayLoop(mLoopPlay);
    }

    /**
     * True only when both threads were started, which means the file has both a video and an audio
     * extractor. play, pause and seek do nothing otherwise.
     */
    private boolean isDecoderReady() {
        return videoDecoderHandler != null && audioDecoderHandler != null;
    }

    @Override
    public void play() {
        if (!isDecoderReady()) {
            return;
        }
        // Cleared before the messages are posted, so onPlay fires only after both threads have
        // handled this request.
        videoPlayed = false;
        audioPlayed = false;
        videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_VIDEO_PLAY);
        audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_AUDIO_PLAY);
    }

    @Override
    public void pause() {
        if (!isDecoderReady()) {
            return;
        }
        // Cleared so that the listener hears about this pause only after both threads confirm it.
        audioPaused = false;
        videoPaused = false;
        videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_VIDEO_PAUSE);
        audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_AUDIO_PAUSE);
    }

    @Override
    public void seek(long offset) {
        if (!isDecoderReady()) {
            return;
        }
        seekOffset = offset;
        LogUtils.d("player seek offset " + offset);
        // The two seeks run independently, each on its own thread. onSeekDone tells the listener
        // only after both streams have reached the target.
        videoDecoderHandler.obtainMessage(VideoThreadCallback.MSG_VIDEO_SEEK, 0, 0).sendToTarget();
        audioDecoderHandler.obtainMessage(AudioThreadCallback.MSG_AUDIO_SEEK, 0, 0).sendToTarget();
    }

    private boolean create(String path) {
        // Throws if create is called again before destroy has cleared the demuxer.
        Assertions.checkState(videoDemuxer == null);
        videoDemuxer = new VideoDemuxer();
        if (!videoDemuxer.create(path)) {
            return false;
        }
        // Stores the track info in base-class fields. Durations are in microseconds, as the log
        // below divides them by 1000.
        mVideoDuration = videoDemuxer.getVideoDuration();
        mVideoSize = videoDemuxer.getVideoSize();
        mHasAudio =  videoDemuxer.getAudioExtractor() != null;
        mAudioChannels = videoDemuxer.getAudioChannelCount();
        mAudioSamplerate = videoDemuxer.getAudioSamplerate();
        long aDurationMs = videoDemuxer.getAudioDuration();
        String vMime = videoDemuxer.getVideoTrackFormat().getString(MediaFormat.KEY_MIME);
        LogUtils.d("VideoPlayer " + "vDurationMs " + mVideoDuration / 1000
                + " width " + mVideoSize.getWidth() + "height " + mVideoSize.getHeight() + " audio "
                + "durationMs " + aDurationMs / 1000  + " aChannels " + mAudioChannels
                + " aSamplerate " + mAudioSamplerate + " video mime " + vMime);
        // Fails only when neither track could be opened. With a single track, only that track's
        // thread starts.
        if(videoDemuxer.getVideoExtractor() == null && videoDemuxer.getAudioExtractor() == null) return false;

        if (videoDemuxer.getVideoExtractor() != null) {
            // Each start posts an INIT message, so the codecs are configured on their threads
            // after create has already returned true.
            startVideoThread();
        }

        if( videoDemuxer.getAudioExtractor() != null ){
            startAudioThread();
        }

        LogUtils.d("create mp4 player: " + path);
        return true;
    }

    private void destroy() {
        // Audio is stopped before video. The demuxer is destroyed only after both joins, because
        // both threads read its extractors.
        stopAudioThread();
        stopVideoThread();

        if( videoDemuxer != null ){
            videoDemuxer.destroy();
            videoDemuxer = null;
        }
        LogUtils.d("destroy mp4 player");
    }

    //<editor-fold desc="Video Thread">
    private Handler videoDecoderHandler;
    /**
     * Non-null from startVideoThread to stopVideoThread. Every video codec call happens on this
     * thread, reached through videoDecoderHandler.
     */
    private HandlerThread videoDecoderThread;

    /**
     * Owns the video MediaCodec and all video decoding state. Every method here runs on
     * videoDecoderThread and is reached only through messages posted to videoDecoderHandler.
     */
    private class VideoThreadCallback implements Handler.Callback {
        public static final int MSG_VIDEO_INIT = 0;
        public static final int MSG_VIDEO_DE_INIT = 1;
        public static final int MSG_VIDEO_DECODE = 10;
        public static final int MSG_VIDEO_SEEK = 11;
        public static final int MSG_VIDEO_PAUSE = 12;
        public static final int MSG_VIDEO_PLAY = 13;
        public static final int MSG_SET_VIDEO_PLAY_START = 14;
        public static final int MSG_SET_VIDEO_PLAY_END = 15;
        public static final int MSG_SET_VIDEO_PLAY_LOOP = 16;
        public static final int MSG_SET_VIDEO_PLAY_RANGE = 17;
        public static final int MSG_ON_SRT_FRAME = 18;

        private MediaCodec videoDecoder;

        private boolean videoInputEOS = false;
        private boolean videoOutputEOS = false;
        private long videoInputFrameCount;
        private long videoOutputFrameCount;
        /**
         * The nanoTime origin, equal to the first frame's wall time minus its PTS. -1 means the
         * next frame sets a new origin. Play and seek reset it, so resuming does not try to catch
         * up on the time spent paused.
         */
        private long videoRenderStart = -1;
        /**
         * While true, one frame is rendered even when not playing, and then the decode loop stops.
         * This shows a first frame before playback starts.
         */
        private boolean videoRenderOnce = true;
        private boolean videoPlaying = false;
        private boolean videoSeeking = false;

        /**
         * Target PTS of the current video seek in microseconds, after clamping to the play limits.
         */
        private long videoSeekPts = -1;
        private long videoDurationUs = -1;
        /**
         * PTS in microseconds of the last output frame, whether rendered or dropped. The reset
         * methods compare it with new limits.
         */
        private long videoPlayProgress = 0;

        /**
         * -1 means unset. initVideo replaces unset values with 0 and mVideoDuration.
         */
        private long videoPlayLimitStart = -1;
        private long videoPlayLimitEnd = -1;

        /**
         * Used only by the timing log that compares PTS steps with render steps.
         */
        private long lastPts;
        private long lastRenderTime;
        private long lastInputKeyFrameTime;
        private long intputKeyFrameCount;
        private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        @Override
        public boolean handleMessage(Message msg) {
            // Decode messages are left out of this log because one arrives for every step of the
            // loop.
            if(msg.what != MSG_VIDEO_DECODE) {
                LogUtils.d("VideoThreadCallback handleMessage " + msg.what);
            }
            switch (msg.what) {
                case MSG_VIDEO_INIT:
                    initVideo();
                    break;
                case MSG_VIDEO_DE_INIT:
                    deInitVideo();
                    break;
                case MSG_VIDEO_DECODE:
                    doVideoDecode();
                    break;
                case MSG_VIDEO_SEEK:
                    // Reads seekOffset when the message is handled, so the latest value passed to
                    // seek is the one used.
                    seekVideo(seekOffset);
                    break;
                case MSG_VIDEO_PAUSE:
                    LogUtils.d("Command stop video play 1");
                    // Pausing acts only while playing. It drops the queued decode, seek, play and
                    // pause messages, which stops the decode loop, and any seek it drops is
                    // reported as failed.
                    if (videoPlaying) {
                        videoPlaying = false;
                        removeAllMsg(false);
                        videoPaused = true;
                        onPaused();
                        LogUtils.d("Command stop video play 2");
                    }
                    break;
                case MSG_VIDEO_PLAY:
                    if (!videoPlaying) {
                        // Resetting the clock origin makes timing start again from the next frame
                        // rather than from before the pause.
                        videoRenderStart = -1;
                        videoPlaying = true;
                        LogUtils.d("Command start video play");
                        // Restarts the self-reposting decode loop, which pause or a render-once
                        // frame had stopped.
                        videoDecoderHandler.sendEmptyMessage(MSG_VIDEO_DECODE);

                        synchronized (mLock) {
                            videoPlayed = true;
                            if (audioPlayed && videoPlayed && mPlayerEventListener != null) {
                                mPlayerEventListener.onPlay();
                            }
                        }
                    }
                    break;
                case MSG_SET_VIDEO_PLAY_START:
                    resetVideoPlayStart();
                    break;
                case MSG_SET_VIDEO_PLAY_END:
                    resetVideoPlayEnd();
                    break;
                case MSG_SET_VIDEO_PLAY_RANGE:
                    setVideoPlayRange();
                    break;
            }
            return true;
        }

        private void initVideo() {
            // Needs the output Surface from the base class before this message runs.
            // releaseOutputBuffer draws decoded frames straight onto it.
            Assertions.checkNotNull(mOutputSurface);
            MediaFormat format = videoDemuxer.getVideoTrackFormat();
            String mime = format.getString(MediaFormat.KEY_MIME);
            try {
                videoDecoder = MediaCodec.createDecoderByType(mime);
                videoDecoder.configure(format, mOutputSurface, null, 0);
                videoDecoder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Unset limits (-1) get the defaults: a start of 0 and an end of mVideoDuration.
            videoDurationUs = videoDemuxer.getVideoDuration();
            if (videoPlayLimitStart == -1) {
                videoPlayLimitStart = 0;
            }
            if (videoPlayLimitEnd == -1) {
                videoPlayLimitEnd = mVideoDuration;
            }

            LogUtils.d("Video Decoder Init" + " videoPlayLimitStart " + videoPlayLimitStart
                    + " videoPlayLimitEnd " + videoPlayLimitEnd);
            videoInputEOS = false;
            videoOutputEOS = false;
            videoRenderStart = -1;
            videoPlaying = false;
            videoSeeking = false;
            videoInputFrameCount = 0;
            videoOutputFrameCount = 0;

            // A positive start limit seeks there. Otherwise one frame is decoded and rendered as a
            // preview, and the loop stops until play.
            if (videoPlayLimitStart > 0) {
                seekVideo(videoPlayLimitStart);
            } else {
                videoRenderOnce = true;
                videoDecoderHandler.sendEmptyMessage(MSG_VIDEO_DECODE);
            }
        }

        private void deInitVideo() {
            // Drops pending messages first so that no decode step runs on the released codec.
            // Quitting the looper lets the join in stopVideoThread return.
            removeAllMsg(false);
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder.release();
                videoDecoder = null;
            }
            videoPlayProgress = 0;
            videoPlayLimitStart =  -1;
            videoPlayLimitEnd = -1;
            videoDecoderThread.quit();
        }

        /**
         * seek is true only when a seek calls this. In that case a newer queued seek is dropped
         * without a report, because the running seek already reads the latest seekOffset. When
         * pause or deinit drops a queued seek, the listener is told that the seek failed. Any
         * queued play or pause request is dropped too.
         */
        public void removeAllMsg(boolean seek) {
            LogUtils.d("remove all Video Message");
            videoDecoderHandler.removeMessages(MSG_VIDEO_INIT);
            videoDecoderHandler.removeMessages(MSG_VIDEO_DECODE);
            if(videoDecoderHandler.hasMessages(MSG_VIDEO_SEEK) && !seek)
                onSeekFailed(true);
            videoDecoderHandler.removeMessages(MSG_VIDEO_SEEK);
            videoDecoderHandler.removeMessages(MSG_VIDEO_PAUSE);
            videoDecoderHandler.removeMessages(MSG_VIDEO_PLAY);
        }

        private String status() {
            String s = "video player status"
                    + " audioInputEOS " + videoInputEOS + " audioOutputEOS " + videoOutputEOS
                    + " audioRenderStart " + videoRenderStart + " audioSeeking " + videoSeeking
                    + " videoRenderOnce " + videoRenderOnce
                    + " audioInputFrameCount " + videoInputFrameCount
                    + " audioOutputFrameCount " + videoOutputFrameCount + " videoSeekPts " + videoSeekPts
                    + " videoPlayLimitStart " + videoPlayLimitStart + " videoPlayLimitEnd " + videoPlayLimitEnd
                    + " videoPlayProgress " + videoPlayProgress + " audioPlaying " + videoPlaying;
            return s;
        }

        /**
         * Moves the extractor and the codec to offset, then lets doVideoDecode decode forward to
         * the exact frame. Any queued play or pause message is discarded by removeAllMsg.
         */
        private void seekVideo(long offset) {
            removeAllMsg(true);

            long now = TimeUtils.getNowMills();
            long videoDuration = videoDemuxer.getVideoDuration();
            videoSeekPts = offset;

            // Only positive limits apply. Example with limits of 2,000,000 and 8,000,000 µs: an
            // offset of 500,000 becomes 2,000,000, and an offset of 9,000,000 becomes 8,000,000.
            if (videoPlayLimitStart > 0 && videoSeekPts < videoPlayLimitStart) {
                videoSeekPts = videoPlayLimitStart;
            }
            if (videoPlayLimitEnd > 0 && videoSeekPts > videoPlayLimitEnd) {
                videoSeekPts = videoPlayLimitEnd;
            }

            // Decoding must begin at a key frame at or before the target. Frames between that key
            // frame and the target are decoded but dropped in doVideoDecode.
            videoDemuxer.getVideoExtractor().seekTo(videoSeekPts, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long realSeekTo =  videoDemuxer.getVideoExtractor().getSampleTime();
            LogUtils.d("Command seekVideo to percent " + (offset * 1.0F / videoDuration) + " want videoSeekPts "
                    + videoSeekPts / 1000 + " videoDurationUs " + videoDuration + " prev sync real sampleTime " + realSeekTo
                    + " limit Start:" + videoPlayLimitStart + " offset: " + offset);

            videoRenderStart = -1;
            videoInputEOS = false;
            // Flushing discards frames still inside the codec from the old position. The EOS flags
            // and frame counters restart together with it.
            videoDecoder.flush();
            videoOutputEOS = false;
            videoInputFrameCount = 0;
            videoOutputFrameCount = 0;
            // While this is set, doVideoDecode releases output below videoSeekPts without
            // rendering it.
            videoSeeking = true;

            // Clears the done flags so that both the audio output gate and onSeekDone wait for
            // this seek.
            synchronized (mLock) {
                videoSeekDone = false;
                videoSeekDoneUnreported = false;
            }

            // Starts decoding even while paused. The seek branch in doVideoDecode decides whether
            // the loop goes on after the target frame.
            videoDecoderHandler.sendEmptyMessage(MSG_VIDEO_DECODE);
            LogUtils.d("MSG_VIDEO_SEEK cost time " + (TimeUtils.getNowMills() - now));
        }

        /**
         * Runs one step of the video pipeline for each message. It feeds at most one sample and
         * takes at most one output frame, then reposts itself, unless both ends have reached end
         * of stream or a branch returned early.
         */
        private void doVideoDecode() {
            status();
            //Video Input
            if (!videoInputEOS) {
                // Waits up to 2 ms (2000 µs) for a free input buffer. On timeout this step skips
                // input but still tries output.
                int inputBufferId = videoDecoder.dequeueInputBuffer(2000);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = videoDecoder.getInputBuffer(inputBufferId);
                    int sampleSize = videoDemuxer.getVideoExtractor().readSampleData(inputBuffer, 0);
                    long presentationTimeUs = videoDemuxer.getVideoExtractor().getSampleTime();
                    // The sample that reaches the end limit is still queued, with the EOS flag, so
                    // the codec outputs it and then signals end of stream.
                    if (presentationTimeUs >= videoPlayLimitEnd) {   //判断是否到头了
                        videoInputEOS = true;
                        LogUtils.e("Video Input Done, to limit end!");
                    }
                    // At the end of the file readSampleData returns a negative size. An empty
                    // buffer carrying the EOS flag is queued instead.
                    if (sampleSize < 0) {
                        videoInputEOS = true;
                        LogUtils.e("Video Input Done, to file end!");
                        sampleSize = 0;
                    }
                    videoInputFrameCount++;
                    // Used only to log key-frame spacing. The equality test counts only samples
                    // whose flags are exactly the sync flag.
                    boolean isKeyFrame = videoDemuxer.getVideoExtractor().getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC;
                    if (isKeyFrame) {  //I帧
                        intputKeyFrameCount++;
                        if (lastInputKeyFrameTime != 0) {
                            LogUtils.d("Input is keyframe, pts delta " + (presentationTimeUs - lastInputKeyFrameTime) / 1000 +
                                    " intputKeyFrameCount " + intputKeyFrameCount + " pts " + presentationTimeUs);
                        }
                        lastInputKeyFrameTime = presentationTimeUs;
                    }
                    videoDecoder.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs,
                            videoInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // The extractor advances only after a sample has been queued, so a timed-out
                    // dequeue retries the same sample on the next step.
                    videoDemuxer.getVideoExtractor().advance();
                }
            }

            //Video Output
            if (!videoOutputEOS) {
                // A zero timeout polls output without waiting, so input and output take turns in
                // the same step.
                int outputBufferId = videoDecoder.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferId >= 0) {
                    long presentationTimeNs = bufferInfo.presentationTimeUs * 1000; // ns
                    if (videoSeeking) {
                        // Frames before the target exist only because decoding started at an
                        // earlier key frame. They are released without rendering, but they still
                        // update progress.
                        if (videoSeekPts > bufferInfo.presentationTimeUs) {
                            videoDecoder.releaseOutputBuffer(outputBufferId, false);
                            videoOutputFrameCount++;
                            updateVideoProgress(bufferInfo.presentationTimeUs);
                        } else {
                            //取一帧并且弱比videPts大
                            LogUtils.d("videoSeeking adjust end! audioInputFrameCount " + videoInputFrameCount
                                    + " audioOutputFrameCount " + videoOutputFrameCount
                                    + " bufferInfo.presentationTimeUs " + bufferInfo.presentationTimeUs
                                    + " audipPts " + audioPlayPts);
                            // The first frame at or after the target is rendered even while
                            // paused, unless it is empty, so the view shows the new position.
                            // Example: with a target of 3,000,000 µs and a duration of 12,000,000
                            // µs, seek done reports 25 percent.
                            videoDecoder.releaseOutputBuffer(outputBufferId, bufferInfo.size != 0);
                            videoOutputFrameCount++;

                            updateVideoProgress(bufferInfo.presentationTimeUs);
                            int percent = (int) (bufferInfo.presentationTimeUs * 100 / videoDurationUs);
                            onSeekDone(percent,true);
                            videoSeeking = false;
                            // While paused, the loop stops here unless a single render is still
                            // pending. In that case the next frame is shown by the render-once
                            // branch, and the loop stops after it.
                            if (!videoPlaying) {
                                if (!videoRenderOnce) {
                                    return;
                                }
                            }
                        }
                    } else {
                        if (videoPlaying || videoRenderOnce) {
                            // The first frame after play or seek sets the clock origin as now
                            // minus PTS, so each later frame is due at origin plus PTS. Example: a
                            // frame 33,333 µs after the first one is due 33 ms after the first was
                            // shown, less any time already spent.
                            if (videoRenderStart == -1) {
                                videoRenderStart = System.nanoTime() - presentationTimeNs;
                            }
                            long delay = videoRenderStart + presentationTimeNs - System.nanoTime();
                            // Video PTS minus the last audio PTS, both in nanoseconds. It is
                            // positive when video is ahead of audio.
                            long audioVideoPtsDelta = presentationTimeNs - audioPlayPts * 1000;
                            LogUtils.d("Video Decoder : videoRenderStart " + videoRenderStart / 1000000
                                    + " now " + TimeUtils.getNowMills() + " ptsShiftDelay " + audioVideoPtsDelta / 1000000 +" audioPlayPts " + audioPlayPts / 1000 +
                                    " video pts " + presentationTimeNs / 1000000 + " delay " + delay / 1000000);
                            // Taken together, these conditions hold only when video trails audio
                            // by more than 300 ms. Such a frame is then shown without waiting.
                            if (audioVideoPtsDelta <= 300 * 1000000 && audioVideoPtsDelta < -300 * 1000000) { //300ms
                                delay = 0;
                            }
                            // Sleeps in whole milliseconds. A late frame, or one due in under 1
                            // ms, is rendered at once.
                            if (delay / 1000000 > 0) {
                                try {
                                    Thread.sleep(delay / 1000000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (videoOutputFrameCount == 0) {
                                LogUtils.d("Video Decoder start output," + " videoInputFrameCount " + videoInputFrameCount
                                        + " videoOutputFrameCount " + videoOutputFrameCount);
                            }
                            // Logging only. It compares the PTS step with the real time between
                            // two renders.
                            if (lastRenderTime != 0) {
                                long ptsDelta = bufferInfo.presentationTimeUs - lastPts;
                                long renderDelta = System.nanoTime() - lastRenderTime;
                                int progress = (int) (bufferInfo.presentationTimeUs * 100 / videoDurationUs);
                                LogUtils.d("Video Decoder output"
                                        + ", audioInputFrameCount " + videoInputFrameCount + " audioOutputFrameCount " + videoOutputFrameCount
                                        + " ptsDelta " + ptsDelta / 1000
                                        + " ptsShiftDelay " + audioVideoPtsDelta / 1000000
                                        + " videoPlayProgress " + progress
                                        + " bufferInfo.presentationTimeUs " + bufferInfo.presentationTimeUs
                                        + " renderDelta " + renderDelta / 1000000 + " delay " + delay / 1000
                                        + " duration " +mVideoDuration);
                            }
                            lastRenderTime = System.nanoTime();
                            lastPts = bufferInfo.presentationTimeUs;

                            // A frame is drawn when its buffer is released with true. An empty
                            // buffer, such as the EOS one, is released without drawing.
                            videoDecoder.releaseOutputBuffer(outputBufferId, bufferInfo.size != 0);
                            videoOutputFrameCount++;
                            updateVideoProgress(bufferInfo.presentationTimeUs);

                            // After the preview frame the loop stops without reposting. play
                            // starts it again.
                            if (videoRenderOnce) {  //只渲染一帧
                                LogUtils.d("Video Decoder RenderOnce");
                                videoRenderOnce = false;
                                return;
                            }
                        } else {
                            Assertions.checkState(false);
                            videoDecoder.releaseOutputBuffer(outputBufferId, bufferInfo.size != 0);
                        }
                    }
                    // The EOS flag arrives on the last output buffer, whichever branch released
                    // that buffer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        videoOutputEOS = true;
                    }
                } else if (outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER &&
                        outputBufferId != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED &&
                        outputBufferId != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    LogUtils.e("unexpected info code: " + outputBufferId);
                }
            }

            // Reached only after both ends have seen end of stream, and the loop stops here. It
            // loops or reports the end only while playing. Looping goes through seek(0), which
            // posts seeks to both threads. The seek then raises the target to videoPlayLimitStart
            // when that limit is positive.
            if (videoOutputEOS && videoInputEOS) {
                if (videoOutputEOS && videoPlaying) {
                    if (mLoopPlay) {
                        if (mPlayerEventListener != null) {
                            mPlayerEventListener.onPlayInLoop();
                        }
                        seek(0); // loop play
                    } else {
                        LogUtils.d("Video Play to end, audioInputFrameCount " + videoInputFrameCount
                                + " audioOutputFrameCount " + videoOutputFrameCount);
                        if(VideoPlayer.this.mPlayerEventListener != null){
                            VideoPlayer.this.mPlayerEventListener.onPlayToEnd();
                        }
                    }
                }
            } else {
                // In every other state the loop stays alive by reposting. Pause, seek and deinit
                // break it by removing this message.
                videoDecoderHandler.sendEmptyMessage(MSG_VIDEO_DECODE);
            }
        }

        /**
         * Seeks only when the current position lies before the new start. Otherwise the new limit
         * applies only to later seeks.
         */
        private void resetVideoPlayStart() {
            videoPlayLimitStart = mPlayStart;
            if (videoPlayProgress < mPlayStart) {
                LogUtils.d("resetVideoPlayStart seekVideo " + videoPlayLimitStart + " " + videoPlayProgress);
                seekVideo(videoPlayLimitStart);
            } else {
                LogUtils.d("resetVideoPlayStart " + videoPlayLimitStart);
            }
        }

        /**
         * When the current position is past the new end, playback jumps back to the start limit,
         * not to the end.
         */
        private void resetVideoPlayEnd() {
            videoPlayLimitEnd = mPlayEnd;
            if (videoPlayProgress > mPlayEnd) {
                LogUtils.d("resetVideoPlayEnd seekVideo " + videoPlayLimitEnd + " " + videoPlayProgress);
                seekVideo(videoPlayLimitStart);
            } else {
                LogUtils.d("resetVideoPlayEnd " + videoPlayLimitEnd);
            }
        }

        /**
         * Copies both limits without seeking and without looking at the current position.
         */
        private void setVideoPlayRange() {
            videoPlayLimitStart = mPlayStart;
            videoPlayLimitEnd = mPlayEnd;
        }

        /**
         * Called for every output frame, whether it was dropped or rendered.
         */
        private void updateVideoProgress(long presentationTimeUs) {
            videoPlayProgress = presentationTimeUs;
            long videoAudioPtsDelta = presentationTimeUs - audioPlayPts;
            LogUtils.d("videoPlayer presentationTimeMs " + (presentationTimeUs / 1000)
                    + " videoAudioPtsDelta " + videoAudioPtsDelta / 1000 + " audioPlayPts " + audioPlayPts / 1000);

            // Reports every sixth output frame, counted after the increment, as a per-mille value
            // from 0 to 1000. Example: a PTS of 5,000,000 µs in a duration of 20,000,000 µs gives
            // 250.
            if (videoOutputFrameCount % 6 == 0) {
                int progress = (int) (presentationTimeUs * 1000 / videoDurationUs);
                if (mPlayerEventListener != null) {
                    mPlayerEventListener.onPlayProgress(progress);
                }
            }
        }
    }

    /**
     * The callback is bound to the new thread's looper. INIT is the first message queued, so the
     * codec is configured before any command posted later.
     */
    private void startVideoThread() {
        videoDecoderThread = new HandlerThread("VideoDecoder");
        videoDecoderThread.start();
        videoDecoderHandler = new Handler(videoDecoderThread.getLooper(), new VideoThreadCallback());
        videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_VIDEO_INIT);
    }

    /**
     * Blocks the caller until DE_INIT runs and quits the looper. Messages queued before DE_INIT
     * still run first.
     */
    private void stopVideoThread() {
        if( videoDecoderThread != null ){
            videoDecoderHandler.sendEmptyMessage(VideoThreadCallback.MSG_VIDEO_DE_INIT);
            LogUtils.d("VideoPlayeer stopVideoThread 1");
            try {
                videoDecoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtils.d("VideoPlayeer stopVideoThread 2");
            // Cleared only after the join, so from then on isDecoderReady sees the thread as gone.
            videoDecoderThread = null;
            videoDecoderHandler = null;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Audio Thread">
    private Handler audioDecoderHandler;
    /**
     * Non-null from startAudioThread to stopAudioThread. Every audio codec and AudioTrack call
     * happens on this thread.
     */
    private HandlerThread audioDecoderThread;

    /**
     * Owns the audio MediaCodec and the AudioTrack, and runs on audioDecoderThread. Unlike video,
     * decoding does not start at init: the loop begins with play or with a seek, and after an
     * audio seek, output waits until the video seek is done.
     */
    private class AudioThreadCallback implements Handler.Callback {
        public static final int MSG_AUDIO_INIT = 0;
        public static final int MSG_AUDIO_DE_INIT = 1;
        public static final int MSG_AUDIO_DECODE = 10;
        public static final int MSG_AUDIO_PAUSE = 11;
        public static final int MSG_AUDIO_PLAY = 12;
        public static final int MSG_AUDIO_SEEK = 13;
        public static final int MSG_SET_AUDIO_PLAY_START = 14;
        public static final int MSG_SET_AUDIO_PLAY_END = 15;
        public static final int MSG_SET_AUDIO_PLAY_LOOP = 16;
        public static final int MSG_SET_AUDIO_PLAY_RANGE = 17;

        /**
         * Taken from the demuxer at init and never released here.
         */
        private MediaExtractor audioExtractor;
        private MediaCodec audioDecoder;
        private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        private boolean audioInputEOS = false;
        private boolean audioOutputEOS = false;
        private boolean audioPlaying = false;
        /**
         * Same role as videoRenderStart: the nanoTime origin, where -1 means the next buffer sets
         * a new origin.
         */
        private long audioRenderStart = -1;
        private long audioInputFrameCount;
        private long audioOutputFrameCount;

        private long audioSeekPts = -1;
        private boolean audioSeeking = false;
        private long audioPlayProgress = 0;

        private long audioPlayLimitStart = -1;
        private long audioPlayLimitEnd = -1;

        /**
         * Created on the first PCM write, once the decoder's output format is known.
         */
        AudioTrack audioTrack;
        /**
         * Reused across writes and only ever grown.
         */
        byte[] pcmBuffer;

        private long lastPts;
        private long lastRenderTime;

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_AUDIO_INIT:
                    initAudioDecoder();
                    break;
                case MSG_AUDIO_DE_INIT:
                    deInitAudioDecoder();
                    break;
                case MSG_AUDIO_DECODE:
                    doAudioDecode();
                    break;
                case MSG_AUDIO_PLAY:
                    playAudio();
                    break;
                case MSG_AUDIO_PAUSE:
                    pauseAudio();
                    break;
                case MSG_AUDIO_SEEK:
                    seekAudio(seekOffset);
                    break;
                case MSG_SET_AUDIO_PLAY_START:
                    resetAudioPlayStart();
                    break;
                case MSG_SET_AUDIO_PLAY_END:
                    resetAudioPlayEnd();
                    break;
                case MSG_SET_AUDIO_PLAY_RANGE:
                    setAudioPlayRange();
                    break;
            }
            return true;
        }

        private void initAudioDecoder(){
            MediaFormat format = videoDemuxer.getAudioTrackFormat();
            String mime = format.getString(MediaFormat.KEY_MIME);
            audioExtractor = videoDemuxer.getAudioExtractor();

            if (audioPlayLimitStart == -1) {
                audioPlayLimitStart = 0;
            }
            if (audioPlayLimitEnd == -1) {
                // The default end limit is the audio track's own duration, not the video's.
                audioPlayLimitEnd = videoDemuxer.getAudioDuration();
            }
            LogUtils.d("initAudioDecoder audioPlayLimitStart " + audioPlayLimitStart + " audioPlayLimitEnd " + audioPlayLimitEnd);

            try {
                audioDecoder = MediaCodec.createDecoderByType(mime);
                // No surface is given, so decoded PCM is read back from the output buffers and
                // written to audioTrack.
                audioDecoder.configure(format, null, null, 0);
                audioDecoder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            audioInputEOS = false;
            audioOutputEOS = false;
            audioRenderStart = -1;
            audioPlaying = false;
            audioSeeking = false;
            audioInputFrameCount = 0;
            audioOutputFrameCount = 0;
            // Only a positive start limit triggers a seek, and that seek also starts the decode
            // loop. Otherwise decoding waits for play.
            if (audioPlayLimitStart > 0) {
                seekAudio(audioPlayLimitStart);
            }
        }

        private void deInitAudioDecoder() {
            // Pending messages are dropped before the codec and the track are released. Quitting
            // the looper lets stopAudioThread's join return.
            removeAllMsg(false);
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
                audioDecoder = null;
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            audioPlayProgress = 0;
            audioPlayLimitStart =  -1;
            audioPlayLimitEnd = -1;
            audioDecoderThread.quit();
        }

        /**
         * Runs one step of the audio pipeline: one input sample and one output buffer at most. It
         * then reposts itself until both ends reach end of stream or a branch returns early.
         */
        private void doAudioDecode() {
            status();
            if (!audioInputEOS) {
                int inputBufferId = audioDecoder.dequeueInputBuffer(2000);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = audioDecoder.getInputBuffer(inputBufferId);
                    int sampleSize = audioExtractor.readSampleData(inputBuffer, 0);
                    long presentationTimeUs = audioExtractor.getSampleTime();

                    // Unlike the video check, an end limit of 0 or less turns this check off.
                    if (audioPlayLimitEnd > 0 && presentationTimeUs >= audioPlayLimitEnd) { //判断是否到头了
                        audioInputEOS = true;
                        LogUtils.e("Audio Input Done, to limit end!");
                    }

                    if (sampleSize < 0) {
                        audioInputEOS = true;
                        LogUtils.d("Audio Input Done, to file end");
                        sampleSize = 0;
                    }

                    audioInputFrameCount++;
                    audioDecoder.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs,
                            audioInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    audioExtractor.advance();
                }
            }

            // Output is drained unless audio has reached its seek target while video has not. This
            // holds audio at the seek position until both streams are there.
            if (!audioOutputEOS && (!audioSeeking || !audioSeekDone || videoSeekDone)) {
                // Once both seeks are done, audio goes back to normal output. audioSeeking is
                // cleared only here, never in the seek branch below.
                if (audioSeeking && audioSeekDone && videoSeekDone) {
                    audioSeeking = false;
                }
                int outputBufferId = audioDecoder.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferId >= 0) {
                    long presentationTimeNs = bufferInfo.presentationTimeUs * 1000; //ns
                    if (audioSeeking) {
                        LogUtils.e("audioSeeking");
                        // Buffers before the target are released unplayed, but they still move
                        // audioPlayPts forward.
                        if (audioSeekPts > bufferInfo.presentationTimeUs) {
                            LogUtils.d("audio audioSeeking adjust audioSeekPts " + audioSeekPts + " bufferInfo.presentationTimeUs " + bufferInfo.presentationTimeUs);
                            audioDecoder.releaseOutputBuffer(outputBufferId, false);
                            audioOutputFrameCount++;
                            updateAudioPlayProgress(bufferInfo.presentationTimeUs);
                        } else {
                            LogUtils.d("audio audioSeeking adjust end! audioInputFrameCount " + audioInputFrameCount
                                    + " audioOutputFrameCount " + audioOutputFrameCount
                                    + " bufferInfo.presentationTimeUs " + bufferInfo.presentationTimeUs);
                            // The target buffer is released unplayed as well. Sound resumes with
                            // the next buffers, once both seeks are done and playback is running.
                            audioDecoder.releaseOutputBuffer(outputBufferId, false);
                            audioOutputFrameCount++;
                            updateAudioPlayProgress(bufferInfo.presentationTimeUs);

                            // Seek percent for audio is computed against the audio duration.
                            // Example: 4,000,000 µs out of 16,000,000 µs gives 25.
                            int percent = (int) (bufferInfo.presentationTimeUs * 100 / videoDemuxer.getAudioDuration());
                            onSeekDone(percent,false);
                            // While paused, the loop stops here, skipping the EOS check and the
                            // repost. play starts it again.
                            if (!audioPlaying) {
                                return;
                            }
                        }
                    } else {
                        if (audioPlaying) {
                            // Uses the same clock scheme as video: the first buffer sets the
                            // origin, and each later buffer waits until origin plus PTS.
                            if (audioRenderStart == -1) {
                                audioRenderStart = System.nanoTime() - presentationTimeNs;
                            }
                            long delay = audioRenderStart + presentationTimeNs - System.nanoTime();
                            if (delay / 1000000 > 0) {
                                try {
                                    Thread.sleep(delay / 1000000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (audioOutputFrameCount == 0) {
                                LogUtils.d("audio Decoder start output," + " audioInputFrameCount " + audioInputFrameCount
                                        + " audioOutputFrameCount " + audioOutputFrameCount);
                            }
                            audioOutputFrameCount++;
                            // Copies the PCM out of the codec buffer before it is released, a few
                            // lines below.
                            pushPCMBuffer(audioDecoder.getOutputBuffer(outputBufferId), bufferInfo);
                            updateAudioPlayProgress(bufferInfo.presentationTimeUs);

                            if (lastRenderTime != 0) {
                                long ptsDelta = bufferInfo.presentationTimeUs - lastPts;
                                long renderDelta = System.nanoTime() - lastRenderTime;
                                LogUtils.d("Audio Decoder output"
                                        + ", audioInputFrameCount " + audioInputFrameCount + " audioOutputFrameCount " + audioOutputFrameCount
                                        + " ptsDelta " + ptsDelta / 1000
                                        + " audioPlayProgress " + audioPlayProgress
                                        + " renderDelta " + renderDelta / 1000000 + " delay " + delay / 1000);

                            }

                            lastRenderTime = System.nanoTime();
                            lastPts = bufferInfo.presentationTimeUs;
                            audioDecoder.releaseOutputBuffer(outputBufferId, false);
                        } else {
                            LogUtils.e("Other status " + status());
                            audioDecoder.releaseOutputBuffer(outputBufferId, false);
                        }
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        audioOutputEOS = true;
                    }
                }else if (outputBufferId != MediaCodec.INFO_TRY_AGAIN_LATER &&
                        outputBufferId != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED &&
                        outputBufferId != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    LogUtils.e("unexpected info code: " + outputBufferId);
                }
            }

            // At end of stream the audio loop stops without calling the listener. End and loop
            // events come only from the video thread.
            if (audioOutputEOS && audioInputEOS) {
                LogUtils.d("Audio Play to end, audioInputFrameCount " + audioInputFrameCount
                        + " audioOutputFrameCount " + audioOutputFrameCount);
            } else {
                audioDecoderHandler.sendEmptyMessage(MSG_AUDIO_DECODE);
            }
        }

        /**
         * Publishes the position through audioPlayPts, which the video thread uses to measure its
         * lead over audio.
         */
        private void updateAudioPlayProgress(long presentationTimeUs) {
            audioPlayProgress = presentationTimeUs;
            audioPlayPts = audioPlayProgress;
            LogUtils.d("audioPlayer presentationTimeMs " + (presentationTimeUs / 1000));
        }

        private String status() {
            String s = "Audio status"
                    + " audioInputEOS " + audioInputEOS + " audioOutputEOS " + audioOutputEOS
                    + " audioRenderStart " + audioRenderStart + " audioInputFrameCount " + audioInputFrameCount
                    + " audioOutputFrameCount " + audioOutputFrameCount + " audioPlayProgress " + audioPlayProgress
                    + " audioPlayLimitStart " + audioPlayLimitStart + " audioPlayLimitEnd " + audioPlayLimitEnd
                    + " audioSeeking " + audioSeeking + " audioPlaying " + audioPlaying;
            return s;
        }

        /**
         * Clearing both EOS flags lets the loop run again after a previous end. The extractor
         * keeps its current position.
         */
        private void playAudio() {
            if (!audioPlaying) {
                audioRenderStart = -1;
                audioPlaying = true;

                audioInputEOS = false;
                audioOutputEOS = false;

                synchronized (mLock) {
                    audioPlayed = true;
                    if (audioPlayed && videoPlayed && mPlayerEventListener != null) {
                        mPlayerEventListener.onPlay();
                    }
                }

                audioInputFrameCount = 0;
                audioOutputFrameCount = 0;
                LogUtils.d("playAudio audio "  + status());
                audioDecoderHandler.sendEmptyMessage(MSG_AUDIO_DECODE);
            }
        }

        /**
         * Same pattern as the video pause: queued messages are dropped, which stops the loop, and
         * the shared flag is set before onPaused.
         */
        private void pauseAudio() {
            if (audioPlaying) {
                audioPlaying = false;
                removeAllMsg(false);
                audioPaused = true;
                onPaused();
                LogUtils.d("pauseAudio audio");
            }
        }

        /**
         * Same rule as the video version: a seek dropped by pause or deinit is reported as failed,
         * while a seek replacing another seek drops it silently.
         */
        public void removeAllMsg(boolean seek) {
            LogUtils.d("remove All Audio Message");
            audioDecoderHandler.removeMessages(MSG_AUDIO_INIT);
            audioDecoderHandler.removeMessages(MSG_AUDIO_DECODE);
            audioDecoderHandler.removeMessages(MSG_AUDIO_PAUSE);
            audioDecoderHandler.removeMessages(MSG_AUDIO_PLAY);
            if(audioDecoderHandler.hasMessages(MSG_AUDIO_SEEK) && !seek)
                onSeekFailed(false);
            audioDecoderHandler.removeMessages(MSG_AUDIO_SEEK);
        }

        /**
         * Unlike seekVideo, this does not log its own duration, and it uses the nearest sync
         * sample instead of the previous one.
         */
        private void seekAudio(long offset) {
            removeAllMsg(true);

            // Holds the audio track duration, which is used only in the log.
            long videoDurationUs = videoDemuxer.getAudioDuration();
            audioSeekPts = offset;
            if (audioPlayLimitStart > 0 && audioSeekPts < audioPlayLimitStart) {
                audioSeekPts = audioPlayLimitStart;
            }
            if (audioPlayLimitEnd > 0 && audioSeekPts > audioPlayLimitEnd) {
                audioSeekPts = audioPlayLimitEnd;
            }
            // Goes to the nearest sync sample on either side of the target. If that sample lies
            // after the target, the first output buffer already ends the seek.
            audioExtractor.seekTo(audioSeekPts, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long realSeekTo =  audioExtractor.getSampleTime();
            LogUtils.d( "Command seekAudio "
                    + " audioSeekPts " + audioSeekPts / 1000 + " videoDurationUs " + videoDurationUs  + " realSeekTo " + realSeekTo);

            audioRenderStart = -1;
            audioInputEOS = false;
            // Flushing discards buffers from the old position. The flags and counters restart with
            // it.
            audioDecoder.flush();
            audioOutputEOS = false;
            audioInputFrameCount = 0;
            audioOutputFrameCount = 0;
            audioSeeking = true;

            synchronized (mLock) {
                audioSeekDone = false;
                audioSeekDoneUnreported = false;
            }

            // Starts the loop even while paused, so the decoder can reach the target and report
            // seek done.
            audioDecoderHandler.sendEmptyMessage(MSG_AUDIO_DECODE);
        }

        /**
         * Seeks forward only when the current position lies before the new start.
         */
        private void resetAudioPlayStart() {
            audioPlayLimitStart = mPlayStart;
            if (audioPlayProgress < mPlayStart) {
                seekAudio(mPlayStart);
            }
            LogUtils.d("resetAudioPlayStart " + audioPlayLimitStart);
        }

        /**
         * Clamps the end to the audio duration. A position already past the new end jumps back to
         * the start limit.
         */
        private void resetAudioPlayEnd() {
            audioPlayLimitEnd = mPlayEnd;
            if (audioPlayLimitEnd > videoDemuxer.getAudioDuration()) {
                audioPlayLimitEnd = videoDemuxer.getAudioDuration();
            }
            if (audioPlayProgress > audioPlayLimitEnd) {
                seekAudio(audioPlayLimitStart);
            }
            LogUtils.d( "resetAudioPlayEnd " + audioPlayLimitEnd);
        }

        /**
         * Unlike resetAudioPlayEnd, this copies the end without clamping it to the audio duration.
         */
        private void setAudioPlayRange(){
            audioPlayLimitStart = mPlayStart;
            audioPlayLimitEnd = mPlayEnd;
        }

        /**
         * Copies the valid bytes of the codec's output buffer, from offset to offset plus size,
         * into pcmBuffer and writes them to audioTrack.
         */
        private void pushPCMBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // The array grows to the largest buffer seen so far. Smaller buffers reuse it, and
            // only its first info.size bytes are used.
            if (pcmBuffer == null || pcmBuffer.length < info.size) {
                pcmBuffer = new byte[info.size];
            }
            {
                ((Buffer) buffer).position(info.offset);
                ((Buffer) buffer).limit(info.offset + info.size);
                // position and limit are set through the Buffer type, so those calls resolve to
                // the base-class methods on every runtime. get then copies exactly info.size
                // bytes.
                buffer.get(pcmBuffer, 0, info.size);

                if (audioTrack == null) {
                    // The first write creates and starts the track, using the decoder's current
                    // output format.
                    createStreamModeAudioTrack();
                }
                audioTrack.write(pcmBuffer, 0, info.size);
                LogUtils.d("AudioPlayer", "pushPCMBuffer " + info.size + " buffer size " + info.size +
                        " buffer offset " + info.offset);
            }
        }

        /**
         * Output is 16-bit PCM at the file's sample rate, mono or stereo as the decoder outputs.
         * The buffer is at least 4096 bytes, that is 1024 stereo frames, or about 23 ms at
         * 44100 Hz, and never below minBufsize.
         */
        private void createStreamModeAudioTrack() {
            if (audioTrack == null) {
                // A channel count of 1 gives mono. Any other count, including more than two, is
                // treated as stereo.
                int channelConfig = audioDecoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                        ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                // The sample rate comes from the demuxer's track format, not from the decoder's
                // output format.
                int minBufsize = AudioTrack.getMinBufferSize(videoDemuxer.getAudioSamplerate(),
                        channelConfig, AudioFormat.ENCODING_PCM_16BIT);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, videoDemuxer.getAudioSamplerate(),
                        channelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufsize, 4096), AudioTrack.MODE_STREAM);
                // The track is started before the first write, so in stream mode written data
                // plays as it arrives.
                audioTrack.play();
                LogUtils.d("AudioPlayer", "createStreamModeAudioTrack bufferSize " + minBufsize);
            }
        }
    }

    /**
     * INIT is the first message queued, so the codec exists before any play, seek or range message
     * is handled.
     */
    private void startAudioThread() {
        audioDecoderThread = new HandlerThread("AudioDecoder");
        audioDecoderThread.start();
        audioDecoderHandler = new Handler(audioDecoderThread.getLooper(), new AudioThreadCallback());
        audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_AUDIO_INIT);
    }

    /**
     * Blocks until DE_INIT has run and the looper has quit. Then the handler is cleared so that
     * isDecoderReady turns false.
     */
    private void stopAudioThread() {
        if( audioDecoderThread != null ){
            audioDecoderHandler.sendEmptyMessage(AudioThreadCallback.MSG_AUDIO_DE_INIT);
            LogUtils.d("VideoPlayeer stopAudioThread 1");
            try {
                audioDecoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtils.d("VideoPlayeer stopAudioThread 2");
            audioDecoderThread = null;
            audioDecoderHandler = null;
        }
    }
    //</editor-fold>

    private void onSeekDone(final int percent, boolean isVideo) {
        // Called from both decoder threads. Each call marks its own stream done. The listener gets
        // one onSeekDone, carrying the percent of whichever stream finished second, and the
        // unreported pair resets for the next seek. The done flags stay set for the audio output
        // gate.
        synchronized (mLock) {
            if(isVideo){
                videoSeekDoneUnreported = true;
                videoSeekDone = true;
            }else{
                audioSeekDoneUnreported = true;
                audioSeekDone = true;
            }
            if (videoSeekDoneUnreported && audioSeekDoneUnreported) {
                if (mPlayerEventListener != null) {
                    mPlayerEventListener.onSeekDone(percent);
                }
                videoSeekDoneUnreported = false;
                audioSeekDoneUnreported = false;
            }
        }
    }

    /**
     * Called directly on whichever thread dropped a queued seek, without mLock. A seek dropped on
     * both threads is reported twice.
     */
    private void onSeekFailed(boolean isVideo) {
        if (mPlayerEventListener != null) {
            mPlayerEventListener.onSeekFailed();
        }
    }

    /**
     * Reports once both threads have paused, then resets the pair for the next pause.
     */
    private void onPaused() {
        synchronized (mLock) {

            if((audioPaused && videoPaused)) {
                if (mPlayerEventListener != null) {
                    mPlayerEventListener.onPaused();
                }
                audioPaused = false;
                videoPaused = false;
            }
        }
    }
}
