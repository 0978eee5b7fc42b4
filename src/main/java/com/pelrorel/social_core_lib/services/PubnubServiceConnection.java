/*
 * Binds a Service by class and exchanges Messages with it: bind starts the binding,
 * onServiceConnected wraps the binder in a Messenger and registers this side's handler Messenger
 * as a client, and send forwards messages while connected. unbind first sends
 * MSG_UNREGISTER_CLIENT, then unbinds, and disconnect also stops the service. bound tracks the
 * bindService result, while service is non-null only between a successful connection and a
 * disconnect or unbind.
 */
package com.pelrorel.social_core_lib.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Binds a BaseService and passes messages both ways; the service's answers reach the given handler.
 */
public class PubnubServiceConnection implements ServiceConnection {

	private final Context context;
	private final Class<? extends Service> serviceClass;
	private final Messenger replyTo;
	private Messenger service;
	private boolean bound = false;

	public PubnubServiceConnection(Context context, Class<? extends Service> serviceClass, Handler handler) {
		this.context = context;
		this.serviceClass = serviceClass;
		this.replyTo = new Messenger(handler);
	}

	public void bind() {
		// When bindService returns false, bound stays false and unbind will not call
		// unbindService.
		bound = context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		if (bound) {
			if (service != null) {
				try {
					Message msg = Message.obtain(null, BaseService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = replyTo;
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			context.unbindService(this);
			bound = false;
			service = null;
		}
	}

	/**
	 * Unbinds and stops the service.
	 */
	public void disconnect() {
		unbind();
		context.stopService(new Intent(context, serviceClass));
	}

	public boolean isBound() {
		return bound;
	}

	public boolean isConnected() {
		return service != null;
	}

	public void send(Message msg) throws RemoteException {
		// Messages sent before onServiceConnected or after a disconnect are dropped without an
		// error.
		if (service != null) {
			service.send(msg);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = new Messenger(binder);
		try {
			Message msg = Message.obtain(null, BaseService.MSG_REGISTER_CLIENT);
			msg.replyTo = replyTo;
			service.send(msg);
		} catch (RemoteException e) {
			// A failed registration leaves no usable Messenger, so isConnected reports false.
			service = null;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}
}
