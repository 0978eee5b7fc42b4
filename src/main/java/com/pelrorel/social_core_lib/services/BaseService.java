package com.pelrorel.social_core_lib.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * A bound service that talks to its clients through Messengers. A client registers with
 * MSG_REGISTER_CLIENT (replyTo set) and is answered with the same code; every other message goes to
 * handleMessage.
 */
public abstract class BaseService extends Service {

	public static final int MSG_REGISTER_CLIENT = 9991;
	public static final int MSG_UNREGISTER_CLIENT = 9992;

	protected final ArrayList<Messenger> clients = new ArrayList<Messenger>();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REGISTER_CLIENT) {
				clients.add(msg.replyTo);
				try {
					msg.replyTo.send(Message.obtain(null, MSG_REGISTER_CLIENT));
				} catch (RemoteException e) {
					clients.remove(msg.replyTo);
				}
			} else if (msg.what == MSG_UNREGISTER_CLIENT) {
				clients.remove(msg.replyTo);
			} else {
				BaseService.this.handleMessage(msg);
			}
		}
	});

	public abstract void handleMessage(Message msg);

	public abstract void onStop();

	public abstract void onShutdown();

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		onShutdown();
		super.onDestroy();
	}

	/**
	 * Sends the message to every registered client; a client whose process is gone is dropped.
	 */
	protected void dispatchToClients(Message msg) {
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				clients.get(i).send(Message.obtain(msg));
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}
}
