/*
 * Defines a cross-process contract through which a client registers and unregisters a download
 * callback with a service, along with the Binder code that carries those calls. The service
 * extends Stub, whose onTransact reads each incoming parcel and calls the matching method on
 * itself. A client passes the binder it receives to Stub.asInterface and gets either the local
 * object or a Proxy that writes each call into a parcel and sends it with transact.
 */
package com.fenradex.android.nycsubwaymap;

public interface DownloadServiceInterface extends android.os.IInterface {
	public void registerCallback(DownloadServiceCallBackInterface cb) throws android.os.RemoteException;

	public void unregisterCallback(DownloadServiceCallBackInterface cb) throws android.os.RemoteException;

	public static abstract class Stub extends android.os.Binder implements DownloadServiceInterface {

		/**
		 * The proxy writes this string as the interface token and enforceInterface checks it on
		 * the receiving side, so both ends must use the same value or the call is rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "com.fenradex.android.nycsubwaymap.DownloadServiceInterface";

		/**
		 * Proxy and onTransact must use the same codes; each code is an offset from the first code
		 * available to user transactions.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static DownloadServiceInterface asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns non-null only when the binder lives in this process, so
			// calls inside one process skip parceling entirely.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof DownloadServiceInterface))) {
				return ((DownloadServiceInterface) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				// Answers a descriptor query from the framework with the interface name.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					DownloadServiceCallBackInterface _arg0;
					// The callback arrives as a raw binder and is wrapped back into a callback
					// interface; a null binder yields a null callback.
					_arg0 = com.fenradex.android.nycsubwaymap.DownloadServiceCallBackInterface.Stub
							.asInterface(data.readStrongBinder());
					this.registerCallback(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					DownloadServiceCallBackInterface _arg0;
					_arg0 = com.fenradex.android.nycsubwaymap.DownloadServiceCallBackInterface.Stub
							.asInterface(data.readStrongBinder());
					this.unregisterCallback(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not listed above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements DownloadServiceInterface {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(DownloadServiceCallBackInterface cb) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing here.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows on the caller's side any exception that the service wrote into the
					// reply.
					_reply.readException();
				}
				finally {
					// Both parcels come from a shared pool and are returned even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(DownloadServiceCallBackInterface cb) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
