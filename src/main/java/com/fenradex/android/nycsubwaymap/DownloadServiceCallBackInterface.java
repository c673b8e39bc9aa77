/*
 * Binder interface that carries download reports: a new item, a progress change, or no download
 * running. Stub is the receiving side: onTransact checks the interface token, reads the int
 * arguments in the order Proxy wrote them, and calls the matching abstract method. Proxy is the
 * sending side: each method writes the token and its arguments into a parcel, sends it one-way,
 * and recycles it. asInterface returns the object itself when the binder belongs to this process,
 * and a Proxy otherwise.
 */
package com.fenradex.android.nycsubwaymap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadServiceCallBackInterface extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements DownloadServiceCallBackInterface {
	    private static final java.lang.String DESCRIPTOR = "com.fenradex.android.nycsubwaymap.DownloadServiceCallBackInterface"; 
	    
	    /**
	     * Stub and Proxy both use these codes, and each method needs the same code on both sides.
	     */
	    static final int TRANSACTION_downloadProgressChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
	    static final int TRANSACTION_downloadItemChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
	    static final int TRANSACTION_noDownloadsGoing = (IBinder.FIRST_CALL_TRANSACTION + 2);

	    public Stub() { 
	        // Registers this object under the descriptor so that queryLocalInterface finds it for
	        // callers in the same process.
	        this.attachInterface(this, DESCRIPTOR); 
	    }
	    
	    public static DownloadServiceCallBackInterface asInterface(IBinder obj) { 
	        // A null binder yields null, not a Proxy.
	        if ((obj == null)) { 
	            return null; 
	        } 
	
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR); 
	
	        if (((iin != null) && (iin instanceof DownloadServiceCallBackInterface))) { 
	            return ((DownloadServiceCallBackInterface) iin); 
	        } 
	
	        return new Proxy(obj); 
	    } 
	    
	    @Override
	    public IBinder asBinder() {
	        return this; 
	    }
	    
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException { 
	        switch (code) { 
	            // Answers the framework's query for this interface's descriptor.
	            case INTERFACE_TRANSACTION: 
	                reply.writeString(DESCRIPTOR); 
	                return true; 
	            case TRANSACTION_downloadProgressChanged:
	            {
	            	// enforceInterface throws when the parcel's token differs from this
	            	// descriptor, so arguments are never read from a mismatched call.
	            	data.enforceInterface(DESCRIPTOR); 
	                final int _arg0 = data.readInt();
	                this.downloadProgressChanged(_arg0);
	                return true; 
	            }
	            case TRANSACTION_downloadItemChanged:
	            {
	            	data.enforceInterface(DESCRIPTOR); 
	                // Reads map, queue position and queue maximum in the order
	                // Proxy.downloadItemChanged writes them; changing the order on only one side
	                // would swap these values.
	                final int _arg0 = data.readInt();
	                final int _arg1 = data.readInt(); 
	                final int _arg2 = data.readInt();
	                this.downloadItemChanged(_arg0, _arg1, _arg2);
	                return true; 
	            }
	            case TRANSACTION_noDownloadsGoing:
	            {
	            	data.enforceInterface(DESCRIPTOR); 
	                this.noDownloadsGoing();
	                return true; 
	            }
	        } 
	
	        // Unknown codes fall through to Binder's default handling.
	        return super.onTransact(code, data, reply, flags); 
	    }
	
    private static class Proxy implements DownloadServiceCallBackInterface { 
        private IBinder mRemote; 
        
        Proxy(IBinder remote) { 
            mRemote = remote; 
        } 
        
        @Override
        public IBinder asBinder() { 
            return mRemote; 
        } 
        
        public java.lang.String getInterfaceDescriptor() { 
            return DESCRIPTOR; 
        } 
        
        @Override
        public void downloadProgressChanged(int newProgress) throws RemoteException  { 
            // With FLAG_ONEWAY the call passes a null reply and the sender does not wait for the
            // receiver to run. The parcel is recycled in finally even when transact throws.
            Parcel _data = Parcel.obtain(); 
            try { 
                _data.writeInterfaceToken(DESCRIPTOR); 
                //pass values 
                _data.writeInt(newProgress); 
                //call
                mRemote.transact(Stub.TRANSACTION_downloadProgressChanged, _data, null, Binder.FLAG_ONEWAY); 
            } 
            finally { 
                _data.recycle(); 
            } 
        }
        
        @Override
        public void downloadItemChanged(int map, int qLoc, int qMax) throws RemoteException  { 
            Parcel _data = Parcel.obtain(); 
            try { 
                _data.writeInterfaceToken(DESCRIPTOR); 
                //pass values 
                _data.writeInt(map);
                _data.writeInt(qLoc); 
                _data.writeInt(qMax);
                //call
                mRemote.transact(Stub.TRANSACTION_downloadItemChanged, _data, null, Binder.FLAG_ONEWAY); 
            } 
            finally { 
                _data.recycle(); 
            } 
        }
        
        @Override
        public void noDownloadsGoing() throws RemoteException  { 
            Parcel _data = Parcel.obtain(); 
            try { 
                _data.writeInterfaceToken(DESCRIPTOR); 
                //call
                mRemote.transact(Stub.TRANSACTION_noDownloadsGoing, _data, null, Binder.FLAG_ONEWAY); 
            } 
            finally { 
                _data.recycle(); 
            } 
        }
    } 

	}

	public void downloadProgressChanged(int newProgress) throws RemoteException;
	public void downloadItemChanged(int map, int qLoc, int qMax) throws RemoteException;
	public void noDownloadsGoing() throws RemoteException;
	 
}
