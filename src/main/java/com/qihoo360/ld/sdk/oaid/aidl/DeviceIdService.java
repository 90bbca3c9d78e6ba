package com.qihoo360.ld.sdk.oaid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call, getId, sent as transaction code 1 under the descriptor
 * string used below.
 */
public interface DeviceIdService extends IInterface {
    String getId() throws RemoteException;

    abstract class SamsungDeviceIdStub extends Binder implements DeviceIdService {
        public static DeviceIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof DeviceIdService)) {
                return new SamsungDeviceIdProxy(iBinder);
            }
            return (DeviceIdService) queryLocalInterface;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
                throws RemoteException {
            // Only the descriptor query and code 1 are handled here. Other codes go to Binder.
            if (i == INTERFACE_TRANSACTION) {
                parcel2.writeString("com.samsung.android.deviceidservice.IDeviceIdService");
                return true;
            } else if (i != 1) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                String id = getId();
                parcel2.writeNoException();
                parcel2.writeString(id);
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
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // The transact result is not checked and there is no default implementation,
                    // so the reply is always read.
                    mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
