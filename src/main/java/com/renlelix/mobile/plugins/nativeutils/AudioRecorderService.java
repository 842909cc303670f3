/*
 * Runs as a bound service that records to one fixed MP3 file in app storage and plays it back,
 * driven by request messages from a registered client and answering with result messages.
 * MessageHandler dispatches each request code to one method; results, per-second time updates from
 * AudioTimer and errors go back through clientMessenger, so the client must register before
 * replies can arrive. One AudioTimer at a time counts either a recording, capped at 60 seconds, or
 * a playback lasting the last recorded duration, and on finishing stops whichever it was created
 * for. The stop methods share elapsedTime and duration with the timer callbacks under syncLock.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.c05mic.timer.Timer;
import com.czt.mp3recorder.MP3Recorder;

import java.io.File;
import java.io.FileInputStream;

public class AudioRecorderService extends Service {
	public static final String RECORDED_FILE_NAME = "RecordedFile.mp3";
	public static final long ONE_SECOND = 1000;
	
	private Messenger serverMessenger = new Messenger(new MessageHandler());
	private Messenger clientMessenger = null;
	private MP3Recorder mp3Recorder = null;
	private MediaPlayer mp3Player = null;
	private AudioTimer audioTimer = null;
	private boolean recording = false;
	private boolean pausedCurrentPlayer = false;
	/**
	 * Milliseconds reached by the current timer, updated on each tick and reset to 0 when
	 * recording or a fresh playback starts.
	 */
	private long elapsedTime = 0;
	/**
	 * Milliseconds of the last recording, set by stopRecording and used as the playback timer's
	 * length.
	 */
	private long duration = 0;
	private final Object syncLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return serverMessenger.getBinder();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The service is not recreated after its process is killed; its work is driven through
    	// binding.
    	return Service.START_NOT_STICKY;
	}
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	try {
	    	// The client is told the service is ending only when the removed task's action is
	    	// ACTION_MAIN; a null action or no registered client throws and is ignored.
	    	if (rootIntent.getAction().equals(Intent.ACTION_MAIN)) {
	    		clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_END_SERVICE_RESULT));
	    	}
    	}
    	catch (Throwable t) {}
    }
    
    private void registerClient(Messenger clientMessenger) {
    	// A later registration replaces the earlier client, so only the newest one receives
    	// results.
    	this.clientMessenger = clientMessenger;
    	
    	try {
    		clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT));
    	} catch (Throwable t) {}
    }
    
    private void startRecording() {
    	try {
	    	recording = true;
	    	
	    	// Starting again while a recorder or timer is active stops them first, so only one of
	    	// each runs.
	    	if (mp3Recorder != null) {
	    		mp3Recorder.stop();
	    	}
	    	if (audioTimer != null) {
	    		audioTimer.cancel();
	    	}
	    	pausedCurrentPlayer = false;
	    	
	        elapsedTime = 0;
	        
	        // Every recording uses this same file in the app's files directory, the one
	        // startPlaying opens with openFileInput.
	        File file = new File(getFilesDir(), RECORDED_FILE_NAME);
	        file.setExecutable(true);
	        file.setReadable(true);
	        file.setWritable(true);
	        
	        mp3Recorder = new MP3Recorder(file);
	        // Recording is limited to one minute
	        audioTimer = new AudioTimer(ONE_SECOND, 60000L, recording);
	        
			mp3Recorder.start();
	    	audioTimer.start();
	    	clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_START_RECORDING_RESULT));
    	} catch (Throwable t) {
    		// On any failure the client gets MEDIA_ERROR_FILE_STREAM_OPEN_FAILED instead of the start reply.
    		recording = false;
    		sendAudioErrorResult(MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED);
    	}
    }
    
    private void stopRecording() {
    	synchronized (syncLock) {
	    	try {
		    	if (mp3Recorder != null) {
		    		mp3Recorder.stop();
		    		mp3Recorder = null;
		    	}
		    	if (audioTimer != null) {
		    		// Takes the larger of the last tick and the timer's own count, so a stop
		    		// between ticks keeps the partial second; e.g. last tick at 4000 ms and timer
		    		// at 4700 gives 4700, reported as 4 seconds.
		    		duration = Math.max(elapsedTime, audioTimer.getElapsedTime());
		    		audioTimer.cancel();
		    		audioTimer = null;
		    	}
		    	
				int durationSeconds = (int) (duration / ONE_SECOND);
	    		// The whole-second duration is sent as both arg1 and arg2.
	    		clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_STOP_RECORDING_RESULT, durationSeconds, durationSeconds));
				recording = false;
	    	} catch (Throwable t) {}
    	}
    }
    
    private void startPlaying() {
    	// A paused player resumes together with its timer, keeping its position; otherwise a new
    	// player is built from the recorded file.
    	if (pausedCurrentPlayer) {
    		try {
            	mp3Player.start();
            	audioTimer.resume();
            	clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_START_PLAYING_RESULT));
    		} catch (Throwable t) {}
    		pausedCurrentPlayer = false;
    	}
    	else {
        	FileInputStream fileInputStream = null;
        	
        	try {
        		recording = false;
        		
	        	if (mp3Player != null) {
	        		stopAndReleaseMp3Player();
	        	}
	        	if (mp3Recorder != null) {
	        		// An active recording is stopped first so duration is final before the
	        		// playback timer is sized from it.
	        		stopRecording();
	        	}
		    	if (audioTimer != null) {
		    		audioTimer.cancel();
		    	}
		    	
		        elapsedTime = 0;
		        
	            fileInputStream = openFileInput(RECORDED_FILE_NAME);
	            
	            mp3Player = new MediaPlayer();
	            mp3Player.reset();
	            mp3Player.setDataSource(fileInputStream.getFD());
	            mp3Player.setLooping(false);
	            mp3Player.prepare();
	            
	            // recording is false here, so this timer's finish calls stopPlaying; e.g. a
	            // duration of 12500 ms reports a 12-second total.
	            audioTimer = new AudioTimer(ONE_SECOND, duration, recording);
	            
            	mp3Player.start();
            	audioTimer.start();
            	clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_START_PLAYING_RESULT));
        	} catch (Throwable t) {
        		// Any failure opening or preparing the file releases the player and reports
        		// MEDIA_ERROR_FILE_STREAM_OPEN_FAILED.
        		stopAndReleaseMp3Player();
        		sendAudioErrorResult(MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED);
				
			} finally {
		        try {
		        	// Runs whether setup succeeded or failed; if openFileInput threw, the stream
		        	// is null and the resulting exception is swallowed.
		        	fileInputStream.close();
				} catch (Throwable t) {}
			}
    	}
    }

    private void pausePlaying() {
    	// Pausing twice does nothing; the flag is set even if pause threw, so the next start takes
    	// the resume branch.
    	if (! pausedCurrentPlayer) {
    		try {
		    	mp3Player.pause();
		    	audioTimer.pause();
		    	clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_PAUSE_PLAYING_RESULT));
    		} catch (Throwable t) {}
	    	pausedCurrentPlayer = true;
    	}
    }
    
    private void stopPlaying() {
    	synchronized (syncLock) {
	    	try {
		    	if (mp3Player != null) {
		    		stopAndReleaseMp3Player();
		    	    mp3Player = null;
		    	}
		    	if (audioTimer != null) {
		    		// Keeps the furthest point reached; the client gets elapsed and total seconds
		    		// as arg1 and arg2, e.g. 7300 ms of 12000 gives 7 and 12.
		    		elapsedTime = Math.max(elapsedTime, audioTimer.getElapsedTime());
		    		audioTimer.cancel();
		    		audioTimer = null;
		    	}
		    	pausedCurrentPlayer = false;
		    	
				int durationSeconds = (int) (duration / ONE_SECOND);
	    		clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_STOP_PLAYING_RESULT, (int) (elapsedTime / ONE_SECOND), durationSeconds));
	    	} catch (Throwable t) {}
    	}
    }
    
    private void endService() {
    	if (audioTimer != null) {
    		audioTimer.cancel();
    		// onFinish is called directly after cancel so the active recording or playback is
    		// stopped and its result sent while clientMessenger is still set.
    		audioTimer.onFinish();
    		audioTimer = null;
    	}
    	serverMessenger = null;
    	clientMessenger = null;
    	
    	if (mp3Recorder != null) {
    		mp3Recorder.stop();
    		mp3Recorder = null;
    	}
    	
    	stopAndReleaseMp3Player();
    	mp3Player = null;
    }
    
    private void stopAndReleaseMp3Player() {
    	if (mp3Player != null) {
			// Stop errors are ignored so release still runs.
			try {
	    		mp3Player.stop();
			} catch (Throwable t) {}
			mp3Player.release();
    	}
    }

    public boolean isRecording() {
        return recording;
    }

    private void sendAudioErrorResult(int errCode) {
        try {
        	clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_AUDIO_ERROR_RESULT, errCode, 0));
        } catch (Throwable thr) {
        }
    }
    
	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		endService();
	    super.onDestroy();
	}
	
	/**
	 * Counts in ONE_SECOND steps up to its duration; each tick stores the elapsed time and sends
	 * whole elapsed and total seconds to the client.
	 */
	private final class AudioTimer extends Timer {
		boolean forRecording = false;
		int durationSeconds = 0;
		
		AudioTimer(long updateInterval, long duration, boolean forRecording) {
			super(updateInterval, duration);
			this.forRecording = forRecording;
			// Whole seconds, e.g. 60000 ms gives 60.
			durationSeconds = (int) (duration / ONE_SECOND);
		}
		
		@Override
		protected void onTick() {
			elapsedTime = getElapsedTime();
			try {
				clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_UPDATE_TIME_RESULT, (int) (elapsedTime / ONE_SECOND), durationSeconds));
			} catch (Throwable t) {}
		}
		
		@Override
		protected void onFinish() {
			// Java monitors are reentrant, so the stop methods can take syncLock again inside this
			// block.
			synchronized (syncLock) {
				if (forRecording) {
					stopRecording();
				}
				else {
					stopPlaying();
				}
			}
		}
	}
	
	private final class MessageHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
            // Unknown request codes go to the base Handler.
            switch (msg.what) {
	            case MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST:
            		registerClient(msg.replyTo);
	            	break;

	            case MediaConstants.MESSAGE_START_RECORDING_REQUEST:
	            	startRecording();
	            	break;

	            case MediaConstants.MESSAGE_STOP_RECORDING_REQUEST:
	            	stopRecording();
	            	break;
	            	
	            case MediaConstants.MESSAGE_START_PLAYING_REQUEST:
	            	startPlaying();
	            	break;
	            	
	            case MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST:
	            	pausePlaying();
	            	break;
	            	
	            case MediaConstants.MESSAGE_STOP_PLAYING_REQUEST:
	            	stopPlaying();
	            	break;
	            	
	            case MediaConstants.MESSAGE_END_SERVICE_REQUEST:
	            	endService();
	            	break;
	            	
	            default:
	                super.handleMessage(msg);
            }
        }
	}
}
