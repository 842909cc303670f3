/*
 * Plays one audio source for a Media owner in one of two modes, chosen by useExoplayer. When the
 * flag is set, play, pause, stop and track-info updates become service request messages sent
 * through media, and handleServiceMessage turns the service's replies back into callbacks. When it
 * is clear, play starts a thread running run, which opens the source with a MediaExtractor,
 * decodes it with a MediaCodec and writes PCM into an AudioTrack until end of stream, a stop,
 * backgrounding, ten empty passes or a network countdown ends the loop. The caller's thread and
 * the decode thread share the request flags and the state field, and pausing and resuming meet
 * through this object's monitor. A setDataSource call must come before play, since it sets the
 * source that prepare opens.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The run method is the body of the decode thread that play starts in local mode, and every state
 * change reaches media only through onAudioStateChange.
 */
public class MXAudioPlayer extends MediaItem implements Runnable {

    private final String LOG_TAG = "MXAudioPlayer";

    private MediaExtractor extractor;
    /**
     * Wait in microseconds passed to both dequeue calls, so each decode pass blocks for at most
     * about 1 ms per buffer request.
     */
    private final long kTimeOutUs = 1000;
    private final long kNetworkTimeIntervalMs = 5000;
    /**
     * Number of loop passes allowed after a disconnect. Starting from 40, checkNetworkBuffer
     * decrements once per pass and the 41st call takes it to -1, which stops playback.
     */
    private final long kNetworkBufferInputs = 8 * 5;

    private String sourcePath = null;
    private int sourceRawResId = -1;
    /**
     * When true, sendServiceRequest forwards messages and play, pause and stop act through the
     * service; when false, sendServiceRequest does nothing and playback runs on the local decode
     * thread.
     */
    private boolean useExoplayer = true;

    private boolean isExternal = false;
    private boolean requestStop = false;
    /**
     * A value of -1 means no countdown; zero or more is the number of passes left before
     * checkNetworkBuffer stops playback.
     */
    private long requestNetworkStop = -1;
    private boolean requestPause = false;
    private boolean requestRelease = false;
    /**
     * Set only by prepare after a successful format read, and cleared by releaseBuffer and reset,
     * so each decode run after a finished one opens the source again.
     */
    private boolean prepared = false;

    /**
     * Set by onAppPause only in the disabled background mode; it ends the decode loop on its next
     * check.
     */
    private boolean inBackground = false;
    /**
     * Records that an audio interruption paused active playback, so onAudioResumedForPlayer knows
     * whether to restart it.
     */
    private boolean interruptedWhilePlaying = false;


    static final int UIBackgroundModeDisabled = 0;
    static final int UIBackgroundModeActive = 1;
    private int backgroundMode = UIBackgroundModeActive;

    /**
     * Holds the last state forwarded to media; isPlaying, isActive and play all branch on it.
     */
    private int state = MediaConstants.MEDIA_STATE_NONE;
    public boolean autoResume = true;
    public boolean autoReconnect = true;

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private MXAudioNetworkChangeReceiver networkChangeReceiver;
    private Context context;

    private Media media;
    private MediaMetadataRetriever metaRetriever;
    private AudioTrack audioTrack;

    private String mime = null;
    private int sampleRate = 0;
    private int channels = 0;
    private int bitRate = 0;
    private long presentationTimeUs = 0;
    private long duration = 0;

    private MediaFormat format;
    private MediaCodec decoder;
    /**
     * Decoder buffer arrays indexed by the values returned from dequeueInputBuffer and
     * dequeueOutputBuffer; outputBuffers is re-read when the decoder reports its output buffers
     * changed.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private boolean sawInputEOS = false;
    private boolean sawOutputEOS = false;
    private int noOutputCounter = 0;
    /**
     * Upper bound on consecutive decode passes with no non-empty output before the loop gives up.
     */
    private final int noOutputCounterLimit = 10;

