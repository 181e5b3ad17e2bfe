/*
 * Defines the calls between the tracking service and its clients, plus the Binder plumbing that
 * carries them between processes. Stub is the service side: onTransact checks the token, decodes
 * the arguments for the transaction code and calls the matching abstract method. It then writes
 * the exception header and any result. Proxy is the client side: each method builds a parcel
 * through call, sends it as a blocking transaction and reads the reply. asInterface chooses
 * between the local object and a Proxy. The code decides the argument layout: 0 to 8 carry an
 * item, 9 a boolean, 10 returns the typed item list and 11 carries nothing.
 */
package com.tallelor.trackr;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of TrackrService, read by TrackrServiceClient. Stub and Proxy must agree on the
 * descriptor, the transaction codes and the order of values in each parcel. An item travels
 * behind a 1/0 marker so that null can be sent.
 */
public interface ITrackrService extends android.os.IInterface
{
   /**
    * A service supplies the twelve abstract methods by subclassing Stub. Its constructor attaches
    * the object under DESCRIPTOR, which is what lets queryLocalInterface find it within the same
    * process.
    */
   abstract class Stub extends android.os.Binder implements ITrackrService
   {
      /**
       * Proxy writes this string as the interface token, enforceInterface checks it, and it also
       * answers INTERFACE_TRANSACTION. Changing it on one side only makes every call fail.
       */
      private static final String DESCRIPTOR = "com.tallelor.trackr.ITrackrService";

      // Codes FIRST_CALL_TRANSACTION + 0 to 8 carry one TrackrItem and return nothing.
      static final int TRANSACTION_requestItemConnectionStateUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
      static final int TRANSACTION_requestItemRssiUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
      static final int TRANSACTION_requestAlertUpdate = (IBinder.FIRST_CALL_TRANSACTION + 2);
      static final int TRANSACTION_requestFirmwareVersion = (IBinder.FIRST_CALL_TRANSACTION + 3);
      static final int TRANSACTION_updateAlertSettingOnDevice = (IBinder.FIRST_CALL_TRANSACTION + 4);
      static final int TRANSACTION_requestLinkLossReadOnDevice = (IBinder.FIRST_CALL_TRANSACTION + 5);
      static final int TRANSACTION_requestStartAlert = (IBinder.FIRST_CALL_TRANSACTION + 6);
      static final int TRANSACTION_requestStopAlert = (IBinder.FIRST_CALL_TRANSACTION + 7);
      static final int TRANSACTION_requestEnablePremiumFeatures = (IBinder.FIRST_CALL_TRANSACTION + 8);
      /**
       * The codes must stay contiguous and in this order. Both onTransact and Proxy.call test
       * ranges, such as code <= TRANSACTION_requestEnablePremiumFeatures, rather than naming each
       * code.
       */
      static final int TRANSACTION_setIsSeparationAlertsEnabled = (IBinder.FIRST_CALL_TRANSACTION + 9);
      static final int TRANSACTION_getTrackedItems = (IBinder.FIRST_CALL_TRANSACTION + 10);
      /**
       * The last code is also the upper bound that onTransact accepts.
       */
      static final int TRANSACTION_updateTrackedItems = (IBinder.FIRST_CALL_TRANSACTION + 11);

      public Stub()
      {
         this.attachInterface(Stub.this, DESCRIPTOR);
      }

      /**
       * In the same process the local object is returned and called directly, with no parceling.
       */
      public static ITrackrService asInterface(IBinder obj)
      {
         // A null binder gives null rather than a Proxy wrapping nothing.
         if (obj == null)
         {
            return null;
         }
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (iin instanceof ITrackrService)
         {
            return (ITrackrService) iin;
         }
         // No local implementation was attached under DESCRIPTOR, so every call goes through
         // parcels and transact.
         return new Stub.Proxy(obj);
      }

