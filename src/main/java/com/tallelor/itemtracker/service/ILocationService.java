/*
 * Binder interface for asking a location service to start a location request with a timeout,
 * return its best location, and say whether that location is good enough. Stub is the service-side
 * base: onTransact reads each call's interface token and arguments from a Parcel, calls the
 * abstract method, and writes an exception header followed by the result. Proxy is the client side
 * and writes and reads the same layout in the same order, so the two must change together.
 * asInterface returns the local Stub within the same process and wraps remote binders in a Proxy.
 */
package com.tallelor.itemtracker.service;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcelable;

public interface ILocationService extends android.os.IInterface
{
   /**
    * Local-side IPC implementation stub class.
    */
   abstract class Stub extends android.os.Binder implements ILocationService
   {
      /**
       * Interface token written by Proxy before every call and checked by enforceInterface in
       * onTransact; both ends must use the same string.
       */
      private static final String DESCRIPTOR = "com.tallelor.itemtracker.service.ILocationService";

      /**
       * Construct the stub and attach it to the interface.
       */
      public Stub()
      {
         // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds it
         // when caller and service share a process.
         this.attachInterface(Stub.this, DESCRIPTOR);
      }

      /**
       * Cast an IBinder object into an ILocationService interface, generating a proxy if needed.
       */
      public static ILocationService asInterface(android.os.IBinder obj)
      {
         if ((obj == null))
         {
            return null;
         }
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         // Same-process case: calls go straight to the object with no parceling.
         if (((iin != null) && (iin instanceof ILocationService)))
         {
            return ((ILocationService) iin);
         }
         return new Stub.Proxy(obj);
      }

      public android.os.IBinder asBinder()
      {
         return this;
      }

      /**
       * Codes count up from FIRST_CALL_TRANSACTION; Proxy and onTransact share these constants, so
       * each method keeps one number on both ends.
       */
      static final int TRANSACTION_startLocationRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);

      static final int TRANSACTION_getBestLocation = (IBinder.FIRST_CALL_TRANSACTION + 1);

      static final int TRANSACTION_isBestLocationGoodEnough = (IBinder.FIRST_CALL_TRANSACTION + 2);

      @Override
      public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws
         android.os.RemoteException
      {
         switch (code)
         {
            // Answers the framework's interface-descriptor query.
            case INTERFACE_TRANSACTION:
            {
               reply.writeString(DESCRIPTOR);
               return true;
            }
            case TRANSACTION_startLocationRequest:
            {
               // Throws SecurityException when the caller's token differs from DESCRIPTOR.
               data.enforceInterface(DESCRIPTOR);
               long timeout = data.readLong();
               int _result = this.startLocationRequest(timeout);
               // The exception header goes before the result, matching the Proxy's readException
               // before its readInt.
               reply.writeNoException();
               reply.writeInt(_result);
               return true;
            }
            case TRANSACTION_getBestLocation:
            {
               data.enforceInterface(DESCRIPTOR);
               Location bestLocation = this.getBestLocation();
               reply.writeNoException();
               // A null location is sent as flag 0 with no body; flag 1 is followed by the
               // Location's fields, read back by Location.CREATOR.
               if (bestLocation != null)
               {
                  reply.writeInt(1);
                  bestLocation.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
               }
               else
               {
                  reply.writeInt(0);
               }
               return true;
            }
            case TRANSACTION_isBestLocationGoodEnough:
            {
               data.enforceInterface(DESCRIPTOR);
               boolean _result = this.isBestLocationGoodEnough();
               reply.writeNoException();
               reply.writeInt(((_result) ? (1) : (0)));
               return true;
            }
         }
         // Unknown codes fall through to Binder's default handling.
         return super.onTransact(code, data, reply, flags);
      }

      private static class Proxy implements ILocationService
      {
         private android.os.IBinder mRemote;

         Proxy(android.os.IBinder remote)
         {
            mRemote = remote;
         }

         public android.os.IBinder asBinder()
         {
            return mRemote;
         }

         public String getInterfaceDescriptor()
         {
            return DESCRIPTOR;
         }

         public int startLocationRequest(long timeout) throws android.os.RemoteException
         {
            // Parcels come from a pool and are recycled in finally, even when transact or
            // readException throws.
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            int _result;
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeLong(timeout);
               // Flags 0 makes this a blocking two-way call that returns once the service has
               // replied.
               mRemote.transact(Stub.TRANSACTION_startLocationRequest, _data, _reply, 0);
               // Rethrows an exception the service reported in the header.
               _reply.readException();
               _result = _reply.readInt();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         public Location getBestLocation() throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            Location _result;
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(Stub.TRANSACTION_getBestLocation, _data, _reply, 0);
               _reply.readException();
               if (0 != _reply.readInt())
               {
                  _result = Location.CREATOR.createFromParcel(_reply);
               }
               else
               {
                  _result = null;
               }
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }

         public boolean isBestLocationGoodEnough() throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            boolean _result;
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(Stub.TRANSACTION_isBestLocationGoodEnough, _data, _reply, 0);
               _reply.readException();
               _result = (0 != _reply.readInt());
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }
      }
   }

   int startLocationRequest(long timeout) throws android.os.RemoteException;

   /**
    * May return null; the flag int tells the Proxy whether a Location follows.
    */
   Location getBestLocation() throws android.os.RemoteException;

   boolean isBestLocationGoodEnough() throws android.os.RemoteException;
}
