/*
 * Constants for a message protocol that links a media client with a player service, all in one
 * place. They cover request and result codes, codes the client receives (CLIENT), codes sent to
 * the service (SERVICE), media states, error codes, remote commands, Bundle keys, notification
 * settings and intent action strings. The class holds values only, so a value matters only in that
 * both sides agree on it. Changing any number or string changes what the other side receives.
 */
package com.renlelix.mobile.plugins.nativeutils;

final class MediaConstants {
    /**
     * Requests and results come in consecutive pairs, each result being its request plus one. The
     * numbers 15 to 20 are skipped.
     */
    static final int MESSAGE_REGISTER_CLIENT_REQUEST = 1;
    static final int MESSAGE_REGISTER_CLIENT_RESULT = 2;

    static final int MESSAGE_START_RECORDING_REQUEST = 3;
    static final int MESSAGE_START_RECORDING_RESULT = 4;
    static final int MESSAGE_STOP_RECORDING_REQUEST = 5;
    static final int MESSAGE_STOP_RECORDING_RESULT = 6;

    static final int MESSAGE_START_PLAYING_REQUEST = 7;
    static final int MESSAGE_START_PLAYING_RESULT = 8;
    static final int MESSAGE_PAUSE_PLAYING_REQUEST = 9;
    static final int MESSAGE_PAUSE_PLAYING_RESULT = 10;
    static final int MESSAGE_STOP_PLAYING_REQUEST = 11;
    static final int MESSAGE_STOP_PLAYING_RESULT = 12;
    static final int MESSAGE_UPDATE_TIME_REQUEST = 13;
    static final int MESSAGE_UPDATE_TIME_RESULT = 14;

    static final int MESSAGE_UPDATE_TRACK_INFO_REQUEST = 21;
    static final int MESSAGE_UPDATE_TRACK_INFO_RESULT = 22;
    static final int MESSAGE_UPDATE_ARTWORK_REQUEST = 23;
    static final int MESSAGE_UPDATE_ARTWORK_RESULT = 24;

    static final int MESSAGE_END_SERVICE_REQUEST = 25;
    static final int MESSAGE_END_SERVICE_RESULT = 26;

    static final int MESSAGE_AUDIO_ERROR_REQUEST = 27;
    static final int MESSAGE_AUDIO_ERROR_RESULT = 28;

    /**
     * MediaItemPlayer.handleServiceMessage receives these codes. The state, remote command or
     * error code travels in arg2, and progress times travel in the message Bundle.
     */
    static final int MESSAGE_CLIENT_UPDATE_NOW_PLAYING = 2021;
    static final int MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER = 2022;
    static final int MESSAGE_CLIENT_AUDIO_PROGRESS = 2023;
    static final int MESSAGE_CLIENT_AUDIO_STATE_CHANGE = 2024;
    static final int MESSAGE_CLIENT_AUDIO_ERROR = 2025;
    static final int MESSAGE_CLIENT_AUDIO_REMOTE = 2026;

    /**
     * The number ranges here overlap other groups: MEDIA_REMOTE_PLAY..STOP reuse 2001 to 2003. So
     * a value can only be read correctly if you know which message field it came from.
     */
    static final int MESSAGE_SERVICE_UPDATE_PLAY_STATE = 2001;
    static final int MESSAGE_SERVICE_UPDATE_PAUSE_STATE = 2002;
    static final int MESSAGE_SERVICE_UPDATE_STOP_STATE = 2003;
    static final int MESSAGE_SERVICE_ACTIVITY_RESUMED = 2041;
    static final int MESSAGE_SERVICE_ACTIVITY_PAUSED = 2042;

    static final int MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND = 2061;
    static final int MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND = 2062;

    static final int MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS = 2121;
    static final int MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS = 2122;

    static final int MESSAGE_SERVICE_REMOTE_TOGGLE = 2101;
    static final int MESSAGE_SERVICE_REMOTE_PLAY = 2102;
    static final int MESSAGE_SERVICE_REMOTE_PAUSE = 2103;
    static final int MESSAGE_SERVICE_REMOTE_STOP = 2104;

    /**
     * These are the stream commands MediaItemPlayer sends through sendPlayerServiceRequest with
     * its own index. Only CREATE_STREAM and SEEK_STREAM get a Bundle payload from
     * createMessageForService.
     */
    static final int MESSAGE_SERVICE_CREATE_STREAM = 2081;
    static final int MESSAGE_SERVICE_PLAY_STREAM = 2082;
    static final int MESSAGE_SERVICE_PAUSE_STREAM = 2083;
    static final int MESSAGE_SERVICE_STOP_STREAM = 2084;
    static final int MESSAGE_SERVICE_SEEK_STREAM = 2085;
    static final int MESSAGE_SERVICE_DESTROY_STREAM = 2086;
    static final int MESSAGE_SERVICE_INTERRUPT_STREAM = 2087;
    static final int MESSAGE_SERVICE_RESUME_STREAM = 2088;

