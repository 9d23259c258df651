/*
 * Defines a remote interface for starting and stopping location tracking and fetching the recorded
 * fixes, with a hand-written Binder stub and proxy. Stub.asInterface turns an IBinder into an
 * ITrackingService. Across processes, each Proxy method writes the descriptor token into a Parcel
 * and sends a transaction code. Stub.onTransact checks the token, calls the matching method and
 * writes the reply, so both sides must agree on codes and reply layout.
 */
package com.miretra.services;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ITrackingService extends IInterface {
   	
	public boolean isTracking() throws RemoteException;
	public boolean startTracking() throws RemoteException;
	public boolean stopTracking() throws RemoteException;
	public List<Location> getLocations() throws RemoteException;
	
	public static abstract class Stub extends Binder implements ITrackingService {
		
		private static final String DESCRIPTOR =
				"com.miretra.services.ITrackingService";
		
		/**
		 * Each method has a fixed code counted from FIRST_CALL_TRANSACTION: getLocations +0,
		 * startTracking +1, stopTracking +2, isTracking +3. Changing one changes which method that
		 * code reaches.
		 */
		static final int TRANSACTION_getLocations = IBinder.FIRST_CALL_TRANSACTION;
		
		static final int TRANSACTION_startTracking = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopTracking = IBinder.FIRST_CALL_TRANSACTION + 2;
		
		static final int TRANSACTION_isTracking = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		public Stub() {this.attachInterface(this, DESCRIPTOR);}

		public static ITrackingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// A non-null local interface means the binder lives in this process, so calls reach
			// the object directly with no parceling; otherwise a Proxy wraps the remote binder.
			IInterface  iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof ITrackingService)
				return (ITrackingService) iface;
			return new Proxy(obj);
		}
		
		@Override public IBinder asBinder() { return this; }
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
				case TRANSACTION_getLocations: {
					// enforceInterface reads the token the Proxy wrote with writeInterfaceToken
					// and throws if it names another interface.
					data.enforceInterface(DESCRIPTOR);
					List<Location> locations = this.getLocations();
					// Writes the success header that the Proxy's readException consumes before it
					// reads the payload.
					reply.writeNoException();
					reply.writeTypedList(locations);
					return true;
				}
				
				case TRANSACTION_startTracking: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.startTracking();
					reply.writeNoException();
					// Booleans travel as an int, 1 for true and 0 for false; the Proxy treats any
					// nonzero value as true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				
				case TRANSACTION_stopTracking: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.stopTracking();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				
				case TRANSACTION_isTracking: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isTracking();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				
			}
			
			
			// Codes not handled above fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements ITrackingService {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {this.mRemote = remote;}
			
			@Override public IBinder asBinder() { return this.mRemote; }
			
			public String getInterfaceDescriptor() { return DESCRIPTOR; }
			
			@Override
			public List<Location> getLocations() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<Location> locations;
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getLocations, _data, _reply, 0);
					_reply.readException();
					// Rebuilds the list written by writeTypedList, creating each Location through
					// Location.CREATOR, so the caller gets new objects rather than the service's
					// own.
					locations = _reply.createTypedArrayList(Location.CREATOR);
				} finally {
					// Parcels come from a shared pool, so they are recycled in finally even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				
				return locations;
			}

			@Override
			public boolean startTracking() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean result;
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_startTracking, _data, _reply, 0);
					_reply.readException();
					result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				
				return result;
			}
			
			@Override
			public boolean stopTracking() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean result;
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_stopTracking, _data, _reply, 0);
					_reply.readException();
					result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				
				return result;
			}
			
			@Override
			public boolean isTracking() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean result;
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_isTracking, _data, _reply, 0);
					_reply.readException();
					result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				
				return result;
			}
			
		}

	}
}
