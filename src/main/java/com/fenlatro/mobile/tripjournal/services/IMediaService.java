package com.fenlatro.mobile.tripjournal.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of the media service, in the shape of an AIDL interface.
 */
public interface IMediaService extends IInterface {

	/**
	 * Scales the photo into a temporary JPEG file and returns its path, or null.
	 */
	String scale(String photo, int width, int height, int quality, boolean scaleToSquare) throws RemoteException;

	/**
	 * The binder of the service side.
	 */
	public static abstract class Stub extends Binder implements IMediaService {

		private static final String DESCRIPTOR = "com.fenlatro.mobile.tripjournal.services.IMediaService";
		private static final int TRANSACTION_SCALE = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the service of the binder: the stub itself in the same process, a proxy otherwise.
		 */
		public static IMediaService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMediaService) {
				return (IMediaService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_SCALE) {
				data.enforceInterface(DESCRIPTOR);
				String result = scale(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMediaService {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public String scale(String photo, int width, int height, int quality, boolean scaleToSquare) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(photo);
					data.writeInt(width);
					data.writeInt(height);
					data.writeInt(quality);
					data.writeInt(scaleToSquare ? 1 : 0);
					remote.transact(TRANSACTION_SCALE, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