    /**
     * The state arrives in arg2 of MESSAGE_CLIENT_AUDIO_STATE_CHANGE and is cached in
     * MediaItemPlayer.state, which starts at NONE. The numbers 1001 and 1007 also appear among the
     * error codes below, so a state and an error code cannot be told apart by value alone.
     */
    static final int MEDIA_STATE_NONE = 0;
    static final int MEDIA_STATE_PREPARED = 1001;
    static final int MEDIA_STATE_BUFFERING = 1002;
    static final int MEDIA_STATE_PLAYING = 1003;
    static final int MEDIA_STATE_PAUSED = 1004;
    static final int MEDIA_STATE_STOPPED = 1005;
    static final int MEDIA_STATE_RECORDING = 1006;
    static final int MEDIA_STATE_ENCODING = 1007;
    static final int MEDIA_STATE_ERROR = 1008;

    /**
     * An error code arrives in arg2 of MESSAGE_CLIENT_AUDIO_ERROR. The numbering has gaps, so you
     * cannot iterate over it as a range.
     */
    static final int MEDIA_ERROR_NETWORK_CONNECTION_FAILED = 1000;
    static final int MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED = 1001;
    static final int MEDIA_ERROR_FILE_STREAM_OPEN_FAILED = 1005;
    static final int MEDIA_ERROR_FILE_STREAM_NOT_SUPPORTED = 1006;
    static final int MEDIA_ERROR_AUDIO_DATA_NOT_FOUND = 1007;
    static final int MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED = 1010;
    static final int MEDIA_ERROR_AUDIO_BUFFER_RELEASE_FAILED = 1016;
    static final int MEDIA_ERROR_TIMED_OUT = 1022;
    static final int MEDIA_ERROR_FILE_DECODER_CREATION_FAILED = 1023;

    /**
     * A remote command arrives in arg2 of MESSAGE_CLIENT_AUDIO_REMOTE and is passed unchanged to
     * Media.onAudioRemote.
     */
    static final int MEDIA_REMOTE_PLAY = 2001;
    static final int MEDIA_REMOTE_PAUSE = 2002;
    static final int MEDIA_REMOTE_STOP = 2003;

    /**
     * Bundle keys. createMessageForService writes STREAM_URL, STREAM_TYPE and
     * STREAM_FOR_LISTEN_LIVE for stream creation and SEEK_POSITION for seeks. Progress handling
     * reads STREAM_CURRENT_TIME_MS and STREAM_TOTAL_TIME_MS.
     */
    static final String KEY_MAIN_ACTIVITY_PACKAGE_NAME = "MAIN_ACTIVITY_PACKAGE_NAME";
    static final String KEY_MAIN_ACTIVITY_CLASS_NAME = "MAIN_ACTIVITY_CLASS_NAME";
    static final String KEY_STREAM_URL = "STREAM_URL";
    static final String KEY_STREAM_TYPE = "STREAM_TYPE";
    static final String KEY_STREAM_CURRENT_TIME_MS = "STREAM_CURRENT_TIME_MS";
    static final String KEY_STREAM_TOTAL_TIME_MS = "STREAM_TOTAL_TIME_MS";
    static final String KEY_SEEK_POSITION = "SEEK_POSITION";
    static final String KEY_STREAM_FOR_LISTEN_LIVE = "STREAM_FOR_LISTEN_LIVE";
    static final String KEY_TRACK_ARTIST = "TRACK_ARTIST";
    static final String KEY_TRACK_TITLE = "TRACK_TITLE";
    static final String KEY_TRACK_ARTWORK = "TRACK_ARTWORK";
    static final String KEY_ALARM_TITLE = "ALARM_TITLE";
    static final String KEY_ALARM_BODY = "ALARM_BODY";

    static final int NOTIFICATION_MODE_PLAYBACK = 1;
    static final int NOTIFICATION_MODE_ALARM = 2;

    static final int AUDIO_PLAYER_NOTIFICATION_ID = 410;

    /**
     * All action and order strings share one package prefix. ACTION_STOP and ORDER_STOP hold the
     * identical string, so comparing strings alone cannot tell them apart.
     */
    static final String ACTION_ORDER = "com.renlelix.mobile.plugins.nativeutils.action.ORDER";
    static final String ACTION_ORDER_KEY = "com.renlelix.mobile.plugins.nativeutils.action.ORDER_KEY";
    static final String ACTION_PLAY_PAUSE = "com.renlelix.mobile.plugins.nativeutils.action.PLAY_PAUSE";
    static final String ACTION_STOP = "com.renlelix.mobile.plugins.nativeutils.action.STOP";

    static final String ORDER_PLAY = "com.renlelix.mobile.plugins.nativeutils.action.PLAY";
    static final String ORDER_PAUSE = "com.renlelix.mobile.plugins.nativeutils.action.PAUSE";
    static final String ORDER_STOP = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
    static final String ORDER_TOGGLE_PLAYBACK = "com.renlelix.mobile.plugins.nativeutils.action.TOGGLE_PLAYBACK";
    static final String ORDER_REWIND = "com.renlelix.mobile.plugins.nativeutils.action.REWIND";
    static final String ORDER_SKIP = "com.renlelix.mobile.plugins.nativeutils.action.SKIP";
    static final String ORDER_URL = "com.renlelix.mobile.plugins.nativeutils.action.URL";
}