    private String trackTitle;
    private String trackArtist;
    private String trackArtwork;
    /**
     * Last title and artist sent to the service; createMessageForService compares the pending
     * values against these to skip duplicate track-info messages.
     */
    private String currentTrackTitle;
    private String currentTrackArtist;

    private HashMap<Integer, Object> trackInfo = new HashMap<>();
    /**
     * Set by onAppPause and cleared by onAppResume; run polls it before starting when background
     * resume is off.
     */
    private boolean pausedActivity = false;

    /**
     * A null media throws at once, as every callback forwards to it. Title and artist start empty,
     * so a track-info request made before any title or artist is set finds them equal and builds
     * no message.
     */
    public MXAudioPlayer(Media media, Context context, int backgroundMode) {
        if (media==null) throw new RuntimeException();
        this.media = media;
        this.context = context;
        this.backgroundMode = backgroundMode;
        currentTrackTitle = "";
        trackTitle = "";
        currentTrackArtist = "";
        trackArtist = "";
        trackArtwork = null;
    }

    /**
     * Uses the active background mode, so onAppPause leaves a running decode loop alone.
     */
    public MXAudioPlayer(Media media, Context context) {
        this(media, context, MXAudioPlayer.UIBackgroundModeActive);
    }

    /**
     * Calls reset first, so the previous source's extractor is released and its network receiver
     * unregistered before a new one is registered. The create-stream request is sent after
     * sourcePath is set because createMessageForService only builds that message when a path is
     * present.
     */
    public void setDataSource(String src, boolean useExoplayer) {
        this.useExoplayer = useExoplayer;
        this.reset();

        sourcePath = src;
        isExternal = sourcePath.indexOf("http", 0) > -1;
        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_CREATE_STREAM);

        if (isExternal) {
            // These callbacks only move the countdown: a disconnect arms it at
            // kNetworkBufferInputs and a reconnect cancels it before it reaches -1. The decode
            // thread reads the field on each pass in checkNetworkBuffer.
            networkChangeReceiver = new MXAudioNetworkChangeReceiver() {
                @Override
                public void onConnected() {
                    requestNetworkStop = -1;
                }

                @Override
                public void onDisconnected() {
                    requestNetworkStop = kNetworkBufferInputs;
                }
            };
            // The receiver exists only for network sources and is unregistered in reset.
            context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        Log.d(LOG_TAG, "[MXAudioPlayer] setDataSource: sourcePath="+src);
    }

    /**
     * Leaves useExoplayer as it was, sends no create-stream request and registers no receiver;
     * prepare opens this resource because reset leaves sourcePath null.
     */
    public void setDataSource(int resId) {
        this.reset();
        sourceRawResId = resId;
    }

    /**
     * Returns an empty string whatever the source.
     */
    public String getUrl() {
        return "";
    }

    public void setTrackInfo(int key, Object value) {
        trackInfo.put(key, value);
    }

    /**
     * Buffering and playing count as playing. isActive adds paused and prepared.
     */
    public boolean isPlaying() {
        return state == MediaConstants.MEDIA_STATE_PLAYING || state == MediaConstants.MEDIA_STATE_BUFFERING;
    }

    /**
     * Adds paused and prepared to the playing states; release uses it to decide whether the decode
     * thread still needs to do the reset.
     */
    public boolean isActive() {
        return state == MediaConstants.MEDIA_STATE_PLAYING || state == MediaConstants.MEDIA_STATE_BUFFERING || state == MediaConstants.MEDIA_STATE_PAUSED || state == MediaConstants.MEDIA_STATE_PREPARED;
    }

    /**
     * notify must be called while holding the monitor, which the synchronized modifier provides;
     * this wakes a thread blocked in pauseThread.
     */
    synchronized void syncNotify() {
        notify();
    }

