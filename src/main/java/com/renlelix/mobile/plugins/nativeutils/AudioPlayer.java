/*
 * Drives audio playback for a set of indexed players that share one ExoPlayer instance, so at most
 * one of them sounds at a time. The static entry points only post ManagerTask objects to the
 * service handler. The singleton AudioPlayerManager then runs each task on that handler, reading
 * the per-player request flags and updating its own current, next, paused, interrupted and
 * disconnected pointers. A start runs through processRequestsOnHandler, then a ParseUrlTask worker
 * thread that resolves playlists, then a probe prepare that learns the duration, then a second
 * prepare at the saved position, and finally the playing state. ExoPlayer events come back as
 * tasks through ExoPlayerListener, and each handler drops events whose listener or parse token is
 * no longer current. Drops and timeouts feed a retry loop that gives up after a fixed window.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one player's URLs, position and request flags. The private request methods only set flags;
 * AudioPlayerManager.processRequestsOnHandler consumes them and alone drives the shared ExoPlayer.
 */
final class AudioPlayer {
    private String url;
    private String type;
    /**
     * Key of this player in the manager's playerList and the id passed back to every service
     * callback.
     */
    private int index;
    /**
     * Last state reported through onAudioStateChange; isPlaying reads it to decide what a remote
     * toggle does.
     */
    private int state;
    /**
     * When true, addOnHandler makes this player listenLivePlayer, the one that remote commands act
     * on.
     */
    private boolean forListenLive;
    /**
     * User-started plays use streamInitialUrl and automatic restarts use streamReconnectUrl;
     * configureUrls recomputes both after each playlist parse.
     */
    private String streamInitialUrl;
    private String streamReconnectUrl;
    private String streamUrl;
    /**
     * Forced extension with a leading dot taken from the query, or null; buildMediaSource uses it
     * in place of the URL to choose the source type.
     */
    private String streamFileExtension;
    /**
     * Pending requests. processRequestsOnHandler clears shouldStop when it applies it, and a
     * completed start clears shouldPlay; shouldDestroy is never cleared because the player is
     * removed from playerList instead.
     */
    private boolean shouldPlay;
    private boolean shouldStop;
    private boolean shouldDestroy;
    /**
     * Set by play() and cleared when a start completes. A start with this false counts as an
     * automatic restart and uses the reconnect URL.
     */
    private boolean playedByUser;
    /**
     * Separates a user stop, which reports STOPPED, from a stop caused by focus loss, which keeps
     * the buffering state and makes the player interruptedPlayer.
     */
    private boolean stoppedByUser;
    /**
     * Resume position in milliseconds, raised by saveOffset. playbackTime holds the finite
     * duration once one has been seen.
     */
    private long lastPosition;
    private long playbackTime;
    /**
     * Requested seek as a fraction of the duration, or -1 for none; onReadyOnHandler turns it into
     * lastPosition at the next start.
     */
    private float seekPosition;
    /**
     * Guards startUpdateProgress so a player never runs two progress loops.
     */
    private boolean startedUpdateProgress;

    private static AudioPlayerManager getManagerInstance() {
        return AudioPlayerManager.getInstance();
    }

    static void onManagerCreate(AudioPlayerService service) {
        getManagerInstance().onCreate(service);
    }

    static void onManagerDestroy() {
        getManagerInstance().onDestroy();
    }

    /**
     * Each of these static entry points only posts a ManagerTask, so the request takes effect
     * later on the service handler, not before the call returns.
     */
    static void play(int index) {
        getManagerInstance().playerRequest(index, ManagerTask.PARAM_PLAYER_PLAY);
    }

    static void pause(int index) {
        getManagerInstance().playerRequest(index, ManagerTask.PARAM_PLAYER_PAUSE);
    }

    static void stop(int index) {
        getManagerInstance().playerRequest(index, ManagerTask.PARAM_PLAYER_STOP);
    }

    static void seek(int index, float seekPosition) {
        getManagerInstance().playerSeekRequest(index, seekPosition);
    }

    static void destroy(int index) {
        getManagerInstance().playerRequest(index, ManagerTask.PARAM_PLAYER_DESTROY);
    }

    static void remoteToggle() {
        getManagerInstance().remoteRequest(ManagerTask.PARAM_REMOTE_TOGGLE);
    }

    static void remotePlay() {
        getManagerInstance().remoteRequest(ManagerTask.PARAM_REMOTE_PLAY);
    }

    static void remotePause() {
        getManagerInstance().remoteRequest(ManagerTask.PARAM_REMOTE_PAUSE);
    }

    static void remoteStop() {
        getManagerInstance().remoteRequest(ManagerTask.PARAM_REMOTE_STOP);
    }

    static void onAudioInterrupted(int index) {
        getManagerInstance().playerRequest(index, ManagerTask.PARAM_PLAYER_INTERRUPTED);
    }

    static void onAudioResumed(int index) {
        getManagerInstance().playerRequest(index, ManagerTask.PARAM_PLAYER_RESUMED);
    }

    static void onFocusGained() {
        getManagerInstance().focusGained();
    }

    static void onFocusLost() {
        getManagerInstance().focusLost();
    }

