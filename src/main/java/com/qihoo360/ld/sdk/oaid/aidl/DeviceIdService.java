/*
 * Defines a one-method binder interface for reading an ID string from a remote service, with a
 * stub for the serving side and a proxy for the calling side. asInterface returns the local
 * implementation when the binder lives in this process under the service descriptor, and otherwise
 * wraps it in a proxy whose getId sends transaction code 1. Both sides share one descriptor
 * string.
 */
package com.qihoo360.ld.sdk.oaid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdService extends IInterface {
    String getId() throws RemoteException;

    abstract class SamsungDeviceIdStub extends Binder implements DeviceIdService {
        public static DeviceIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface is non-null only for a binder in this process registered with
            // this descriptor; the instanceof check also rejects an object of another type.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof DeviceIdService)) {
                return new SamsungDeviceIdProxy(iBinder);
            }
            return (DeviceIdService) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The descriptor query is answered without enforceInterface; code 1 is getId, and any
            // other code falls to Binder's default handling.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.samsung.android.deviceidservice.IDeviceIdService");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                String id = getId();
                reply.writeNoException();
                reply.writeString(id);
                return true;
            }
        }
        static final class SamsungDeviceIdProxy implements DeviceIdService {
            private IBinder mRemote;

            SamsungDeviceIdProxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return mRemote;
            }

            public final String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // Flags 0 makes a two-way call that waits for the reply; readException
                    // rethrows any exception the service wrote before the string is read.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels come from a pool and are returned in finally, even if transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
