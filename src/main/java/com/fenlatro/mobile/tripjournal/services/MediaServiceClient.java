package com.fenlatro.mobile.tripjournal.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the media service and hands it to its users.
 */
public class MediaServiceClient {

	private static IMediaService service;
	private static boolean bound;

	private static final ServiceConnection CONNECTION = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IMediaService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * Binds the media service; the service is ready once the binding is answered.
	 */
	public static synchronized void startService(Context context) {
		Context appContext = context.getApplicationContext();
		service = null;
		bound = appContext.bindService(new Intent(appContext, MediaService.class), CONNECTION, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns the bound media service, or null while it is not available (then binds it again).
	 */
	public static IMediaService getService(Context context) {
		IMediaService current = service;
		if (current == null) {
			startService(context);
		}
		return current;
	}

	/**
	 * Unbinds the media service.
	 */
	public static synchronized void stopService(Context context) {
		if (bound) {
			context.getApplicationContext().unbindService(CONNECTION);
			bound = false;
		}
		service = null;
	}
}
