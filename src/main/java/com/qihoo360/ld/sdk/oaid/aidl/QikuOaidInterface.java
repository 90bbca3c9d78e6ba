package com.qihoo360.ld.sdk.oaid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the descriptor "com.qiku.id.IOAIDInterface". Methods map to transaction
 * codes 1 to 8 in declaration order, and the stub and proxy must use the same codes.
 */
public interface QikuOaidInterface extends IInterface {
    boolean isSupported() throws RemoteException;

    String getOAID() throws RemoteException;

    String getVAID() throws RemoteException;

    String getAAID() throws RemoteException;

    String getUDID() throws RemoteException;

    void release() throws RemoteException;

    void restart() throws RemoteException;

    boolean isTrackingLimited() throws RemoteException;

    abstract class QikuOaidStub extends Binder implements QikuOaidInterface {

        /**
         * A null binder gives null. A binder in this process that implements this interface is
         * returned as is. Anything else is wrapped in a proxy.
         */
        public static QikuOaidInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.qiku.id.IOAIDInterface");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof QikuOaidInterface)) {
                return new QikuOaidInterface.QikuOaidStub.QikuOaidProxy(iBinder);
            }
            return (QikuOaidInterface) queryLocalInterface;
        }

        /**
         * Server side. Each case checks the interface token, calls the method, and writes the
         * no-exception header before any result. The proxy reads in that same order.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            String str = "com.qiku.id.IOAIDInterface";
            switch (i) {
                case 1:
                    parcel.enforceInterface(str);
                    boolean isSupported = isSupported();
                    parcel2.writeNoException();
                    // Booleans cross as an int, 1 for true and 0 for false. The proxy treats any
                    // non-zero value as true.
                    parcel2.writeInt(isSupported ? 1 : 0);
                    return true;
                case 2:
                    parcel.enforceInterface(str);
                    String oaid = getOAID();
                    parcel2.writeNoException();
                    parcel2.writeString(oaid);
                    return true;
                case 3:
                    parcel.enforceInterface(str);
                    String vaid = getVAID();
                    parcel2.writeNoException();
                    parcel2.writeString(vaid);
                    return true;
                case 4:
                    parcel.enforceInterface(str);
                    String aaid = getAAID();
                    parcel2.writeNoException();
                    parcel2.writeString(aaid);
                    return true;
                case 5:
                    parcel.enforceInterface(str);
                    String udid = getUDID();
                    parcel2.writeNoException();
                    parcel2.writeString(udid);
                    return true;
                case 6:
                    parcel.enforceInterface(str);
                    release();
                    parcel2.writeNoException();
                    return true;
                case 7:
                    parcel.enforceInterface(str);
                    restart();
                    parcel2.writeNoException();
                    return true;
                case 8:
                    parcel.enforceInterface(str);
                    boolean isTrackingLimited = isTrackingLimited();
                    parcel2.writeNoException();
                    parcel2.writeInt(isTrackingLimited ? 1 : 0);
                    return true;
                // The descriptor query is answered without a token check.
                case IBinder.INTERFACE_TRANSACTION:
                    parcel2.writeString(str);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
        /**
         * Proxies use this only when transact returns false and it has been set.
         */
        public static QikuOaidInterface getDefaultImpl() {
            return QikuOaidInterface.QikuOaidStub.QikuOaidProxy.sDefaultImpl;
        }
        static final class QikuOaidProxy implements QikuOaidInterface {
            public static QikuOaidInterface sDefaultImpl;
            private IBinder mRemote;
            QikuOaidProxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return mRemote;
            }

            public final boolean isSupported() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    boolean z = false;
                    // A false transact means the remote did not handle the code. The default
                    // implementation is used if set; otherwise the reply is still read.
                    if (!mRemote.transact(1, obtain, obtain2, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().isSupported();
                    }
                    // Rethrows an exception written by the remote side before any result is read.
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    // Both parcels come from a pool and are recycled in finally, so they are
                    // returned even when the call throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final String getOAID() throws RemoteException {
                String str;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Same rule as isSupported, written the other way round: the reply is read
                    // unless transact failed and a default exists.
                    if (mRemote.transact(2, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                        str = obtain2.readString();
                    } else {
                        str = getDefaultImpl().getOAID();
                    }
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final String getVAID() throws RemoteException {
                String str;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    if (mRemote.transact(3, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                        str = obtain2.readString();
                    } else {
                        str = getDefaultImpl().getVAID();
                    }
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final String getAAID() throws RemoteException {
                String str;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    if (mRemote.transact(4, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                        str = obtain2.readString();
                    } else {
                        str = getDefaultImpl().getAAID();
                    }
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final String getUDID() throws RemoteException {
                String str;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    if (mRemote.transact(5, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                        str = obtain2.readString();
                    } else {
                        str = getDefaultImpl().getUDID();
                    }
                    return str;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final void release() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    if (mRemote.transact(6, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        // Replies for release and restart carry only the exception header.
                        obtain2.readException();
                    } else {
                        getDefaultImpl().release();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final void restart() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    if (mRemote.transact(7, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        getDefaultImpl().restart();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final boolean isTrackingLimited() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    boolean z = false;
                    if (!mRemote.transact(8, obtain, obtain2, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().isTrackingLimited();
                    }
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