    /**
     * Blocks the decode thread while requestPause is set. play() and stop() clear the flag and
     * call syncNotify to wake it. The loop form re-checks the flag after spurious wakeups, and the
     * pause notification is only sent when the state is not already paused.
     */
    synchronized void pauseThread() {
        while(requestPause) {
            if (state != MediaConstants.MEDIA_STATE_PAUSED) {
                sendServiceRequest(MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST);
                onAudioStateChange(MediaConstants.MEDIA_STATE_PAUSED, this);
                Log.d(LOG_TAG, "stream is paused...");
            }
            try {
                wait();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the local decode session: optional wait for the app to return, prepare, build decoder
     * and AudioTrack, loop over input and output, then tear down and report why it ended.
     */
    public void run() {
        // Raises the thread to audio priority so decoding keeps up with AudioTrack playback.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // With background resume enabled, the wait below is skipped and decoding starts even while
        // the app is paused.
        if (! this.isEnableResumeInBackground()) {
            long timeNow = System.currentTimeMillis();
            long timeExpired = timeNow + 5 * 60 * 1000;

            // Without background resume, waits up to 5 minutes (300000 ms), checking once a
            // second, for onAppResume to clear pausedActivity. If the wait times out, playback is
            // abandoned and the state is set to stopped.
            while (pausedActivity && timeNow < timeExpired) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {

                }
                timeNow = System.currentTimeMillis();
            }
            // If pausedActivity was already false the loop never runs and timeNow stays below the
            // limit, so playback continues.
            if (timeNow >= timeExpired) {
                requestStop = true;
                onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, this);
                return;
            }
        }

        // Prepare runs only when needed; releaseBuffer clears prepared at the end of each run, so
        // a later play reopens the source.
        if (!prepared) {
            this.prepare();
        }

        // Prepare has already reported its own error in this case, so only the stopped state is
        // added here.
        if (!prepared) {
            requestStop = true;
            onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, this);
        } else {
            onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING, this);
            try {
                // The mime type comes from track 0 in prepare; a codec that cannot be created ends
                // the run with a decoder error before any AudioTrack exists.
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (Exception e) {
                onAudioError(MediaConstants.MEDIA_ERROR_FILE_DECODER_CREATION_FAILED, this);
                onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, this);
                return;
            }
            // No surface, no crypto and flag 0 configure the codec as a decoder for the extracted
            // format.
            decoder.configure(format, null, null, 0);
            decoder.start();

            // Input and output arrays are fetched after start, as the codec provides them only
            // once started.
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();

            // One channel maps to mono; any other count, such as 6, is played as stereo.
            int channelConfiguration =
                    channels == 1 ?
                            AudioFormat.CHANNEL_OUT_MONO :
                            AudioFormat.CHANNEL_OUT_STEREO;

            // The AudioTrack is sized at the minimum buffer for 16-bit PCM. In stream mode a
            // byte-array write blocks until the data is queued, which paces the decode loop to
            // playback speed.
            int minSize = AudioTrack.getMinBufferSize( sampleRate, channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT );

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM );
            audioTrack.play();
            // Selects track 0, the same track whose format prepare read; readSampleData returns
            // data only from selected tracks.
            extractor.selectTrack(0);

            // End-of-stream flags and the empty-pass counter are reset for each run, as a previous
            // run may have left them set.
            bufferInfo = new MediaCodec.BufferInfo();
            sawOutputEOS = false;
            sawInputEOS = false;
            noOutputCounter = 0;

