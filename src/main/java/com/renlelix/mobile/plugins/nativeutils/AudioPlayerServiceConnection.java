/*
 * Binds to AudioPlayerService and relays requests to it over Messengers, while itself acting as
 * the Handler that receives the service's replies and hands them to the owning Media. Requests
 * made before the binding completes, or while Media reports no players, wait in requestQueue as
 * {what, arg1} pairs and are sent in arrival order once both conditions hold. requestQueue also
 * serves as the lock guarding serverMessenger. connect must be called before any request can leave
 * the queue.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class AudioPlayerServiceConnection extends Handler implements ServiceConnection {
	/**
	 * Weak so that this connection, held by the bound service, does not keep Media alive; once
	 * cleared, replies fall to the default Handler and new requests stay queued.
	 */
	private WeakReference<Media> mediaRef = null;
	private Messenger clientMessenger = new Messenger(this);
	private Messenger serverMessenger = null;
	private final ArrayList<Object[]> requestQueue = new ArrayList<Object[]>();
	
	AudioPlayerServiceConnection(Media media) {
		this.mediaRef = new WeakReference<Media>(media);
	}
	
	void connect(Context context) {
	    Intent intent = new Intent(context.getApplicationContext(), AudioPlayerService.class);
	    context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}
	
	void disconnect(Context context) {
	    try {
	    	context.unbindService(this);
	    } catch (Throwable ignored) {}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		synchronized (requestQueue) {
			serverMessenger = new Messenger(binder);
			
			try {
				// Register this connection as the client of the service
				Message msg = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
				msg.replyTo = clientMessenger;
				serverMessenger.send(msg);
				// Queued requests go out only after the register message, so the service already
				// has the reply Messenger when it handles them.
				sendAllPendingServiceRequests();
			} catch (Throwable ignored) {}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		synchronized (requestQueue) {
			serverMessenger = null;
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		Media media = mediaRef.get();
		// Messages Media declines, or that arrive after Media is gone, go to the base Handler.
		if (media == null || ! media.handlePlayerServiceMessage(msg)) {
			super.handleMessage(msg);
		}
	}
	
	void sendServiceRequest(int what, int arg1) {
		synchronized (requestQueue) {
			Media media = mediaRef.get();
			// A request waits if the service is not bound yet, Media is gone, or Media reports
			// zero players.
			if (serverMessenger == null || media == null || media.getPlayerCount() <= 0) {
				requestQueue.add(new Object[] { what, arg1 });
			}
			else {
				sendServiceRequestHelper(what, arg1);
			}
		}
	}
	
	private void sendServiceRequestHelper(int what, int arg1) {
		try {
			// Media builds the actual Message; null means there is nothing to send for this
			// request, and send failures are dropped.
			Message msg = mediaRef.get().createMessageForPlayerService(what, arg1);
			if (msg != null) {
				serverMessenger.send(msg);
			}
		} catch (Throwable e) {}
	}
	
	void sendAllPendingServiceRequests() {
		synchronized (requestQueue) {
			Media media = mediaRef.get();
			if (serverMessenger != null && media != null && media.getPlayerCount() > 0) {
				for (Object[] pendingRequest : requestQueue) {
					sendServiceRequestHelper((Integer) pendingRequest[0], (Integer) pendingRequest[1]);
				}
				// The queue is emptied even when individual sends failed, so a failed request is
				// not retried.
				requestQueue.clear();
			}
		}
	}
}