    AudioPlayer(int index, String url, String type, boolean forListenLive) {
        String fileExtension = null;
        // Any exception in this block, such as one from a malformed URI, leaves url as it was
        // passed in. An extension that was already found is kept even if the rebuild at the end
        // throws.
        try {
            URI uri = new URI(url);
            String query = uri.getQuery();
            if (query == null) query = "";
            // The renlelix_ext parameter is removed from the query and kept as a forced file
            // extension. For example, "a.php?id=3&renlelix_ext=MP3" becomes "a.php?id=3" with
            // extension ".mp3".
            ArrayList<String> queryList = new ArrayList<>(Arrays.asList(query.split("&")));
            // Splitting an empty query gives [""], and "a&&b" gives an empty middle entry;
            // removing empty strings keeps the rejoined query free of stray separators.
            queryList.removeAll(Collections.singleton(""));
            // The loop runs backwards so that remove(i) never shifts an entry that has not been
            // visited yet. Every renlelix_ext entry is removed, and the one nearest the start of
            // the query wins because it is visited last: "renlelix_ext=aac&renlelix_ext=mp3"
            // yields ".aac".
            int i = queryList.size();
            while (--i >= 0) {
                String param = queryList.get(i);
                if (param.startsWith("renlelix_ext=")) {
                    // 13 is the length of the "renlelix_ext=" prefix, so only the value remains.
                    fileExtension = "." + param.substring(13).toLowerCase();
                    queryList.remove(i);
                }
            }
            // The URL is rebuilt only when the parameter was present; otherwise the caller's
            // string is kept exactly as given.
            if (fileExtension != null) {
                query = TextUtils.join("&", queryList);
                url = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment()).toString();
            }
        } catch (Throwable ignored) {
        }
        this.index = index;
        this.streamInitialUrl = url;
        this.streamReconnectUrl = url;
        // All three stream URLs start out equal to the cleaned url; onParseUrlOnHandler later
        // replaces them through configureUrls with the resolved address.
        this.streamUrl = url;
        this.url = url;
        this.type = type;
        this.forListenLive = forListenLive;
        this.streamFileExtension = fileExtension;
        this.shouldPlay = false;
        this.shouldStop = false;
        this.shouldDestroy = false;
        this.playedByUser = false;
        this.stoppedByUser = false;
        this.lastPosition = 0L;
        this.playbackTime = 0L;
        this.seekPosition = -1.0f;
        this.startedUpdateProgress = false;
        // Registration is posted, so the player only appears in playerList once the ADD task has
        // run on the handler.
        getManagerInstance().add(this);
    }

    /**
     * Sets both stream URLs to the resolved url, then derives a separate reconnect URL for one
     * host. For example, "...?a=1&starttime=99" becomes "...?a=1&starttime=1", and "...?a=1" gains
     * "&starttime=1". For any other host the reconnect URL stays equal to the initial one.
     */
    private void configureUrls(String url) {
        streamInitialUrl = url;
        streamReconnectUrl = url;
        streamUrl = streamInitialUrl;

        if (streamUrl != null) {
            try {
                // URI.getHost() returns null for a URI without a host; the resulting exception is
                // caught and the reconnect URL stays equal to the initial URL.
                URI uri = new URI(streamUrl);
                // streamon.fm reconnects use a starttime=1 query parameter
                if (uri.getHost().toLowerCase().contains(".streamon.fm")) {
                    String query = uri.getQuery();
                    if (query == null) query = "";
                    ArrayList<String> queryList = new ArrayList<>(Arrays.asList(query.split("&")));
                    queryList.removeAll(Collections.singleton(""));
                    boolean noStartTime = true;
                    for (int i = 0; i < queryList.size(); i++) {
                        String param = queryList.get(i);
                        if (param.startsWith("starttime=")) {
                            noStartTime = false;
                            queryList.set(i, "starttime=1");
                        }
                    }
                    if (noStartTime) queryList.add("starttime=1");
                    query = TextUtils.join("&", queryList);
                    streamReconnectUrl = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment()).toString();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Restores the initial URL and withdraws any pending stop, so a play that directly follows a
     * stop wins when the manager processes both.
     */
    private void play() {
        streamUrl = streamInitialUrl;
        shouldStop = false;
        shouldPlay = true;
        // With playedByUser true, the coming start fetches streamInitialUrl unless the player is
        // the manager's interruptedPlayer.
        playedByUser = true;
        getManagerInstance().processRequests(this);
    }

    /**
     * There is no separate paused state: a pause is a stop, and the later resume point comes from
     * the lastPosition that saveOffset stored when the player was released.
     */
    private void pause() {
        stop();
    }

    private void stop() {
        shouldPlay = false;
        shouldStop = true;
        stoppedByUser = true;
        getManagerInstance().processRequests(this);
    }

    /**
     * Clamps the fraction into 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0. The value is only
     * stored and is applied by onReadyOnHandler on the next start, so a running playback does not
     * move.
     */
    private void seek(float seekPosition) {
        this.seekPosition = Math.max(0f, Math.min(1.0f, seekPosition));
    }

    /**
     * shouldDestroy is set before stop() so that the same processing pass that applies the stop
     * also removes the player.
     */
    private void destroy() {
        shouldDestroy = true;
        stop();
    }

    /**
     * Buffering counts as playing, so a remote toggle during a start pauses the player instead of
     * starting it again.
     */
    private boolean isPlaying() {
        boolean playing;
        switch (state) {
            case MediaConstants.MEDIA_STATE_BUFFERING:
            case MediaConstants.MEDIA_STATE_PLAYING:
                playing = true;
                break;
            default:
                playing = false;
                break;
        }
        return playing;
    }

    /**
     * The flag is never reset, so repeated starts of the same player do not create extra 333 ms
     * polling chains.
     */
    private void startUpdateProgress() {
        if (!startedUpdateProgress) {
            startedUpdateProgress = true;
            getManagerInstance().updateProgress(this);
        }
    }

    private void onAudioInterrupted() {
    }

    private void onAudioResumed() {
    }

    /**
     * Singleton that owns the single ExoPlayer and every scheduling pointer. Methods ending in
     * OnHandler run through ManagerTask on the service handler; the same-named methods without the
     * suffix only post. It listens for audio capability changes so that it can rebuild the player.
     */
    private static final class AudioPlayerManager implements AudioCapabilitiesReceiver.Listener {
        /**
         * Used by prepareExoPlayer: 64 KiB allocator segments times 256 gives a 16 MiB target
         * buffer, and MIN_BUFFER_MS is both the minimum buffer and the amount needed to start or
         * resume playback.
         */
        private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
        private static final int BUFFER_SEGMENT_COUNT = 256;
        private static final int MIN_BUFFER_MS = 1000;

        private static AudioPlayerManager instance;

        private WeakReference<AudioPlayerService> serviceRef;
        private String userAgent;
        private DefaultBandwidthMeter bandwidthMeter;
        private DataSource.Factory mediaDataSourceFactory;
        private HashMap<Integer, AudioPlayer> playerList;
        /**
         * True while a start or reconnect is in flight; processRequestsOnHandler defers other
         * players' requests until it clears.
         */
        private boolean busy;
        /**
         * Tells onReadyOnHandler which prepare phase produced READY: false for the duration probe,
         * true for the real playback prepare.
         */
        private boolean playWhenReady;
        /**
         * currentPlayer is the player whose start completed last; nextPlayer is the one being
         * started, and it is non-null only while a start is in flight.
         */
        private AudioPlayer currentPlayer;
        private AudioPlayer nextPlayer;
        /**
         * A stream (duration not positive) that was displaced when another player started; a user
         * stop of that other player resumes it.
         */
        private AudioPlayer pausedPlayer;
        /**
         * Player stopped by focus loss; onDisconnectOnHandler restarts it first, which is also how
         * focusGainedOnHandler resumes it.
         */
        private AudioPlayer interruptedPlayer;
        /**
         * Current player being retried after a drop; processRequestsOnHandler lets its requests
         * through even while busy.
         */
        private AudioPlayer disconnectedPlayer;
        private AudioPlayer listenLivePlayer;
        /**
         * Wall-clock milliseconds after which tryReconnectOnHandler gives up retrying.
         */
        private long expireTime;
        private boolean keepRemoteControlsOnPause;
        /**
         * exoPlayerCurrentPosition is captured at release so saveOffset still has a position
         * afterwards. exoPlayerDuration is reset to -1 on each prepare and read when a start
         * completes; a value that is not positive means a live or unknown-length source.
         */
        private long exoPlayerCurrentPosition;
        private long exoPlayerDuration;
        private EventLogger eventLogger;
        private SimpleExoPlayer exoPlayer;
        private ExoPlayerListener exoPlayerListener;
        private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
        /**
         * Source for the next prepare, written only by setUrl.
         */
        private Uri contentUri;
        private String contentFileExtension;
        /**
         * Token for the in-flight parse; releaseExoPlayer clears it, so a parse result that
         * arrives later is ignored.
         */
        private ParseUrlTask parseUrlTask;

        /**
         * Created lazily and kept in a static field, so every AudioPlayer and task reaches the
         * same manager.
         */
        static AudioPlayerManager getInstance() {
            if (AudioPlayerManager.instance == null) {
                AudioPlayerManager.instance = new AudioPlayerManager();
            }
            return AudioPlayerManager.instance;
        }

        /**
         * When the service has already been collected, the task is silently dropped.
         */
        void postTask(int type, Object param) {
            AudioPlayerService service = serviceRef.get();
            if (service != null) {
                ManagerTask task = new ManagerTask();
                task.type = type;
                task.param = param;
                service.postToHandler(task);
            }
        }

        /**
         * Each task type expects a fixed param type, and unknown types are ignored. A disconnect
         * reported by ExoPlayer or by a capability change waits 5000 ms before retrying, while
         * internal callers of onDisconnectOnHandler pass 500 ms.
         */
        void performTaskOnHandler(int type, Object param) {
            switch (type) {
                case ManagerTask.TYPE_PROCESS_REQUEST:
                    processRequestsOnHandler((AudioPlayer) param);
                    break;
                case ManagerTask.TYPE_ADD:
                    addOnHandler((AudioPlayer) param);
                    break;
                case ManagerTask.TYPE_UPDATE_PROGRESS:
                    updateProgressOnHandler((AudioPlayer) param);
                    break;
                case ManagerTask.TYPE_PLAYER_REQUEST:
                    playerRequestOnHandler((Object[]) param);
                    break;
                case ManagerTask.TYPE_REMOTE_REQUEST:
                    remoteRequestOnHandler((Integer) param);
                    break;
                case ManagerTask.TYPE_PLAYER_FOCUS_GAINED:
                    focusGainedOnHandler();
                    break;
                case ManagerTask.TYPE_PLAYER_FOCUS_LOST:
                    focusLostOnHandler();
                    break;
                case ManagerTask.TYPE_ON_PARSE_URL:
                    onParseUrlOnHandler((ParseUrlTask) param);
                    break;
                case ManagerTask.TYPE_ON_READY:
                    onReadyOnHandler((ExoPlayerListener) param);
                    break;
                case ManagerTask.TYPE_ON_PLAYING:
                    onPlayingOnHandler((ExoPlayerListener) param);
                    break;
                case ManagerTask.TYPE_ON_STOPPED:
                    onStoppedOnHandler((ExoPlayerListener) param);
                    break;
                case ManagerTask.TYPE_ON_DISCONNECT:
                    onDisconnectOnHandler((ExoPlayerListener) param, 5000L);
                    break;
                case ManagerTask.TYPE_TRY_RECONNECT:
                    tryReconnectOnHandler((ExoPlayerListener) param);
                    break;
                case ManagerTask.TYPE_ON_BUFFERING:
                    onBufferingOnHandler((ExoPlayerListener) param);
                    break;
                case ManagerTask.TYPE_ON_BUFFERING_TIMEOUT:
                    onBufferingTimeoutOnHandler((ExoPlayerListener) param);
                    break;
            }
        }

        /**
         * The receiver check makes repeated calls no-ops until onDestroy clears it.
         */
        void onCreate(AudioPlayerService service) {
            if (service != null && audioCapabilitiesReceiver == null) {
                serviceRef = new WeakReference<>(service);
                userAgent = Util.getUserAgent(service, "RenleLix");
                bandwidthMeter = new DefaultBandwidthMeter(service.getServiceHandler(), null);
                // buildDataSourceFactory reads serviceRef, userAgent and bandwidthMeter, so those
                // must be assigned before this line.
                mediaDataSourceFactory = buildDataSourceFactory(true);
                playerList = new HashMap<>(3);
                busy = false;
                playWhenReady = false;
                currentPlayer = null;
                nextPlayer = null;
                pausedPlayer = null;
                interruptedPlayer = null;
                disconnectedPlayer = null;
                listenLivePlayer = null;
                expireTime = System.currentTimeMillis();
                keepRemoteControlsOnPause = false;
                exoPlayerDuration = -1L;
                eventLogger = null;
                exoPlayer = null;
                exoPlayerListener = null;
                parseUrlTask = null;
                // The receiver is registered last, once all state it can reach through
                // onAudioCapabilitiesChanged exists.
                audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(service, this);
                audioCapabilitiesReceiver.register();
            }
        }

        /**
         * Clearing keepRemoteControlsOnPause first makes a listen-live player send the stop state
         * rather than the pause state. destroy() only sets flags and posts tasks, so players leave
         * playerList when those tasks run, and only if the service is still reachable.
         */
        void onDestroy() {
            if (audioCapabilitiesReceiver != null) {
                audioCapabilitiesReceiver.unregister();
                audioCapabilitiesReceiver = null;
            }
            keepRemoteControlsOnPause = false;
            for (Map.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                item.getValue().destroy();
            }
        }

        /**
         * true attaches the bandwidth meter as transfer listener; buildMediaSource passes false
         * for the DASH and SmoothStreaming manifest loaders, which therefore report no transfers
         * to the meter.
         */
        private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
            return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
        }

        private DataSource.Factory buildDataSourceFactory(TransferListener<? super DataSource> listener) {
            AudioPlayerService service = serviceRef.get();
            // Returns null when the service is gone.
            return service == null ? null : new DefaultDataSourceFactory(service, listener, buildHttpDataSourceFactory(listener));
        }

        private HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener<? super DataSource> listener) {
            return new DefaultHttpDataSourceFactory(userAgent, listener);
        }

        private void setUrl(String url, String fileExtension) {
            contentUri = url != null ? Uri.parse(url) : null;
            contentFileExtension = fileExtension;
        }

        /**
         * The content type comes from the URI, or from the forced extension when one is set. For
         * example, a URI ending in ".m3u8" becomes HLS, and a PHP URL forced to ".mp3" falls to
         * TYPE_OTHER and is read by the extractor source.
         */
        private MediaSource buildMediaSource(Uri uri, String overrideExtension, Handler handler, MediaSourceEventListener listener) {
            int type;
            if (TextUtils.isEmpty(overrideExtension)) {
                type = Util.inferContentType(uri);
            } else {
                type = Util.inferContentType("." + overrideExtension);
            }
            MediaSource source;
            switch (type) {
                case C.TYPE_DASH:
                    source = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false))
                            .createMediaSource(uri, handler, listener);
                    break;
                case C.TYPE_SS:
                    source = new SsMediaSource.Factory(
                            new DefaultSsChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false))
                            .createMediaSource(uri, handler, listener);
                    break;
                case C.TYPE_HLS:
                    source = new HlsMediaSource.Factory(mediaDataSourceFactory)
                            .createMediaSource(uri, handler, listener);
                    break;
                case C.TYPE_OTHER:
                    source = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                            .createMediaSource(uri, handler, listener);
                    break;
                default: {
                    throw new IllegalStateException("Unsupported type: " + type);
                }
            }
            return source;
        }

        /**
         * Does nothing while an ExoPlayer already exists, so callers release the old one first.
         */
        private void prepareExoPlayer(long position, boolean playWhenReady) {
            AudioPlayerService service = serviceRef.get();
            if (service != null && exoPlayer == null) {
                TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
                eventLogger = new EventLogger(trackSelector);
                // Arguments in order: allocator, minimum buffer 1000 ms, maximum buffer 30000 ms,
                // 1000 ms before playback starts and after a rebuffer, 16 MiB target bytes, and
                // time thresholds take priority over size.
                DefaultLoadControl loadControl = new DefaultLoadControl(
                        new DefaultAllocator(true, BUFFER_SEGMENT_SIZE),
                        MIN_BUFFER_MS, 30000, MIN_BUFFER_MS, MIN_BUFFER_MS,
                        BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, true);
                exoPlayer = ExoPlayerFactory.newSimpleInstance(
                        new DefaultRenderersFactory(service),
                        trackSelector, loadControl);
                exoPlayerListener = new ExoPlayerListener();
                exoPlayer.addListener(exoPlayerListener);
                exoPlayer.addListener(eventLogger);
                exoPlayer.addMetadataOutput(eventLogger);
                exoPlayer.addAudioDebugListener(eventLogger);
                exoPlayerDuration = -1L;

                // The ExoPlayer itself always starts paused. The manager flag decides what its
                // first READY means: false leads to a probe-and-reprepare in onReadyOnHandler, and
                // true makes onReadyOnHandler call setPlayWhenReady(true), whose READY event then
                // reports playing.
                this.playWhenReady = playWhenReady;
                exoPlayer.setPlayWhenReady(false);

                MediaSource mediaSource = buildMediaSource(
                        contentUri, contentFileExtension, service.getServiceHandler(), eventLogger);
                // A position that is not positive prepares with position and state reset.
                // Otherwise the seek goes first and prepare keeps it by not resetting the
                // position.
                boolean atStart = position <= 0L;
                if (!atStart) exoPlayer.seekTo(position);
                exoPlayer.prepare(mediaSource, atStart, atStart);
            }
        }

        /**
         * Captures the position for saveOffset and drops both tokens, so events and parse results
         * belonging to the released player no longer match.
         */
        private void releaseExoPlayer() {
            parseUrlTask = null;
            if (exoPlayer != null) {
                exoPlayerCurrentPosition = exoPlayer.getCurrentPosition();
                exoPlayerListener = null;
                exoPlayer.release();
                exoPlayer = null;
                eventLogger = null;
            }
        }

        void processRequests(AudioPlayer player) {
            postTask(ManagerTask.TYPE_PROCESS_REQUEST, player);
        }

        /**
         * Runs three passes over playerList in this order: apply pending stops, remove destroyed
         * players, then start the first player with shouldPlay in the map's iteration order. The
         * player argument only matters for the busy exception and for the buffering notice given
         * to deferred requests.
         */
        void processRequestsOnHandler(AudioPlayer player) {
            AudioPlayerService service = serviceRef.get();
            if (service != null) {
                // While a start or reconnect is in flight (busy), requests are deferred. The one
                // exception is the player currently being reconnected. A deferred player is only
                // told it is buffering, and its flags stay set for a later pass.
                if (!busy || (player != null && player == disconnectedPlayer)) {
                    for (HashMap.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                        AudioPlayer playerItem = item.getValue();
                        // Stops are applied before destroys and before choosing the next player to
                        // play. A player that was stopped and destroyed in the same request
                        // therefore still gets its stopped state and remote-control notice before it
                        // is removed.
                        if (playerItem.shouldStop) {
                            playerItem.shouldStop = false;
                            if (currentPlayer == playerItem) {
                                saveOffset(playerItem);
                                currentPlayer = null;
                                releaseExoPlayer();
                                setUrl(null, null);
                                // When the stop did not come from the user (for example, focus was
                                // lost), the player keeps the buffering state and becomes
                                // interruptedPlayer. A later disconnect or focus gain then
                                // restarts it as a reconnect.
                                if (!playerItem.stoppedByUser) {
                                    onAudioStateChange(service, playerItem, MediaConstants.MEDIA_STATE_BUFFERING);
                                    interruptedPlayer = playerItem;
                                } else {
                                    playerItem.stoppedByUser = false;
                                    onAudioStateChange(service, playerItem, MediaConstants.MEDIA_STATE_STOPPED);
                                    // pausedPlayer being null or this player means no displaced
                                    // stream is waiting. When this player was also being retried,
                                    // the retry ends, and busy is cleared with it.
                                    if (pausedPlayer == null || pausedPlayer == playerItem) {
                                        if (disconnectedPlayer == playerItem) {
                                            disconnectedPlayer = null;
                                            busy = false;
                                        }
                                        pausedPlayer = null;
                                        if (playerItem == listenLivePlayer) {
                                            service.sendServiceRequest(
                                                    keepRemoteControlsOnPause ? MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE : MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE);
                                        }
                                    } else if (pausedPlayer != null) {
                                        // Resume example: stream A plays, then the user starts B,
                                        // so A becomes pausedPlayer. A user stop of B reaches this
                                        // branch and re-arms A with its reconnect URL, and the
                                        // start pass below begins A in this same call.
                                        pausedPlayer.shouldPlay = true;
                                        pausedPlayer.streamUrl = pausedPlayer.streamReconnectUrl;
                                    }
                                }
                            } else {
                                // For a player that is not current, a user stop also forgets it as
                                // the displaced stream, so it will not be resumed later.
                                if (playerItem.stoppedByUser && playerItem == pausedPlayer) {
                                    pausedPlayer = null;
                                }
                                playerItem.stoppedByUser = false;
                                onAudioStateChange(service, playerItem, MediaConstants.MEDIA_STATE_STOPPED);
                                if (playerItem == listenLivePlayer) {
                                    service.sendServiceRequest(
                                            keepRemoteControlsOnPause ? MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE : MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE);
                                }
                            }
                        }
                    }

                    // Removal goes through the iterator to avoid a ConcurrentModificationException
                    // on the HashMap.
                    Iterator<Map.Entry<Integer, AudioPlayer>> it = playerList.entrySet().iterator();
                    while (it.hasNext()) {
                        AudioPlayer playerItem = it.next().getValue();
                        if (playerItem.shouldDestroy) {
                            it.remove();
                            if (playerItem == listenLivePlayer) listenLivePlayer = null;
                        }
                    }

                    AudioPlayer nextToPlay = null;
                    for (HashMap.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                        AudioPlayer playerItem = item.getValue();
                        if (playerItem.shouldPlay) {
                            nextToPlay = playerItem;
                            break;
                        }
                    }

                    // From here the start is in flight: busy blocks other requests, and every
                    // player, not only the one starting, is reported as buffering until
                    // onPlayingOnHandler sets the final states.
                    if (nextToPlay != null) {
                        busy = true;
                        for (HashMap.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                            onAudioStateChange(service, item.getValue(), MediaConstants.MEDIA_STATE_BUFFERING);
                        }
                        // A player is displaced only when the outgoing one is a stream (duration
                        // not positive) and the player starting is not the displaced one coming
                        // back. Its stop flag then makes the next pass report it stopped.
                        // Restarting the current player changes nothing here.
                        if (nextToPlay != currentPlayer) {
                            saveOffset(currentPlayer);
                            if (nextToPlay != pausedPlayer && exoPlayerDuration <= 0L) {
                                pausedPlayer = currentPlayer;
                                if (pausedPlayer != null) pausedPlayer.shouldStop = true;
                            } else {
                                pausedPlayer = null;
                            }
                        }

                        releaseExoPlayer();

                        nextPlayer = nextToPlay;
                        parseUrlTask = new ParseUrlTask();
                        parseUrlTask.nextPlayer = nextPlayer;
                        // A restart of an interrupted player, or any start not made by play(),
                        // resolves to the reconnect URL.
                        parseUrlTask.forReconnect = (nextToPlay == interruptedPlayer || !nextToPlay.playedByUser);
                        // Parsing may fetch a playlist over the network, so it runs on its own
                        // thread and reports back through a TYPE_ON_PARSE_URL task.
                        new Thread(parseUrlTask).start();
                    }
                } else if (player != null && playerList.containsValue(player)) {
                    onAudioStateChange(service, player, MediaConstants.MEDIA_STATE_BUFFERING);
                }
            }
        }

        private void onParseUrlOnHandler(ParseUrlTask parseUrlTask) {
            // Both tokens must still match; a release or a newer start since the parse began makes
            // the result stale.
            if (this.parseUrlTask == parseUrlTask && nextPlayer == parseUrlTask.nextPlayer) {
                // A null parse result, for example a failed playlist fetch or a playlist with no
                // entry, falls back to the player's original url.
                nextPlayer.configureUrls(parseUrlTask.parsedUrl != null ? parseUrlTask.parsedUrl : nextPlayer.url);
                if (parseUrlTask.forReconnect) {
                    setUrl(nextPlayer.streamReconnectUrl, nextPlayer.streamFileExtension);
                } else {
                    setUrl(nextPlayer.streamInitialUrl, nextPlayer.streamFileExtension);
                }
                // Probe phase: prepare at zero without playing only to learn the duration in
                // onReadyOnHandler.
                prepareExoPlayer(0L, false);
            }
        }

        /**
         * Probe READY: reads the duration, releases, works out the start point and prepares again
         * to play. READY of the playing prepare: starts output, which leads to onPlayingOnHandler.
         */
        private void onReadyOnHandler(ExoPlayerListener listener) {
            if (exoPlayerListener == listener && exoPlayer != null && nextPlayer != null) {
                if (playWhenReady) {
                    exoPlayer.setPlayWhenReady(true);
                } else {
                    AudioPlayer nextToPlay = nextPlayer;
                    long duration = exoPlayer.getDuration();
                    releaseExoPlayer();

                    if (nextToPlay.seekPosition >= 0f) {
                        // For example, a 200000 ms track with seekPosition 0.25 resumes at 50000
                        // ms, and the request is then consumed.
                        nextToPlay.lastPosition = (long) (duration * nextToPlay.seekPosition);
                        nextToPlay.seekPosition = -1f;
                    }
                    // For an unknown duration ExoPlayer reports C.TIME_UNSET, a negative value, so
                    // live sources always start at zero. A finite track saved at or past its end
                    // also restarts at zero.
                    if (nextToPlay.lastPosition >= duration) {
                        nextToPlay.lastPosition = 0L;
                    }
                    prepareExoPlayer(nextToPlay.lastPosition > 0L ? nextToPlay.lastPosition : 0L, true);
                }
            }
        }

        private void onPlayingOnHandler(ExoPlayerListener listener) {
            if (exoPlayerListener == listener && nextPlayer != null) {
                AudioPlayer nextToPlay = nextPlayer;
                boolean cancelByUser = (nextToPlay.shouldStop && nextToPlay.stoppedByUser);
                // Promotion needs a start still in flight, with the player either still wanting to
                // play or stopped by the user in the meantime. In the second case the processing
                // pass at the end applies that stop.
                if (busy && (nextToPlay.shouldPlay || cancelByUser)) {
                    nextToPlay.shouldPlay = false;
                    nextToPlay.playedByUser = false;
                    nextPlayer = null;
                    interruptedPlayer = null;
                    disconnectedPlayer = null;
                    currentPlayer = nextToPlay;
                    // Only a positive, finite duration starts the progress loop and is kept as
                    // playbackTime.
                    if (exoPlayer != null) exoPlayerDuration = exoPlayer.getDuration();
                    if (exoPlayerDuration > 0L) {
                        nextToPlay.playbackTime = exoPlayerDuration;
                        nextToPlay.startUpdateProgress();
                    }
                    busy = false;

                    AudioPlayerService service = serviceRef.get();
                    if (service != null) {
                        for (HashMap.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                            AudioPlayer playerItem = item.getValue();
                            onAudioStateChange(service, playerItem,
                                    nextToPlay == playerItem ? MediaConstants.MEDIA_STATE_PLAYING : MediaConstants.MEDIA_STATE_STOPPED);
                        }
                        if (nextToPlay == listenLivePlayer && service.isUseRemoteControls()) {
                            service.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE);
                        }
                    }

                    // Runs the requests deferred while busy, including a user stop made during the
                    // start.
                    processRequestsOnHandler(nextToPlay);
                }
            }
        }

        void onStoppedOnHandler(ExoPlayerListener listener) {
            if (exoPlayerListener == listener) {
                // A live source that ends is treated as a dropped connection and retried after 500
                // ms; a finite track that ends is released.
                if (exoPlayerDuration <= 0L) {
                    onDisconnectOnHandler(listener, 500L);
                } else {
                    releaseExoPlayer();
                    // Ending finite media marks the current player as stopped by the user, so it
                    // reports stopped rather than being queued for reconnect.
                    if (currentPlayer == null || currentPlayer == nextPlayer) {
                        processRequestsOnHandler(null);
                    } else {
                        currentPlayer.shouldPlay = false;
                        currentPlayer.shouldStop = true;
                        currentPlayer.stoppedByUser = true;
                        processRequestsOnHandler(currentPlayer);
                    }
                }
            }
        }

        /**
         * Releases the player, promotes a start still in flight to current so that it can be
         * retried, then restarts an interrupted player first, otherwise retries the current one,
         * otherwise just processes pending requests.
         */
        void onDisconnectOnHandler(ExoPlayerListener listener, long reconnectDelay) {
            if (exoPlayerListener == listener) {
                AudioPlayerService service = serviceRef.get();
                if (service != null) {
                    releaseExoPlayer();
                    {
                        AudioPlayer nextToPlay = nextPlayer;
                        if (busy && nextToPlay != null
                                && nextToPlay.shouldPlay && (nextToPlay.playedByUser || nextToPlay == interruptedPlayer)) {
                            nextToPlay.shouldPlay = false;
                            nextToPlay.playedByUser = false;
                            nextPlayer = null;
                            interruptedPlayer = null;
                            disconnectedPlayer = null;
                            currentPlayer = nextToPlay;
                            for (HashMap.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                                onAudioStateChange(service, item.getValue(), MediaConstants.MEDIA_STATE_BUFFERING);
                            }
                        }
                    }
                    if (interruptedPlayer != null) {
                        interruptedPlayer.shouldStop = false;
                        interruptedPlayer.shouldPlay = true;
                        processRequestsOnHandler(interruptedPlayer);
                    } else if (currentPlayer != null) {
                        busy = true;

                        // The five-minute retry window and the connection error are set only on the
                        // first disconnect of a player. Repeated failures keep the original
                        // expiry.
                        if (disconnectedPlayer != currentPlayer) {
                            // 5 * 60 * 1000 = 300000 ms from the first drop.
                            expireTime = System.currentTimeMillis() + (5 * 60 * 1000);
                            service.onAudioError(currentPlayer.index, MediaConstants.MEDIA_ERROR_NETWORK_CONNECTION_FAILED);
                        }
                        disconnectedPlayer = currentPlayer;

                        onAudioStateChange(service, currentPlayer, MediaConstants.MEDIA_STATE_BUFFERING);

                        ManagerTask task = new ManagerTask();
                        task.type = ManagerTask.TYPE_TRY_RECONNECT;
                        // releaseExoPlayer at the top has already set exoPlayerListener to null,
                        // so the retry carries null. tryReconnectOnHandler then runs only if no
                        // new ExoPlayer was prepared during the delay.
                        task.param = exoPlayerListener;
                        service.postToHandler(task, reconnectDelay);
                    } else {
                        processRequestsOnHandler(null);
                    }
                }
            }
        }

        /**
         * Decides between giving up and restarting the disconnected player, then lets
         * processRequestsOnHandler apply the choice.
         */
        void tryReconnectOnHandler(ExoPlayerListener listener) {
            if (exoPlayerListener == listener && disconnectedPlayer != null) {
                AudioPlayerService service = serviceRef.get();
                if (service != null) {
                    AudioPlayer disconnectedPlayer = this.disconnectedPlayer;
                    // The attempt gives up once the window has expired, or when the activity is
                    // paused and resuming in the background is disabled. Giving up turns the retry
                    // into a user stop, which reports STOPPED.
                    if (System.currentTimeMillis() >= expireTime
                            || (service.isPausedActivity() && !service.isEnableResumeInBackground())) {
                        disconnectedPlayer.stoppedByUser = true;
                        disconnectedPlayer.shouldPlay = false;
                        disconnectedPlayer.shouldStop = true;
                        pausedPlayer = null;
                        interruptedPlayer = null;
                        this.disconnectedPlayer = null;
                        busy = false;
                    } else {
                        disconnectedPlayer.shouldStop = false;
                        disconnectedPlayer.shouldPlay = true;
                    }
                    processRequestsOnHandler(disconnectedPlayer);
                }
            }
        }

        /**
         * Buffering while output is wanted. During a start that should play, a 5000 ms timeout is
         * armed; a start the user cancelled is wound up. Anything else, such as a stall during
         * playback, is treated as a drop and retried after 500 ms.
         */
        void onBufferingOnHandler(ExoPlayerListener listener) {
            if (exoPlayerListener == listener) {
                AudioPlayerService service = serviceRef.get();
                if (service != null) {
                    AudioPlayer nextToPlay = nextPlayer;
                    if (busy && nextToPlay != null) {
                        if (nextToPlay.shouldPlay) {
                            ManagerTask task = new ManagerTask();
                            task.type = ManagerTask.TYPE_ON_BUFFERING_TIMEOUT;
                            task.param = listener;
                            service.postToHandler(task, 5000L);
                            return;
                        }
                        if (nextToPlay.shouldStop && nextToPlay.stoppedByUser) {
                            onBufferingCancel();
                            return;
                        }
                    }
                    onDisconnectOnHandler(listener, 500L);
                }
            }
        }

        /**
         * If the start finished or was replaced during the 5000 ms, nextPlayer or the token no
         * longer matches and nothing happens.
         */
        void onBufferingTimeoutOnHandler(ExoPlayerListener listener) {
            if (exoPlayerListener == listener) {
                AudioPlayer nextToPlay = nextPlayer;
                if (busy && nextToPlay != null) {
                    if (nextToPlay.shouldPlay) {
                        onDisconnectOnHandler(listener, 500L);
                        return;
                    }
                    if (nextToPlay.shouldStop && nextToPlay.stoppedByUser) {
                        onBufferingCancel();
                        return;
                    }
                }
            }
        }

        /**
         * Winds up a start the user cancelled by promoting nextPlayer to current, as
         * onPlayingOnHandler does, but it reports only the other players as stopped. Callers check
         * first that nextPlayer is non-null.
         */
        void onBufferingCancel() {
            AudioPlayer nextToPlay = nextPlayer;

            nextToPlay.shouldPlay = false;
            nextToPlay.playedByUser = false;
            nextPlayer = null;
            interruptedPlayer = null;
            disconnectedPlayer = null;
            currentPlayer = nextToPlay;
            if (exoPlayer != null) exoPlayerDuration = exoPlayer.getDuration();
            if (exoPlayerDuration > 0L) {
                nextToPlay.playbackTime = exoPlayerDuration;
                nextToPlay.startUpdateProgress();
            }
            busy = false;

            AudioPlayerService service = serviceRef.get();
            if (service != null) {
                for (HashMap.Entry<Integer, AudioPlayer> item : playerList.entrySet()) {
                    AudioPlayer playerItem = item.getValue();
                    if (nextToPlay != playerItem) {
                        onAudioStateChange(service, playerItem, MediaConstants.MEDIA_STATE_STOPPED);
                    }
                }
            }

            // Processing the promoted player applies its pending user stop, which releases it and
            // reports stopped.
            processRequestsOnHandler(nextToPlay);
        }

        /**
         * Only posts tasks, so ExoPlayer state changes are handled in order with the other manager
         * tasks. Buffering while playWhenReady is false comes from the paused prepare phases and
         * is ignored.
         */
        void onStateChanged(boolean playWhenReady, int playbackState, ExoPlayerListener listener) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    postTask(ManagerTask.TYPE_ON_DISCONNECT, listener);
                    break;
                case Player.STATE_BUFFERING:
                    if (playWhenReady) {
                        postTask(ManagerTask.TYPE_ON_BUFFERING, listener);
                    }
                    break;
                case Player.STATE_READY:
                    postTask(playWhenReady ? ManagerTask.TYPE_ON_PLAYING : ManagerTask.TYPE_ON_READY, listener);
                    break;
                case Player.STATE_ENDED:
                    postTask(ManagerTask.TYPE_ON_STOPPED, listener);
                    break;
            }
        }

        @Override
        public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
            if (exoPlayerListener != null) postTask(ManagerTask.TYPE_ON_DISCONNECT, exoPlayerListener);
        }

        /**
         * Stores the state before telling the service, so isPlaying agrees with what the service
         * was last told.
         */
        private static void onAudioStateChange(AudioPlayerService service, AudioPlayer player, int state) {
            player.state = state;
            service.onAudioStateChange(player.index, state);
        }

        void add(AudioPlayer player) {
            postTask(ManagerTask.TYPE_ADD, player);
        }

        /**
         * A player with an index already present replaces the earlier one, and the listen-live
         * player added last is the one remote commands reach.
         */
        void addOnHandler(AudioPlayer player) {
            playerList.put(player.index, player);
            if (player.forListenLive) {
                listenLivePlayer = player;
            }
        }

        /**
         * Uses the live position when a player exists, or otherwise the one captured at release.
         * The saved value only grows, except when no position is known. Example: lastPosition 0,
         * offset 0 and playbackTime 180000 give 180000, which onReadyOnHandler later turns back
         * into a start at zero.
         */
        void saveOffset(AudioPlayer player) {
            if (player != null) {
                long offset = exoPlayer != null ? exoPlayer.getCurrentPosition() : exoPlayerCurrentPosition;
                if (player.lastPosition < offset) {
                    player.lastPosition = offset;
                } else if (offset <= 0L) {
                    player.lastPosition = player.playbackTime;
                }
            }
        }

        /**
         * Reschedules itself through updateProgressOnHandler every 333 ms.
         */
        void updateProgress(AudioPlayer player) {
            AudioPlayerService service = serviceRef.get();
            if (service != null) {
                ManagerTask task = new ManagerTask();
                task.type = ManagerTask.TYPE_UPDATE_PROGRESS;
                task.param = player;
                service.postToHandler(task, 333L);
            }
        }

        /**
         * The chain ends once the player is destroyed or the service is gone. While the duration
         * is unknown or the activity is paused it keeps polling without reporting, and only the
         * current player adds the live ExoPlayer position.
         */
        void updateProgressOnHandler(AudioPlayer player) {
            AudioPlayerService service = serviceRef.get();
            if (player != null && !player.shouldDestroy && service != null) {
                long offset = player.lastPosition;
                long duration = player.playbackTime;
                if (player == currentPlayer) {
                    offset = Math.max(offset, exoPlayer != null ? exoPlayer.getCurrentPosition() : 0L);
                }
                if (duration > 0L && !service.isPausedActivity()) {
                    service.onAudioProgress(player.index, offset, duration);
                }

                updateProgress(player);
            }
        }

        /**
         * The task param is {index, request}, with the seek fraction as a third element for seek
         * requests.
         */
        void playerRequest(int index, int request) {
            postTask(ManagerTask.TYPE_PLAYER_REQUEST, new Object[]{index, request});
        }

        void playerSeekRequest(int index, float seekPosition) {
            postTask(ManagerTask.TYPE_PLAYER_REQUEST, new Object[]{index, ManagerTask.PARAM_PLAYER_SEEK, seekPosition});
        }

        void playerRequestOnHandler(Object[] param) {
            // A request for an index not in playerList is ignored.
            AudioPlayer player = playerList.get((int) param[0]);
            if (player != null) {
                switch ((int) param[1]) {
                    case ManagerTask.PARAM_PLAYER_PLAY:
                        // An explicit play drops the remote-pause mode, so a later stop reports
                        // the stop state.
                        keepRemoteControlsOnPause = false;
                        player.play();
                        break;
                    case ManagerTask.PARAM_PLAYER_PAUSE:
                        player.pause();
                        break;
                    case ManagerTask.PARAM_PLAYER_STOP:
                        player.stop();
                        break;
                    case ManagerTask.PARAM_PLAYER_SEEK:
                        player.seek((float) param[2]);
                        break;
                    case ManagerTask.PARAM_PLAYER_DESTROY:
                        player.destroy();
                        break;
                    case ManagerTask.PARAM_PLAYER_INTERRUPTED:
                        player.onAudioInterrupted();
                        break;
                    case ManagerTask.PARAM_PLAYER_RESUMED:
                        player.onAudioResumed();
                        break;

                }
            }
        }

        void remoteRequest(int request) {
            postTask(ManagerTask.TYPE_REMOTE_REQUEST, request);
        }

        /**
         * Ignored when no listen-live player exists. For a request outside the four listed, the
         * command stays 0 and is still forwarded to the service.
         */
        void remoteRequestOnHandler(Integer request) {
            if (listenLivePlayer != null) {
                int remoteCommand = 0;
                switch (request) {
                    case ManagerTask.PARAM_REMOTE_TOGGLE:
                        if (listenLivePlayer.isPlaying()) {
                            keepRemoteControlsOnPause = true;
                            listenLivePlayer.pause();
                            remoteCommand = MediaConstants.MEDIA_REMOTE_PAUSE;
                        } else {
                            keepRemoteControlsOnPause = false;
                            listenLivePlayer.play();
                            remoteCommand = MediaConstants.MEDIA_REMOTE_PLAY;
                        }
                        break;
                    case ManagerTask.PARAM_REMOTE_PLAY:
                        keepRemoteControlsOnPause = false;
                        listenLivePlayer.play();
                        remoteCommand = MediaConstants.MEDIA_REMOTE_PLAY;
                        break;
                    case ManagerTask.PARAM_REMOTE_PAUSE:
                        keepRemoteControlsOnPause = true;
                        listenLivePlayer.pause();
                        remoteCommand = MediaConstants.MEDIA_REMOTE_PAUSE;
                        break;
                    case ManagerTask.PARAM_REMOTE_STOP:
                        keepRemoteControlsOnPause = false;
                        listenLivePlayer.stop();
                        remoteCommand = MediaConstants.MEDIA_REMOTE_STOP;
                        break;
                }
                AudioPlayerService service = serviceRef.get();
                if (service != null) {
                    service.onAudioRemote(listenLivePlayer.index, remoteCommand);
                }
            }
        }

        void focusGained() {
            postTask(ManagerTask.TYPE_PLAYER_FOCUS_GAINED, null);
        }

        /**
         * After a focus loss the player is released and exoPlayerListener is null, so passing it
         * matches the null check in onDisconnectOnHandler, and the interruptedPlayer branch there
         * restarts the interrupted player.
         */
        void focusGainedOnHandler() {
            onDisconnectOnHandler(exoPlayerListener, 500L);
        }

        void focusLost() {
            postTask(ManagerTask.TYPE_PLAYER_FOCUS_LOST, null);
        }

        void focusLostOnHandler() {
            // Releasing first stops sound at once; saveOffset in the coming pass then uses the
            // position captured by the release.
            releaseExoPlayer();
            // Skipped while the current player is itself being restarted.
            if (currentPlayer != null && currentPlayer != nextPlayer) {
                currentPlayer.shouldPlay = false;
                currentPlayer.shouldStop = true;
                currentPlayer.stoppedByUser = false;
                processRequestsOnHandler(currentPlayer);
            }
        }
    }

    /**
     * A fresh instance is made for every prepare and serves as that ExoPlayer's identity token.
     * The manager compares it by reference and ignores events from a listener it has already
     * dropped.
     */
    private static final class ExoPlayerListener extends Player.DefaultEventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            getManagerInstance().onStateChanged(playWhenReady, playbackState, this);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }

    /**
     * Fields are filled on the handler before the thread starts. run() executes on the worker
     * thread and hands the whole task back as the token that onParseUrlOnHandler checks.
     */
    private static final class ParseUrlTask implements Runnable {
        AudioPlayer nextPlayer;
        boolean forReconnect;
        String parsedUrl;

        @Override
        public void run() {
            parsedUrl = parse(nextPlayer.url, nextPlayer.type);
            getManagerInstance().postTask(ManagerTask.TYPE_ON_PARSE_URL, this);
        }

        /**
         * Only the "playlist" type touches the network: it reads the whole body as UTF-8, trimming
         * each line. A failed read leaves the lines empty or partial, and a path with any other
         * extension returns the url unchanged.
         */
        private static String parse(String url, String type) {
            if (url != null && type != null) {
                switch (type) {
                    case "playlist":
                        ArrayList<String> lines = new ArrayList<>();
                        BufferedReader reader = null;
                        try {
                            URLConnection urlConnection = new URL(url).openConnection();
                            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                lines.add(line.trim());
                            }
                        } catch (Throwable ignored) {
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (Throwable ignored) {
                                }
                            }
                        }

                        String lowerCasePath = url.toLowerCase();
                        try {
                            // On success the path alone is checked, lowercased and with a trailing
                            // "/" removed.
                            lowerCasePath = new URI(url).getPath().replaceAll("/$", "").toLowerCase();
                        } catch (Throwable ignored) {
                        }

                        if (lowerCasePath.endsWith(".pls")) {
                            url = getPlsUrl(lines);
                        } else if (lowerCasePath.endsWith(".m3u")) {
                            url = getM3uUrl(lines);
                        }
                        break;
                }
            }
            return url;
        }

        private static String getPlsUrl(ArrayList<String> lines) {
            String url = null;
            for (String line : lines) {
                if (!line.startsWith("File1")) {
                    continue;
                }
                int position = line.indexOf("=");
                if (position > 0) {
                    url = line.substring(position + 1).trim();
                    break;
                }
            }
            return url;
        }

        /**
         * Returns the first line that is neither empty nor a "#" directive, or null when there is
         * none.
         */
        private static String getM3uUrl(ArrayList<String> lines) {
            String url = null;
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                url = line;
                break;
            }
            return url;
        }
    }

    /**
     * Unit of work posted to the service handler; run() forwards type and param to the singleton
     * manager. TYPE codes select the handler method, and PARAM codes are request values carried
     * inside param.
     */
    private static final class ManagerTask implements Runnable {
        static final int TYPE_PROCESS_REQUEST = 1;
        static final int TYPE_ADD = 2;
        static final int TYPE_UPDATE_PROGRESS = 3;
        static final int TYPE_PLAYER_REQUEST = 4;
        static final int TYPE_REMOTE_REQUEST = 5;
        static final int TYPE_PLAYER_FOCUS_GAINED = 6;
        static final int TYPE_PLAYER_FOCUS_LOST = 7;
        static final int TYPE_ON_PARSE_URL = 8;
        static final int TYPE_ON_READY = 9;
        static final int TYPE_ON_PLAYING = 10;
        static final int TYPE_ON_STOPPED = 11;
        static final int TYPE_ON_DISCONNECT = 12;
        static final int TYPE_TRY_RECONNECT = 13;
        static final int TYPE_ON_BUFFERING = 14;
        static final int TYPE_ON_BUFFERING_TIMEOUT = 15;

        static final int PARAM_PLAYER_PLAY = 1;
        static final int PARAM_PLAYER_PAUSE = 2;
        static final int PARAM_PLAYER_STOP = 3;
        static final int PARAM_PLAYER_SEEK = 4;
        static final int PARAM_PLAYER_DESTROY = 5;
        static final int PARAM_PLAYER_INTERRUPTED = 6;
        static final int PARAM_PLAYER_RESUMED = 7;
        static final int PARAM_REMOTE_TOGGLE = 8;
        static final int PARAM_REMOTE_PLAY = 9;
        static final int PARAM_REMOTE_PAUSE = 10;
        static final int PARAM_REMOTE_STOP = 11;

        int type;
        Object param;

        @Override
        public void run() {
            getManagerInstance().performTaskOnHandler(type, param);
        }
    }
}