            updateNowPlaying();
            sendServiceRequest(MediaConstants.MESSAGE_START_PLAYING_REQUEST);
            onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING, this);
            // The loop ends on decoder end of stream, ten empty passes, a stop request (from stop
            // or the network countdown) or backgrounding with background mode disabled.
            while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit && !requestStop && !inBackground) {
                // Blocks here while paused, before any further decoding.
                pauseThread();
                // Incremented before the decode step so that bufferOutputStream can reset it to 0
                // when the decoder yields a non-empty chunk. Ten empty passes in a row end
                // playback with the audio-data-not-found error.
                noOutputCounter++;
                // read a buffer before feeding it to the decoder
                bufferInputStream();
                bufferOutputStream();
                checkNetworkBuffer();
            }
            Log.d(LOG_TAG, "stream has stopped...");
            // Releases the decoder and AudioTrack; the extractor is kept unless a release was
            // requested.
            releaseBuffer();

            // requestRelease is set by release when the decode thread was still active, so reset
            // happens here after the codec is no longer in use.
            if (requestRelease) {
                this.reset();
            }

            sendServiceRequest(MediaConstants.MESSAGE_STOP_PLAYING_REQUEST);
            updateNowPlaying();
            onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, this);
            // requestStop stays set after the run, so a later play must clear it, which it does
            // before starting a new thread.
            requestStop = true;
            requestRelease = false;
            // A countdown that was still running means the loop left for another reason. Clearing
            // it, along with the counter, keeps a stale countdown from carrying into the next run
            // and stops this exit from being reported as no audio data.
            if (requestNetworkStop >= 0) {
                requestNetworkStop = -1;
                noOutputCounter = 0;
            }
            // Ten empty passes are reported as missing audio data; any other exit, including end
            // of stream and an explicit stop, is reported as a normal stop.
            if (noOutputCounter >= noOutputCounterLimit) onAudioError(MediaConstants.MEDIA_ERROR_AUDIO_DATA_NOT_FOUND, this);
            else onAudioStoppedForPlayer(this);

            // reset the timer
            onAudioProgress(0, 0, (duration / 1000), this);
        }
    }

    /**
     * Opens the source in a new extractor, reads track 0's format and fills mime, sampleRate,
     * channels, bitRate and duration. It sets prepared only when the track is audio; each early
     * return leaves prepared false after reporting an error.
     */
    private void prepare() {
        Log.d(LOG_TAG, "[MXAudioPlayer] prepare");
        // A leftover extractor from an earlier run is released before a new one replaces it.
        if (extractor != null) extractor.release();
        extractor = new MediaExtractor();
        try {
            if (sourcePath != null) {
                // A network source fails with the connection error before opening if there is no
                // active connected network.
                if (isExternal && !this.isConnected()) {
                    onAudioError(MediaConstants.MEDIA_ERROR_NETWORK_CONNECTION_FAILED, this);
                    return;
                }
                onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING, this);
                extractor.setDataSource(sourcePath);
            } else {
                // Neither a path nor a resource id is set, so there is nothing to open.
                if (sourceRawResId==-1) {
                    onAudioError(MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED, this);
                    return;
                }
                onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING, this);
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(sourceRawResId);
                // The descriptor is closed once the extractor has taken it, or failed to, as the
                // extractor keeps its own reference.
                try {
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                } finally {
                    afd.close();
                }
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "IOException:" + ex.getMessage());
            onAudioError(MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED, this);
            return;
        }

        Log.d(LOG_TAG, "[MXAudioPlayer] prepare.format");
        try {
            Log.d(LOG_TAG, "[MXAudioPlayer] prepare.getTrackFormat");
            // Track 0 is taken as the audio track; run selects the same index.
            format = extractor.getTrackFormat(0);
            mime = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                duration = format.getLong(MediaFormat.KEY_DURATION);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Couldn't read stream format: " + ex.getMessage());
            // Without a mime type the decoder cannot be created, so preparation ends here. When
            // the mime type was read before the failure, the error is reported and preparation
            // goes on with the values read so far.
            if (mime==null) {
                onAudioError(MediaConstants.MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED, this);
                return;
            }
            onAudioError(MediaConstants.MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED, this);
        }

        // The format's duration is in microseconds and is sent in milliseconds, so 180000000
        // becomes 180000.
        onAudioStreamInfo(mime, sampleRate, channels, duration / 1000, this);
        onAudioProgress(0, 0, duration / 1000, this);

        // Only a MIME type beginning with "audio/" marks the source prepared, so a video track at
        // index 0 is rejected as not supported.
        if (format!=null && mime.startsWith("audio/")) {
            prepared = true;
        } else {
            onAudioError(MediaConstants.MEDIA_ERROR_FILE_STREAM_NOT_SUPPORTED, this);
        }
    }

    /**
     * Feeds at most one compressed sample per pass into the decoder, reporting progress from the
     * sample's time, and queues an empty end-of-stream buffer once the extractor runs out.
     */
    private void bufferInputStream() {
        if (!sawInputEOS) {
            int inputBufIndex = decoder.dequeueInputBuffer(kTimeOutUs);

            if (inputBufIndex >= 0) {
                ByteBuffer dstBuf = inputBuffers[inputBufIndex];
                // A negative size means no more samples; the size is then set to 0 so the
                // end-of-stream buffer carries no data.
                int sampleSize = extractor.readSampleData(dstBuf, 0);
                if (sampleSize < 0) {
                    sawInputEOS = true;
                    sampleSize = 0;
                    Log.d(LOG_TAG, "We reached the end of the input");
                    // Reports 100 percent with the current position equal to the total.
                    if (duration>0) onAudioProgress(100, duration / 1000, (duration / 1000), this);
                } else {
                    presentationTimeUs = extractor.getSampleTime();
                    // Percent is computed in long arithmetic: a sample at 90000000 microseconds in
                    // a 180000000 microsecond track gives 50 percent, 90000 ms of 180000 ms.
                    if (duration>0) onAudioProgress(duration==0 ? 0 : (int)(100 * presentationTimeUs / duration), (presentationTimeUs / 1000), (duration / 1000), this);
                }

                try {
                    // The end-of-stream flag is attached only to the final empty buffer; a failed
                    // enqueue is reported but does not stop the loop.
                    decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                } catch (IllegalStateException ex) {
                    Log.e(LOG_TAG, "IllegalStateException: " + ex.getMessage());
                    onAudioError(MediaConstants.MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED, this);
                } catch(Exception ex) {
                    Log.e(LOG_TAG, "Exception: " + ex.getMessage());
                    onAudioError(MediaConstants.MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED, this);
                }

                // Advancing only while input remains keeps the extractor from moving past the end
                // after the last sample is queued.
                if (!sawInputEOS) {
                    extractor.advance();
                }

            } else {
                // A negative index means no input buffer freed up within the timeout; the
                // extractor has not advanced, so the same sample is read on the next pass.
                Log.e(LOG_TAG, "No valid input data found: " + inputBufIndex);
            }
        }
    }

    /**
     * Takes at most one decoded buffer per pass, copies its PCM into the AudioTrack, returns the
     * buffer to the codec and handles the decoder's informational codes.
     */
    private void bufferOutputStream() {
        int res = decoder.dequeueOutputBuffer(bufferInfo, kTimeOutUs);
        if (res >= 0) {
            // A non-empty output resets the counter that run raised before this pass, so only
            // consecutive empty passes count toward the limit.
            if (bufferInfo.size > 0) { noOutputCounter = 0; }
            int outputBufIndex = res;
            ByteBuffer buf = outputBuffers[outputBufIndex];
            // Copies exactly bufferInfo.size bytes from the buffer's current position so the
            // codec's buffer can be given back right away.
            final byte[] chunk = new byte[bufferInfo.size];
            buf.get(chunk);
            ((Buffer) buf).clear();
            // Empty buffers, such as a bare end-of-stream buffer, are not written and do not
            // change the state.
            if(chunk.length > 0){
                audioTrack.write(chunk, 0, chunk.length);

                // The now-playing update is sent only when moving into the playing state from
                // another one, such as after buffering or a pause.
                if (state != MediaConstants.MEDIA_STATE_PLAYING) {
                    this.updateNowPlaying();
                }
                sendServiceRequest(MediaConstants.MESSAGE_START_PLAYING_REQUEST);
                onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING, this);
            }
            try {
                decoder.releaseOutputBuffer(outputBufIndex, false);
            } catch (IllegalStateException ex) {
                Log.e(LOG_TAG, "IllegalStateException: " + ex.getMessage());
                onAudioError(MediaConstants.MEDIA_ERROR_AUDIO_BUFFER_RELEASE_FAILED, this);
            }

            // The end-of-stream flag is checked after the buffer is released so its last data
            // still reaches the AudioTrack.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                sawOutputEOS = true;
                Log.d(LOG_TAG, "We reached the end of the output");
            }
        } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d(LOG_TAG, "Output buffers timed out. Retries left: " + (noOutputCounterLimit - noOutputCounter));
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = decoder.getOutputFormat();
            Log.d(LOG_TAG, "Output format has changed to " + newFormat);
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Later output indexes refer to the new array, so the cached one is replaced.
            outputBuffers = decoder.getOutputBuffers();
            Log.d(LOG_TAG, "Output buffers have changed");
        } else {
            Log.d(LOG_TAG, "dequeueOutputBuffer returned " + res);
        }
    }

    /**
     * Counts down one step per loop pass while a disconnect countdown is armed, and stops playback
     * with a network error when it passes zero.
     */
    private void checkNetworkBuffer() {
        if (requestNetworkStop>=0) {
            Log.d(LOG_TAG, "checkNetworkBuffer:"+requestNetworkStop);
            requestNetworkStop -= 1;
            if (requestNetworkStop<0) {
                requestStop = true;
                onAudioError(MediaConstants.MEDIA_ERROR_NETWORK_CONNECTION_FAILED, this);
                // Cleared so that the exit path in run reports the network error here and not a
                // no-output error.
                noOutputCounter = 0;
            }
        }
    }

    /**
     * Stops the codec before releasing it and flushes the AudioTrack so queued audio is dropped,
     * not played after the stop.
     */
    private void releaseBuffer() {
        if(decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }

        if(audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        // prepared is cleared only when a format was set, which ties it to a completed prepare.
        if (format!= null) {
            format = null;
            prepared = false;
        }
    }

    /**
     * Clears the source and every stream property, releases the extractor and unregisters the
     * network receiver. The decoder, AudioTrack, state and request flags are left as they are.
     */
    private void reset() {
        sourcePath = null;
        sourceRawResId = -1;
        duration = 0;
        mime = null;
        sampleRate = 0;
        channels = 0;
        bitRate = 0;
        presentationTimeUs = 0;
        duration = 0;

        format = null;
        prepared = false;
        if (extractor != null) extractor.release();
        extractor = null;
        if (networkChangeReceiver != null) {
            context.unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }

    }

    private void release() {
        // Stops first if playing. The actual reset happens on the decode thread once its loop
        // exits, or here when no decode thread runs.
        if (isPlaying()) stop();
        requestRelease = true;
        // In service mode, or when no local session is active, nothing holds the extractor, so the
        // reset is done at once.
        if (useExoplayer || !isActive()) reset();
    }

    /**
     * The destroy request is sent before release, as reset does not clear useExoplayer, which
     * sendServiceRequest depends on.
     */
    public void destroy() {
        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM);
        release();
    }

    /**
     * Turns messages coming back from the service into this player's callbacks and returns false
     * for any what value not listed, so the caller can handle it elsewhere.
     */
    public boolean handleServiceMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE:
                onAudioStateChange(msg.arg1, this);
                break;
            case MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING:
                updateTrackInfo();
                break;
            case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER:
                onAudioStoppedForPlayer(this);
                break;
            case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR:
                onAudioError(msg.arg1, this);
                break;
            case MediaConstants.MESSAGE_END_SERVICE_RESULT:
                // An end-of-service result tears the stream down through destroy.
                destroy();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Builds the message sent for a request code and returns null when there is nothing to send.
     */
    public Message createMessageForService(int message) {
        Message msg = null;
        switch (message) {
            case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST:
                // Title and artist are trimmed and nulls become empty strings, so " Song " matches
                // an earlier "Song" and no duplicate message is built.
                trackTitle = (trackTitle != null) ? trackTitle.trim() : "";
                trackArtist = (trackArtist != null) ? trackArtist.trim() : "";
                currentTrackTitle = (currentTrackTitle != null ) ? currentTrackTitle : "";
                currentTrackArtist = (currentTrackArtist != null) ? currentTrackArtist : "";
                if (! currentTrackTitle.equals(trackTitle) || ! currentTrackArtist.equals(trackArtist)) {
                    currentTrackTitle = trackTitle;
                    currentTrackArtist = trackArtist;

                    Bundle trackData = new Bundle();
                    trackData.putString(MediaConstants.KEY_TRACK_TITLE, trackTitle);
                    trackData.putString(MediaConstants.KEY_TRACK_ARTIST, trackArtist);
                    trackData.putString(MediaConstants.KEY_TRACK_ARTWORK, trackArtwork);

                    msg = Message.obtain(null, MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST);
                    msg.setData(trackData);
                }
                break;
            case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM:
                // Without a path, such as a raw resource source, no create-stream message is
                // built.
                if (sourcePath != null) {
                    Bundle data = new Bundle();
                    data.putString(MediaConstants.KEY_STREAM_URL, sourcePath);
                    msg = Message.obtain(null, MediaConstants.MESSAGE_SERVICE_CREATE_STREAM);
                    msg.setData(data);
                }
                break;
            default:
                // Any other code becomes a bare message carrying only that code.
                msg = Message.obtain(null, message);
                break;
        }
        return msg;
    }

    private void sendServiceRequest(int message) {
        // In local mode every request is dropped, so the service hears nothing about locally
        // decoded playback.
        if (media==null || !useExoplayer) return;
        media.sendPlayerServiceRequest(message, getIndex());
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public void setTrackArtist(String trackArtist) {
        this.trackArtist = trackArtist;
    }

    public void setTrackArtwork(String trackArtwork) {
        this.trackArtwork = trackArtwork;
    }

    public void updateNowPlaying() {
        sendServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST);
    }

    /**
     * Clearing the last-sent values makes the next track-info request count as a change; if title
     * and artist are both empty they still match and no message is built.
     */
    public void updateTrackInfo() {
        currentTrackArtist = "";
        currentTrackTitle = "";
        sendServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST);
    }

    /**
     * The ConnectivityManager is looked up once and cached; the network info is fetched again on
     * every call.
     */
    private void getActiveNetworkInfo() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    private boolean isConnected() {
        getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * In local mode, playing or buffering does nothing and paused wakes the waiting thread. Any
     * other state starts a new decode thread, and setting buffering first makes a second play
     * before the thread runs find buffering and start no duplicate thread.
     */
    public void play() {
        if (useExoplayer) {
            sendServiceRequest(MediaConstants.MESSAGE_SERVICE_PLAY_STREAM);
        } else {
            Log.d(LOG_TAG, "[MXAudioPlayer] play: state=" + state);
            if (state == MediaConstants.MEDIA_STATE_PLAYING || state == MediaConstants.MEDIA_STATE_BUFFERING || state == MediaConstants.MEDIA_STATE_PAUSED) {
                if (state == MediaConstants.MEDIA_STATE_PAUSED) {
                    requestPause = false;
                    syncNotify();
                }
            } else {
                onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING, this);
                requestStop = false;
                new Thread(this).start();
            }
        }
    }
    public void stop() {
        if (useExoplayer) {
            sendServiceRequest(MediaConstants.MESSAGE_SERVICE_STOP_STREAM);
        } else {
            Log.d(LOG_TAG, "[MXAudioPlayer] stop: state=" + state);
            requestStop = true;
            // A paused decode thread is woken so that it sees the stop.
            requestPause = false;
            syncNotify();
        }
    }
    public void pause() {
        if (useExoplayer) {
            sendServiceRequest(MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM);
        } else {
            Log.d(LOG_TAG, "[MXAudioPlayer] pause: state=" + state);
            // The decode thread sees the flag at the top of its next pass in pauseThread, so at
            // most one more pass of audio is decoded.
            requestPause = true;
        }
    }
    public void seek(long pos) {
        // The position is in microseconds and the extractor moves to the nearest sync sample, so
        // playback can land a little away from the requested time.
        if (extractor != null) extractor.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }
    public void seek(int percent) {
        // The percent is multiplied by the microsecond duration in long arithmetic: 25 of
        // 180000000 gives 45000000.
        long pos = percent * duration / 100;
        this.seek(pos);
    }

    public void seek(float percent) {
    }

    public void onAppPause() {
        // called when the app has been paused
        pausedActivity = true;
        // only kill thread if background mode is NOT enabled, otherwise leave the thread alone to continue executing
        inBackground = backgroundMode == UIBackgroundModeDisabled;
    }

    /**
     * Clearing both flags ends run's start-up wait, but a decode loop that already ended on
     * backgrounding is not restarted here.
     */
    public void onAppResume() {
        pausedActivity = false;
        inBackground = false;
    }

    public void onAudioStoppedForPlayer(MXAudioPlayer player) {
        media.onAudioStoppedForPlayer(player);
    }

    /**
     * Only active playback is paused and remembered, so an interruption while stopped leaves
     * nothing to resume.
     */
    public void onAudioInterruptedForPlayer() {
        if (this.isPlaying()) {
            interruptedWhilePlaying = true;
            this.pause();
            media.onAudioInterruptedForPlayer(this);
        }
    }

    public void onAudioResumedForPlayer() {
        // Restarts only when an interruption paused playback, nothing is playing now and
        // autoResume is on; the flag is cleared on every path, so one interruption gives at most
        // one resume.
        if (!this.isPlaying() && interruptedWhilePlaying && autoResume) {
            interruptedWhilePlaying = false;
            this.play();
            media.onAudioResumedForPlayer(this);
        } else {
            interruptedWhilePlaying = false;
        }
    }

    public void onAudioStreamInfo(String mime, int sampleRate, int channels, long duration, MXAudioPlayer player) {
        // The logged bitrate is the field set by prepare, not a parameter.
        Log.d(LOG_TAG, "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " bitrate:" + bitRate + " duration:" + duration);
        media.onAudioStreamInfo(mime, sampleRate, channels, duration, player);
    }

    public void onAudioProgress(int percent, long currentms, long totalms, MXAudioPlayer player) {
        media.onAudioProgress(percent, currentms, totalms, player);
    }

    public void onAudioPlay(MXAudioPlayer player) {
        media.onAudioPlay(player);
    }

    public void onAudioStateChange(int state, MXAudioPlayer player) {
        // Repeats of the current state are dropped, so the playing state sent for every non-empty
        // chunk reaches media once per transition.
        if (state!=this.state) {
            Log.d(LOG_TAG, "[MXAudioPlayer] onAudioStateChange: state=" + state);
            this.state = state;
            media.onAudioStateChange(state, player);
        }
    }

    public void onAudioError(int error, MXAudioPlayer player) {
        Log.d(LOG_TAG, "[MXAudioPlayer] onAudioError: error=" + error);
        // Errors are forwarded every time, with no filtering of repeats.
        media.onAudioError(error, player);
    }

    public void onAudioSourceChangeWithState(int state, MXAudioPlayer player) {
        Log.d(LOG_TAG, "[MXAudioPlayer] onAudioSourceChangeWithState: statusCode=" + state);
        media.onAudioSourceChangeWithState(state, player);
    }

    public boolean isEnableResumeInBackground() {
        // The answer comes from media, and run reads it once at start to decide whether to wait
        // for the app to resume.
        return media.isEnableResumeInBackground();
    }
}
