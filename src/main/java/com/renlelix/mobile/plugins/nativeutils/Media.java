/*
 * Bridges JavaScript media commands to a set of player and recorder items and to a bound audio
 * player service. Each command reads its arguments from a JSONArray, finds the item by media id,
 * acts on it, then replies on its callback. Live items sit in mediaItems keyed by index; destroyed
 * ones move to removedItems so late service messages can still reach them. Item events are wrapped
 * in MediaTask objects and posted to a Handler created by the first command, then reach JavaScript
 * through the kept main callback. Service traffic goes through playerServiceConnection, which
 * calls back into createMessageForPlayerService and handlePlayerServiceMessage.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;


public class Media {
	public static String LOG_TAG = "Media";
	
	/**
	 * One event per instance: the posting method fills type, payload, mediaItem and statusCode
	 * before postToHandler, and run acts on the handler's thread. Only the state change, error,
	 * progress, source change and remote types have a case in run; the rest do nothing there.
	 */
	private final class MediaTask implements Runnable {
		static final int TYPE_ON_AUDIO_STOPPED = 1;
		static final int TYPE_ON_AUDIO_INTERRUPTED = 2;
		static final int TYPE_ON_AUDIO_RESUMED = 3;
		static final int TYPE_ON_AUDIO_STREAM_INFO = 4;
		static final int TYPE_ON_AUDIO_PROGRESS = 5;
		static final int TYPE_ON_AUDIO_PLAY = 6;
		static final int TYPE_ON_AUDIO_STATE_CHANGE = 7;
		static final int TYPE_ON_AUDIO_ERROR = 8;
		static final int TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE = 9;
		static final int TYPE_ON_AUDIO_REMOTE = 10;
		
		int type;
		String payload;
		MediaItem mediaItem;
		int statusCode;
		
		@Override
		public void run() {
			switch (type) {
			case TYPE_ON_AUDIO_STATE_CHANGE:
				sendToMainCallback(payload);
				// currentStatusCode follows only the listen-live item, so the alarm check below
				// reads that item's last status even when another item raised this event.
				if (mediaItem == listenLivePlayer) {
					currentStatusCode = statusCode;
				}
				if (currentStatusCode == MediaConstants.MEDIA_STATE_PLAYING) {
					nativeUtils.stopAlarmSound(null);
				}
				// Once a stop is delivered, a destroyed item leaves removedItems and later
				// messages for its index are no longer routed; for a live item the index is absent
				// there and nothing changes.
				if (statusCode == MediaConstants.MEDIA_STATE_STOPPED) {
					removedItems.remove(mediaItem.getIndex());
				}
				break;
			case TYPE_ON_AUDIO_ERROR:
				sendToMainCallback(payload);
				break;
			case TYPE_ON_AUDIO_PROGRESS:
				sendToMainCallback(payload);
				break;
			case TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE:
				updateOtherAudioStates(statusCode, mediaItem);
				break;
			case TYPE_ON_AUDIO_REMOTE:
				sendToMainCallback(payload);
				break;
			}
		}
		
		/**
		 * Events raised before any command has created the handler are dropped.
		 */
		void postToHandler() {
			if (handler != null) {
				handler.post(this);
			}
		}
	}
	
	
	/**
	 * Request code that onRequestPermissionResult matches to find the microphone answer.
	 */
	private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2000;
	
	private CordovaInterface cordova;
	private NativeUtils nativeUtils;
	
	private boolean enableRemoteControls;
	private boolean useRemoteControlsForPlayer;
	private boolean resumeInBackground;
	/**
	 * Live items keyed by getIndex(); removedItems holds destroyed items until their stopped state
	 * is delivered.
	 */
	private HashMap<Integer, MediaItem> mediaItems;
	private HashMap<Integer, MediaItem> removedItems;
	/**
	 * Set by the most recent item created with isListenLive true and cleared when that item is
	 * destroyed.
	 */
	private MediaItem listenLivePlayer;
	private CallbackContext mainCallbackContext;
	private CallbackContext permissionRecordCallbackContext;
	private Handler handler;
	
	// Used to ignore repeated media key presses
	private int lastKeyCode = 0;
	/**
	 * lastKeyCode starts at 0, which matches no media key, so the first press is always accepted
	 * whatever this time is.
	 */
	private long lastKeyCodeTime = System.currentTimeMillis();
	
	/**
	 * Last status reported by the listen-live item; starts as stopped.
	 */
	private int currentStatusCode;
	
	/**
	 * trackTitle, trackArtist and trackArtwork hold the requested info; currentTrackTitle and
	 * currentTrackArtist hold what was last sent, used to skip unchanged updates.
	 */
	private String trackTitle;
	private String trackArtist;
	private String trackArtwork;
	private String currentTrackTitle;
	private String currentTrackArtist;
	
	private AudioPlayerServiceConnection playerServiceConnection;
	
	/**
	 * Must run before pluginInitialize, which uses the stored activity to connect the service.
	 */
	public void initialize(CordovaInterface cordova, NativeUtils nativeUtils) {
		this.cordova = cordova;
		this.nativeUtils = nativeUtils;
	}
	
	void pluginInitialize() {
		mediaItems = new HashMap<Integer, MediaItem>();
		removedItems = new HashMap<Integer, MediaItem>();
		enableRemoteControls = true;
		useRemoteControlsForPlayer = true;
		resumeInBackground = true;
		currentStatusCode = MediaConstants.MEDIA_STATE_STOPPED;
		mainCallbackContext = null;
		permissionRecordCallbackContext = null;
		handler = null;
		currentTrackTitle = "";
		trackTitle = "";
		currentTrackArtist = "";
		trackArtist = "";
		trackArtwork = null;
		playerServiceConnection = new AudioPlayerServiceConnection(this);

		playerServiceConnection.connect(cordova.getActivity());
	}
	
	private void initializeHandler() {
		if (handler == null) {
			handler = new Handler();
		}
	}
	
	void initMediaWithUrl(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		// Each init replaces the main callback, so events for every item go to the most recent
		// caller.
		mainCallbackContext = callbackContext;
		
		String mediaId = data.getString(0);
		String mediaUrl = data.getString(1);
		String mediaType = data.optString(2);
		// Elements 0, 1 and 3 are required and throw JSONException when missing; the type at 2
		// falls back to an empty string.
		boolean isListenLive = data.getBoolean(3);
		
		MediaItemPlayer mediaItem = new MediaItemPlayer(this, mediaId, mediaUrl, mediaType, isListenLive);
		
		mediaItems.put(mediaItem.getIndex(), mediaItem);
		
		if (isListenLive) {
			listenLivePlayer = mediaItem;
		}
		
		// Queued requests are flushed first, so the create-stream request for this item is sent
		// after any earlier ones.
		playerServiceConnection.sendAllPendingServiceRequests();
		sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_CREATE_STREAM, mediaItem.getIndex());
		
		// The reply goes through the kept main callback rather than a one-off result, leaving it
		// open for later events.
		sendToMainCallback("{\"id\":\"" + mediaId + "\",\"functionId\":\"success\"}");
	}
	
	void initMediaForRecording(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		mainCallbackContext = callbackContext;
		
		String mediaId = data.getString(0);
		
		MXAudioRecorder audioRecorder = new MXAudioRecorder(this, cordova.getActivity(), MXAudioPlayer.UIBackgroundModeActive);
		
		audioRecorder.setMediaId(mediaId);
		audioRecorder.setUrl("");
		
		mediaItems.put(audioRecorder.getIndex(), audioRecorder);
		
		sendToMainCallback("{\"id\":\"" + mediaId + "\",\"functionId\":\"success\"}");
		
		// A recorder turns off remote controls for players; destroyMedia turns them back on once
		// no recorder remains.
		setUseRemoteControlsForPlayer(false);
	}
	
	void hasMicrophonePermission(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		permissionRecordCallbackContext = callbackContext;
		
		// The callback is kept open with -1 as a pending answer; 1 follows at once when granted,
		// otherwise onRequestPermissionResult sends 1 or 0 later.
		PluginResult result = new PluginResult(PluginResult.Status.OK, -1);
		
		result.setKeepCallback(true);
		permissionRecordCallbackContext.sendPluginResult(result);
		
		if (PermissionHelper.hasPermission(nativeUtils, Manifest.permission.RECORD_AUDIO)) {
			permissionRecordCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
			permissionRecordCallbackContext = null;
		} else {
			PermissionHelper.requestPermission(nativeUtils, PERMISSIONS_REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
		}
	}
	
	void broadcastMediaCurrentStatus(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		sendCallbackSuccess(callbackContext);
	}
	
	void setEnableMediaResumeInBackground(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String arg = data.getString(0);
		
		// Only the exact string "0" disables; "1", "false" or "" all enable.
		resumeInBackground = arg == null || !arg.equals("0");
		
		sendPlayerServiceRequest(resumeInBackground ? MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND : MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND, 0);
		sendCallbackSuccess(callbackContext);
	}
	
	void getMediaUrl(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		// Unknown ids and player items answer with an empty string.
		String url = "";
		
		if (mediaItem instanceof MXAudioRecorder) {
			url = mediaItem.getUrl();
		}
		
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, url));
	}
	
	void updateMediaNowPlaying(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		// Element 1 is not read; element 4 is required, so a missing artwork throws before
		// anything is sent.
		trackTitle = data.getString(2);
		trackArtist = data.getString(3);
		trackArtwork = data.getString(4);
		
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem != null) {
			// If title and artist match what was last sent, createMessageForPlayerService produces
			// no message.
			sendPlayerServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST, mediaItem.getIndex());
		}
		
		sendCallbackSuccess(callbackContext);
	}
	
	void enableMediaRemoteControls(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		// A missing or non-boolean argument disables remote controls.
		enableRemoteControls = data.optBoolean(0, false);
		
		updateRemoteControls();
		
		sendCallbackSuccess(callbackContext);
	}
	
	void playMedia(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem != null) {
			mediaItem.play();
			// Queued through the handler, this tells every other item it was interrupted; pause
			// and stop below tell them to resume instead.
			onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PLAYING, mediaItem);
		}
		
		sendCallbackSuccess(callbackContext);
	}
	
	void recordMedia(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem instanceof MXAudioRecorder) {
			MXAudioRecorder audioRecorder = (MXAudioRecorder) mediaItem;
			
			audioRecorder.record();
		}
		
		sendCallbackSuccess(callbackContext);
	}
	
	void pauseMedia(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem != null) {
			mediaItem.pause();
			onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PAUSED, mediaItem);
		}
		
		sendCallbackSuccess(callbackContext);
	}
	
	void stopMedia(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem != null) {
			mediaItem.stop();
			onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, mediaItem);
		}
		
		sendCallbackSuccess(callbackContext);
	}
	
	void seekMedia(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem != null) {
			// The position in seconds is narrowed from double to float.
			float progressSec = (float) data.getDouble(1);
			mediaItem.seek(progressSec);
		}
		
		sendCallbackSuccess(callbackContext);
	}
	
	void destroyMedia(JSONArray data, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		
		String mediaId = data.getString(0);
		MediaItem mediaItem = getMediaItemForId(mediaId);
		
		if (mediaItem != null) {
			// The item moves to removedItems rather than vanishing, so service messages that
			// arrive after destroy, such as its final stop, are still routed to it.
			if (mediaItem == listenLivePlayer) {
				listenLivePlayer = null;
			}
			
			mediaItem.destroy();
			mediaItems.remove(mediaItem.getIndex());
			removedItems.put(mediaItem.getIndex(), mediaItem);
			
			onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, mediaItem);
		}
		
		// Runs even when the id matched nothing; remote controls come back only when no recorder
		// is left among live items.
		boolean hasRecorder = false;
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem item = pair.getValue();
			
			if (item instanceof MXAudioRecorder) {
				hasRecorder = true;
				break;
			}
		}
		
		setUseRemoteControlsForPlayer(!hasRecorder);
		
		sendCallbackSuccess(callbackContext);
	}
	
	/**
	 * The service is told first, then each live item in map order; onAppResume follows the same
	 * order.
	 */
	void onAppPause() {
		sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED, 0);
		
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem mediaItem = pair.getValue();
			mediaItem.onAppPause();
		}		
	}
	
	void onAppResume() {
		sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED, 0);
		
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem mediaItem = pair.getValue();
			mediaItem.onAppResume();
		}
	}
	
	/**
	 * Items are destroyed after the disconnect but stay in mediaItems.
	 */
	void onDestroy() {
		playerServiceConnection.disconnect(cordova.getActivity());
		
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem mediaItem = pair.getValue();
			mediaItem.destroy();
		}
	}
	
	/**
	 * Destroys every live item but leaves both maps as they are.
	 */
	void onReset() {
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem mediaItem = pair.getValue();
			mediaItem.destroy();
		}
	}
	
	void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_RECORD_AUDIO:
			// The first RECORD_AUDIO entry decides: 1 if granted, else 0; empty arrays or no
			// matching entry give 0.
			int result = 0;
			
			for (int i = 0; i < permissions.length; i++) {
				if (!permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
					continue;
				}
				
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					result = 1;
				}
				
				break;
			}
			
			permissionRecordCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
			permissionRecordCallbackContext = null;
			break;
		}
	}
	
	/**
	 * Counts only MediaItemPlayer entries; recorders and removed items are not included.
	 */
	int getPlayerCount() {
		int count = 0;
		
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem mediaItem = pair.getValue();
			
			if (mediaItem instanceof MediaItemPlayer) {
				count++;
			}
		}
		
		return count;
	}
	
	private MediaItem getMediaItemForIndex(int index) {
		return mediaItems.get(index);
	}
	
	/**
	 * Linear scan; returns null for an unknown id or empty map. With duplicate ids, which item
	 * wins depends on HashMap iteration order.
	 */
	private MediaItem getMediaItemForId(String mediaId) {
		MediaItem mediaItem = null;
		
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			mediaItem = pair.getValue();
			
			if (mediaItem.getMediaId().equals(mediaId)) {
				break;
			} else {
				mediaItem = null;
			}
		}
		
		return mediaItem;
	}
	
	private void sendCallbackSuccess(CallbackContext callbackContext) {
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	/**
	 * Does nothing until an init command has set the main callback; keepCallback lets the same
	 * JavaScript callback receive many results.
	 */
	private void sendToMainCallback(String message) {
		if (mainCallbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, message);
			
			result.setKeepCallback(true);
			mainCallbackContext.sendPluginResult(result);
		}
	}
	
	/**
	 * When one item plays, every other item is told it was interrupted; any other status tells them
	 * to resume.
	 */
	private void updateOtherAudioStates(int statusCode, MediaItem activeAudioMediaItem) {
		for (Map.Entry<Integer, MediaItem> pair : mediaItems.entrySet()) {
			MediaItem mediaItem = pair.getValue();
			
			// The sender is skipped; with items A, B and C and A playing, only B and C are
			// interrupted.
			if (mediaItem == null || activeAudioMediaItem == mediaItem) {
				continue;
			}
			
			if (statusCode == MediaConstants.MEDIA_STATE_PLAYING) {
				mediaItem.onAudioInterruptedForPlayer();
			} else {
				mediaItem.onAudioResumedForPlayer();
			}
		}
	}
	
	/**
	 * Routing a stop through the source-change path lets the other items resume.
	 */
	void onAudioStoppedForPlayer(MediaItem sender) {
		onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, sender);
	}
	
	void onAudioInterruptedForPlayer(MediaItem sender) { }
	void onAudioResumedForPlayer(MediaItem sender) { }
	
	void onAudioStreamInfo(String mime, int sampleRate, int channels, long durationMs, MediaItem sender) { }
	
	/**
	 * Example payload for id "x", 50 percent, 1000 of 2000:
	 * {"id":"x","functionId":"audioProgress","args":[50,1000,2000]}. It is built on the caller's
	 * thread and sent on the handler's.
	 */
	void onAudioProgress(int percent, long current, long duration, MediaItem sender) {
		MediaTask task = new MediaTask();
		
		task.type = MediaTask.TYPE_ON_AUDIO_PROGRESS;
		task.mediaItem = sender;
		task.payload = "{\"id\":\"" + sender.getMediaId() + "\",\"functionId\":\"audioProgress\",\"args\":[" + percent + "," + current + "," + duration + "]}";
		task.postToHandler();
	}
	
	void onAudioPlay(MediaItem sender) { }
	
	public void onAudioStateChange(int statusCode, MediaItem sender) {
		MediaTask task = new MediaTask();
		
		task.type = MediaTask.TYPE_ON_AUDIO_STATE_CHANGE;
		task.mediaItem = sender;
		task.statusCode = statusCode;
		task.payload = "{\"id\":\"" + sender.getMediaId() + "\",\"functionId\":\"audioStateChange\",\"args\":[" + statusCode + "]}";
		task.postToHandler();
	}
	
	public void onAudioError(int error, MediaItem sender) {
		MediaTask task = new MediaTask();
		
		task.type = MediaTask.TYPE_ON_AUDIO_ERROR;
		task.mediaItem = sender;
		task.payload = "{\"id\":\"" + sender.getMediaId() + "\",\"functionId\":\"audioError\",\"args\":[" + error + "]}";
		task.postToHandler();
	}
	
	/**
	 * Carries no payload; the task only updates the other items' states.
	 */
	void onAudioSourceChangeWithState(int statusCode, MediaItem sender) {
		MediaTask task = new MediaTask();
		
		task.type = MediaTask.TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE;
		task.mediaItem = sender;
		task.statusCode = statusCode;
		task.postToHandler();
	}
	
	public void onAudioRemote(int type, MediaItem sender) {
		MediaTask task = new MediaTask();
		
		task.type = MediaTask.TYPE_ON_AUDIO_REMOTE;
		task.mediaItem = sender;
		task.payload = "{\"id\":\"" + sender.getMediaId() + "\",\"functionId\":\"audioRemote\",\"args\":[" + type + "]}";
		task.postToHandler();
	}
	
	private void setUseRemoteControlsForPlayer(boolean use) {
		useRemoteControlsForPlayer = use;
		updateRemoteControls();
	}
	
	private void updateRemoteControls() {
		// Both flags must be true; remote controls enabled by JavaScript while a recorder exists
		// still sends the disable request.
		sendPlayerServiceRequest(enableRemoteControls && useRemoteControlsForPlayer ? MediaConstants.MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS : MediaConstants.MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS, 0);
	}
	
	void setAlarmNotification(String title, String text) {
	}
	
	void clearAlarmNotification() {
	}
	
	boolean isEnableResumeInBackground() {
		return resumeInBackground;
	}
	
	/**
	 * Returns false for message codes this class does not handle. Item messages (stopped,
	 * progress, state, error and remote) are routed by index to a live item first, then to a
	 * removed one.
	 */
	boolean handlePlayerServiceMessage(Message msg) {
		boolean status = true;
		
		switch (msg.what) {
		case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER:
		case MediaConstants.MESSAGE_CLIENT_AUDIO_PROGRESS:
		case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE:
		case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR:
		case MediaConstants.MESSAGE_CLIENT_AUDIO_REMOTE:
			// arg1 carries the item index; the live map is checked before removedItems so a
			// recreated index resolves to the live item.
			MediaItem mediaItem = getMediaItemForIndex(msg.arg1);
			
			if (mediaItem == null) {
				mediaItem = removedItems.get(msg.arg1);
			}
			
			// Recorders and unknown indexes leave status true, so the message still counts as
			// handled.
			if (mediaItem instanceof MediaItemPlayer) {
				status = ((MediaItemPlayer) mediaItem).handleServiceMessage(msg);
			}
			break;
		case MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING:
			currentTrackTitle = "";
			currentTrackArtist = "";
			
			// The current track is cleared first, so the track info request does not skip sending the
			// track info as unchanged.
			sendPlayerServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST, msg.arg1);
			break;
			
		// removedItems is not touched here.
		case MediaConstants.MESSAGE_END_SERVICE_RESULT:
			// Destroy and drop all players, recorders are kept
			Iterator<Map.Entry<Integer, MediaItem>> it = mediaItems.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<Integer, MediaItem> pair = it.next();
				MediaItem item = pair.getValue();
				
				if (item instanceof MediaItemPlayer) {
					item.destroy();
					it.remove();
				}
			}
			break;
			
		default:
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Returns null when the item is not a player, or when the track info request finds the track
	 * info unchanged.
	 */
	Message createMessageForPlayerService(int what, int arg1) {
		Bundle bundle;
		Message msg = null;
		MediaItem mediaItem;
		
		switch (what) {
		// The player builds its own message; a missing or non-player index yields null.
		case MediaConstants.MESSAGE_SERVICE_CREATE_STREAM:
		case MediaConstants.MESSAGE_SERVICE_SEEK_STREAM:
			mediaItem = getMediaItemForIndex(arg1);
			
			if (mediaItem instanceof MediaItemPlayer) {
				msg = ((MediaItemPlayer) mediaItem).createMessageForService(what);
			}
			break;
		case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST:
			// Both sides are trimmed before comparing, so "  Song " after "Song" counts as
			// unchanged. Artwork is not compared, so a new artwork alone sends nothing.
			trackTitle = trackTitle != null ? trackTitle.trim() : "";
			trackArtist = trackArtist != null ? trackArtist.trim() : "";
			
			currentTrackTitle = currentTrackTitle != null ? currentTrackTitle : "";
			currentTrackArtist = currentTrackArtist != null ? currentTrackArtist : "";
			
			// Nothing to send when the track info did not change
			if (currentTrackTitle.equals(trackTitle) && currentTrackArtist.equals(trackArtist)) {
				break;
			}
			
			currentTrackTitle = trackTitle;
			currentTrackArtist = trackArtist;
			
			bundle = new Bundle();
			
			bundle.putString(MediaConstants.KEY_TRACK_TITLE, trackTitle);
			bundle.putString(MediaConstants.KEY_TRACK_ARTIST, trackArtist);
			bundle.putString(MediaConstants.KEY_TRACK_ARTWORK, trackArtwork);
			
			// arg1 keeps the item index alongside the track data.
			msg = Message.obtain(null, what, arg1, 0);
			msg.setData(bundle);
			break;
		
		default:
			// Other codes carry only what and arg1, with 0 in arg2.
			msg = Message.obtain(null, what, arg1, 0);
			break;
		}
		
		return msg;
	}
	
	void sendPlayerServiceRequest(int what, int arg1) {
		playerServiceConnection.sendServiceRequest(what, arg1);
	}
	
	/**
	 * Returns null for any other id, and on any Throwable, including a data object that is not a
	 * KeyEvent.
	 */
	Object onMessage(String id, Object data) {
		Boolean result = null;
		
		try {
			if (id != null && id.equals("dispatchKeyEvent")) {
				KeyEvent event = (KeyEvent) data;
				
				result = handleMediaKeyEvent(event);
			}
		} catch (Throwable ex) {
			// Ignore
		}
		
		return result;
	}
	
	private Boolean handleMediaKeyEvent(KeyEvent event) {
		Boolean result = null;
		
		// Key-up and other actions return null.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int currentKeyCode = event.getKeyCode();
			
			// Treat the headset hook key as play/pause
			switch (currentKeyCode) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
				currentKeyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				break;
			}
			
			// Ignore the same key pressed again within 750 ms
			long currentTime = System.currentTimeMillis();
			
			// lastKeyCodeTime moves only on accepted presses: play/pause at 1000 ms and 1500 ms
			// gives 500, not over 750, so the second is ignored; a third at 1800 ms gives 800 and
			// is accepted.
			if (currentKeyCode != lastKeyCode || (currentTime - lastKeyCodeTime) > 750L) {
				switch (currentKeyCode) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE, 0);
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY, 0);
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE, 0);
					break;
				default:
					// Non-media keys return null without updating the last key or time.
					return result;
				}
				
				lastKeyCode = currentKeyCode;
				lastKeyCodeTime = currentTime;
				
				result = true;
			}
		}
		
		return result;
	}
}
