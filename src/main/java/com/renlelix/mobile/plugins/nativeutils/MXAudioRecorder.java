/*
 * Records and plays back a single audio file by exchanging Messenger messages with
 * AudioRecorderService, which the constructor binds. Public control calls become request codes,
 * and requests made before the binding completes are queued, then flushed once this client
 * registers for replies. Replies arrive on MessageHandler, which updates the state and timing
 * fields and fires the inherited state, progress and error callbacks. The state field keeps
 * recording and playback apart, and the pause and stop results return it to IDLE.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;

public class MXAudioRecorder extends MXAudioPlayer {
	
	/**
	 * Guards which control calls are honoured: record is refused while PLAYING and play is refused
	 * while RECORDING.
	 */
	private static enum STATE {
		IDLE,
		RECORDING,
		PLAYING
	}
	
	private Context context;
	private STATE state;
	/**
	 * Set from message arguments multiplied by 1000, in the same scale as duration.
	 */
	private long presentationTime;
	private long duration;
	/**
	 * Set when a record or play request is sent and cleared by the stop results, so later time
	 * updates are ignored.
	 */
	private boolean updateTime;
	private String url;
	private Messenger clientMessenger;
	private Messenger serverMessenger;
	private RecorderServiceConnection recorderServiceConnection;
	// requests issued before the service is bound; also guards serverMessenger
	private ArrayList<Integer> requestQueue;
	
	public MXAudioRecorder(Media media, Context androidContext) {
		this(media, androidContext, MXAudioPlayer.UIBackgroundModeActive);
	}
	
	public MXAudioRecorder(Media media, Context androidContext, int backgroundMode) {
		super(media, androidContext, backgroundMode);
		this.context = androidContext;
		this.state = STATE.IDLE;
		this.presentationTime = 0;
		this.duration = 0;
		this.updateTime = false;
		this.url = null;
		// A no-arg Handler attaches to the constructing thread's Looper, so the constructor must
		// run on a thread that has one.
		this.clientMessenger = new Messenger(new MessageHandler());
		this.serverMessenger = null;
		this.recorderServiceConnection = new RecorderServiceConnection();
		this.requestQueue = new ArrayList<Integer>();
		final Intent intent = new Intent(androidContext.getApplicationContext(), AudioRecorderService.class);
		// Binding is asynchronous, so serverMessenger stays null and requests queue until
		// onServiceConnected runs.
		androidContext.bindService(intent, this.recorderServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void record() {
		// Calling record again while already recording sends another start request.
		if (this.state != STATE.PLAYING) {
			this.state = STATE.RECORDING;
			this.sendServiceRequest(MediaConstants.MESSAGE_START_RECORDING_REQUEST);
			this.updateTime = true;
		}
	}
	
	@Override
	public void play() {
		if (this.state != STATE.RECORDING) {
			this.state = STATE.PLAYING;
			// Playback is announced as the audio source before the service confirms the start.
			this.onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PLAYING, this);
			this.sendServiceRequest(MediaConstants.MESSAGE_START_PLAYING_REQUEST);
			this.updateTime = true;
		}
	}
	
	@Override
	public void pause() {
		// State stays PLAYING until the pause result arrives and sets it to IDLE.
		if (this.state == STATE.PLAYING) {
			this.sendServiceRequest(MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST);
		}
	}

	@Override
	public void stop() {
		// In IDLE nothing is sent.
		if (this.state == STATE.RECORDING) {
			this.sendServiceRequest(MediaConstants.MESSAGE_STOP_RECORDING_REQUEST);
		} else if (this.state == STATE.PLAYING) {
			this.sendServiceRequest(MediaConstants.MESSAGE_STOP_PLAYING_REQUEST);
		}
	}
	
	@Override
	public void seek(float progressPercentage) {
	}
	
	@Override
	public void destroy() {
		try {
			// unbindService throws when the connection is not bound, and that is swallowed, so a
			// second destroy after an end-of-service message is harmless.
			this.context.unbindService(this.recorderServiceConnection);
		} catch (Throwable t) {
		}
	}
	
	private void sendServiceRequest(int request) {
		// Shares its lock with the connection callbacks, so a request cannot fall between the
		// queue flush and the messenger being set.
		synchronized (this.requestQueue) {
			if (this.serverMessenger != null) {
				try {
					this.serverMessenger.send(Message.obtain(null, request));
				} catch (Throwable t) {
				}
			} else {
				this.requestQueue.add(request);
			}
		}
	}
	
	@Override
	public String getUrl() {
		// Cached after the first successful build; if building fails, url stays null and the next
		// call tries again.
		if (this.url == null) {
			try {
				final File file = new File(context.getFilesDir(), AudioRecorderService.RECORDED_FILE_NAME);
				final String path = file.getAbsolutePath();
				if (path.startsWith("/")) {
					this.url = ("file://" + path);
				} else {
					this.url = "file:///" + path;
				}
			} catch (Throwable t) {
			}
		}
		return this.url;
	}
	
	private final class MessageHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MediaConstants.MESSAGE_START_RECORDING_RESULT: {
					onAudioStateChange(MediaConstants.MEDIA_STATE_RECORDING, MXAudioRecorder.this);
				} break;
				
				case MediaConstants.MESSAGE_PAUSE_PLAYING_RESULT: {
					onAudioStateChange(MediaConstants.MEDIA_STATE_PAUSED, MXAudioRecorder.this);
					onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PAUSED, MXAudioRecorder.this);
					state = STATE.IDLE;
				} break;
				
				case MediaConstants.MESSAGE_STOP_RECORDING_RESULT: {
					updateTime = false;
					presentationTime = msg.arg1 * 1000L;
					duration = msg.arg2 * 1000L;
					onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
					// After recording, reports 0 percent at position 0, with the recorded length
					// passed as the duration.
					onAudioProgress(0, 0L, presentationTime, MXAudioRecorder.this);
					state = STATE.IDLE;
				} break;
					
				case MediaConstants.MESSAGE_UPDATE_TIME_RESULT: {
					if (updateTime) {
						presentationTime = msg.arg1 * 1000L;
						duration = msg.arg2 * 1000L;
						// For example, arg1=3 and arg2=12 give 3000 and 12000, which is 25
						// percent; a zero duration reports 0 instead of dividing by zero.
						onAudioProgress(duration > 0 ? (int)((presentationTime * 100) / duration) : 0, presentationTime, duration, MXAudioRecorder.this);
					}
				} break;
					
				case MediaConstants.MESSAGE_START_PLAYING_RESULT: {
					onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING, MXAudioRecorder.this);
				} break;
				
				case MediaConstants.MESSAGE_STOP_PLAYING_RESULT: {
					updateTime = false;
					presentationTime = msg.arg1 * 1000L;
					duration = msg.arg2 * 1000L;
					onAudioProgress(duration > 0 ? (int)((presentationTime * 100) / duration) : 0, presentationTime, duration, MXAudioRecorder.this);
					onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
					// Checked before the reset below; after a pause the state is already IDLE, so
					// the stop is not announced a second time.
					if (state == STATE.PLAYING) {
						onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
					}
					state = STATE.IDLE;
				} break;
				
				case MediaConstants.MESSAGE_END_SERVICE_RESULT: {
					destroy();
				} break;

				case MediaConstants.MESSAGE_AUDIO_ERROR_RESULT: {
					onAudioError(msg.arg1, MXAudioRecorder.this);
				} break;

				default:
					super.handleMessage(msg);
			}
		}
	}
	
	private final class RecorderServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (requestQueue) {
				serverMessenger = new Messenger(service);
				try {
					// register this client for replies, then flush pending requests
					Message msg = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
					msg.replyTo = clientMessenger;
					serverMessenger.send(msg);
					// Pending requests go out in the order they were made, after the registration
					// message.
					for (int req : requestQueue) {
						serverMessenger.send(Message.obtain(null, req));
					}
					requestQueue.clear();
				} catch (Throwable t) {
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			synchronized (requestQueue) {
				// Later requests queue again until the service reconnects.
				serverMessenger = null;
			}
		}
		
	}
}