      public IBinder asBinder()
      {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
      {
         // This framework query carries no interface token, so it is answered before
         // enforceInterface runs.
         if (code == INTERFACE_TRANSACTION)
         {
            reply.writeString(DESCRIPTOR);
            return true;
         }
         // Codes outside 0 to 11 are left to Binder's own handling.
         if (code < TRANSACTION_requestItemConnectionStateUpdate || code > TRANSACTION_updateTrackedItems)
         {
            return super.onTransact(code, data, reply, flags);
         }
         // Throws SecurityException when the token is missing or names another interface.
         data.enforceInterface(DESCRIPTOR);
         // The nine item calls share one decoding: the 1/0 marker, then the item only when the
         // marker is nonzero.
         if (code <= TRANSACTION_requestEnablePremiumFeatures)
         {
            TrackrItem item = (0 != data.readInt()) ? TrackrItem.CREATOR.createFromParcel(data) : null;
            switch (code)
            {
               case TRANSACTION_requestItemConnectionStateUpdate: requestItemConnectionStateUpdate(item); break;
               case TRANSACTION_requestItemRssiUpdate: requestItemRssiUpdate(item); break;
               case TRANSACTION_requestAlertUpdate: requestAlertUpdate(item); break;
               case TRANSACTION_requestFirmwareVersion: requestFirmwareVersion(item); break;
               case TRANSACTION_updateAlertSettingOnDevice: updateAlertSettingOnDevice(item); break;
               case TRANSACTION_requestLinkLossReadOnDevice: requestLinkLossReadOnDevice(item); break;
               case TRANSACTION_requestStartAlert: requestStartAlert(item); break;
               case TRANSACTION_requestStopAlert: requestStopAlert(item); break;
               // Only code 8 can reach default, because the range was checked above.
               default: requestEnablePremiumFeatures(item); break;
            }
            // The header must come before any result, because Proxy's readException reads it
            // first.
            reply.writeNoException();
         }
         else if (code == TRANSACTION_setIsSeparationAlertsEnabled)
         {
            // Any nonzero int reads as true; Proxy sends only 1 or 0.
            setIsSeparationAlertsEnabled(0 != data.readInt());
            reply.writeNoException();
         }
         else if (code == TRANSACTION_getTrackedItems)
         {
            List<TrackrItem> _result = getTrackedItems();
            reply.writeNoException();
            // writeTypedList writes the count and then each item, or -1 for a null list. Proxy's
            // createTypedArrayList turns that -1 back into null.
            reply.writeTypedList(_result);
         }
         else
         {
            // Only code 11 reaches this branch.
            updateTrackedItems();
            reply.writeNoException();
         }
         // Returning true tells Binder the code was handled.
         return true;
      }

      private static class Proxy implements ITrackrService
      {
         /**
          * The remote binder, used for transact and returned by asBinder.
          */
         private IBinder mRemote;

         Proxy(IBinder remote)
         {
            mRemote = remote;
         }

         public IBinder asBinder()
         {
            return mRemote;
         }

         /**
          * Sends one blocking call. The item, when given, or else the flag, follows the token.
          * The reply is returned still unread past the exception header, for the caller to read
          * and recycle.
          */
         private Parcel call(int code, TrackrItem item, Boolean flag) throws RemoteException
         {
            // Both parcels come from a pool. _data is always recycled in finally; _reply is
            // recycled by the caller, or here on failure.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken(DESCRIPTOR);
               // This is the same range test as in onTransact, so both ends agree on the layout.
               // Code 9 writes the flag, while codes 10 and 11 send only the token.
               if (code <= TRANSACTION_requestEnablePremiumFeatures)
               {
                  _data.writeInt(item != null ? 1 : 0);
                  if (item != null)
                  {
                     item.writeToParcel(_data, 0);
                  }
               }
               else if (flag != null)
               {
                  _data.writeInt(flag ? 1 : 0);
               }
               // Flags 0 make this a two-way call, so the thread blocks until the service's
               // onTransact returns.
               mRemote.transact(code, _data, _reply, 0);
               // An exception reported by the service is thrown again here. Otherwise the reply is
               // left positioned at the result.
               _reply.readException();
               return _reply;
            }
            catch (RemoteException | RuntimeException e)
            {
               // On failure the reply never reaches a caller, so it is recycled before the
               // exception is rethrown.
               _reply.recycle();
               throw e;
            }
            finally
            {
               _data.recycle();
            }
         }

         private void callWithItem(int code, TrackrItem item) throws RemoteException
         {
            // The item calls return nothing, so the reply is recycled as soon as its header has
            // been read.
            call(code, item, null).recycle();
         }

         public void requestItemConnectionStateUpdate(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestItemConnectionStateUpdate, item);
         }

         public void requestItemRssiUpdate(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestItemRssiUpdate, item);
         }

         public void requestAlertUpdate(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestAlertUpdate, item);
         }

         public void requestFirmwareVersion(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestFirmwareVersion, item);
         }

         public void updateAlertSettingOnDevice(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_updateAlertSettingOnDevice, item);
         }

         public void requestLinkLossReadOnDevice(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestLinkLossReadOnDevice, item);
         }

         public void requestStartAlert(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestStartAlert, item);
         }

         public void requestStopAlert(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestStopAlert, item);
         }

         public void requestEnablePremiumFeatures(TrackrItem item) throws RemoteException
         {
            callWithItem(TRANSACTION_requestEnablePremiumFeatures, item);
         }

         public void setIsSeparationAlertsEnabled(boolean enabled) throws RemoteException
         {
            // enabled is boxed to a non-null Boolean, which is what makes call write it.
            call(TRANSACTION_setIsSeparationAlertsEnabled, null, enabled).recycle();
         }

         public List<TrackrItem> getTrackedItems() throws RemoteException
         {
            Parcel _reply = call(TRANSACTION_getTrackedItems, null, null);
            try
            {
               // The list is read before finally recycles the reply. It is null when the service
               // returned null.
               return _reply.createTypedArrayList(TrackrItem.CREATOR);
            }
            finally
            {
               _reply.recycle();
            }
         }

         public void updateTrackedItems() throws RemoteException
         {
            call(TRANSACTION_updateTrackedItems, null, null).recycle();
         }
      }
   }

   /**
    * Each method maps to one transaction code in Stub. Through a Proxy, any of them throws
    * RemoteException when the transaction fails.
    */
   void requestItemConnectionStateUpdate(TrackrItem item) throws RemoteException;

   void requestItemRssiUpdate(TrackrItem item) throws RemoteException;

   void requestAlertUpdate(TrackrItem item) throws RemoteException;

   void requestFirmwareVersion(TrackrItem item) throws RemoteException;

   void updateAlertSettingOnDevice(TrackrItem item) throws RemoteException;

   void requestLinkLossReadOnDevice(TrackrItem item) throws RemoteException;

   void requestStartAlert(TrackrItem item) throws RemoteException;

   void requestStopAlert(TrackrItem item) throws RemoteException;

   void requestEnablePremiumFeatures(TrackrItem item) throws RemoteException;

   void setIsSeparationAlertsEnabled(boolean enabled) throws RemoteException;

   /**
    * Through a Proxy the caller gets a new list built from the reply. Through the local object,
    * asInterface gives the service's own return value.
    */
   List<TrackrItem> getTrackedItems() throws RemoteException;

   void updateTrackedItems() throws RemoteException;
}
