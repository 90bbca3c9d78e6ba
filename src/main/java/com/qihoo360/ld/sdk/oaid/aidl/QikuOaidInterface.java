/*
 * Defines the binder contract for an OAID service: support and tracking checks, four ID getters,
 * and release and restart commands, with a stub for the serving side and a proxy for the calling
 * side. Transaction codes 1 through 8 follow the method order in the interface, and the stub's
 * onTransact and the proxy methods must keep that mapping and the descriptor string identical.
 * Booleans travel as an int and strings as one string after the exception marker. When transact
 * returns false, a proxy method hands the call to sDefaultImpl if one is set.
 */
package com.qihoo360.ld.sdk.oaid.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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
         * A local object of this interface registered under the descriptor is returned directly;
         * anything else is wrapped in a QikuOaidProxy.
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

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case except the descriptor query first checks the interface token the proxy
            // wrote, so a caller using another descriptor gets a SecurityException from
            // enforceInterface.
            String descriptor = "com.qiku.id.IOAIDInterface";
            switch (code) {
                case 1:
                    data.enforceInterface(descriptor);
                    boolean isSupported = isSupported();
                    reply.writeNoException();
                    // Encodes true as 1 and false as 0; the proxy treats any nonzero int as true.
                    reply.writeInt(isSupported ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(descriptor);
                    String oaid = getOAID();
                    reply.writeNoException();
                    reply.writeString(oaid);
                    return true;
                case 3:
                    data.enforceInterface(descriptor);
                    String vaid = getVAID();
                    reply.writeNoException();
                    reply.writeString(vaid);
                    return true;
                case 4:
                    data.enforceInterface(descriptor);
                    String aaid = getAAID();
                    reply.writeNoException();
                    reply.writeString(aaid);
                    return true;
                case 5:
                    data.enforceInterface(descriptor);
                    String udid = getUDID();
                    reply.writeNoException();
                    reply.writeString(udid);
                    return true;
                // release and restart return nothing, so the reply holds only the exception
                // marker.
                case 6:
                    data.enforceInterface(descriptor);
                    release();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(descriptor);
                    restart();
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(descriptor);
                    boolean isTrackingLimited = isTrackingLimited();
                    reply.writeNoException();
                    reply.writeInt(isTrackingLimited ? 1 : 0);
                    return true;
                // Framework descriptor query; there is no token to enforce.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Binder.onTransact handles the framework's built-in codes and returns false
                    // for the rest, which is what makes a proxy fall back to its default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Reads the proxy's static fallback, which is null unless some code assigns sDefaultImpl.
         */
        public static QikuOaidInterface getDefaultImpl() {
            return QikuOaidInterface.QikuOaidStub.QikuOaidProxy.sDefaultImpl;
        }
        static final class QikuOaidProxy implements QikuOaidInterface {
            /**
             * Process-wide fallback used by every proxy when transact returns false; while it is
             * null, proxies parse the reply even after a false transact.
             */
            public static QikuOaidInterface sDefaultImpl;
            private IBinder mRemote;
            QikuOaidProxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return mRemote;
            }

            public final boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    boolean result = false;
                    // A false transact means the remote side did not handle code 1; only then, and
                    // only with a fallback set, is the answer taken from sDefaultImpl instead of
                    // the reply.
                    if (!mRemote.transact(1, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().isSupported();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    // Parcels are recycled in finally on every path, including the early return to
                    // the fallback.
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getOAID() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Mirror of the isSupported condition: the reply is read when the call was
                    // handled or no fallback exists; otherwise the fallback answers. A null string
                    // written by the service comes back as null.
                    if (mRemote.transact(2, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        result = reply.readString();
                    } else {
                        result = getDefaultImpl().getOAID();
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getVAID() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Code 3 must match the stub's getVAID case; changing one side alone would
                    // invoke a different method remotely.
                    if (mRemote.transact(3, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        result = reply.readString();
                    } else {
                        result = getDefaultImpl().getVAID();
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getAAID() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Code 4, paired with the stub's getAAID case.
                    if (mRemote.transact(4, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        result = reply.readString();
                    } else {
                        result = getDefaultImpl().getAAID();
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final String getUDID() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Code 5, paired with the stub's getUDID case.
                    if (mRemote.transact(5, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                        result = reply.readString();
                    } else {
                        result = getDefaultImpl().getUDID();
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Only the exception marker is read, so an exception the service wrote while
                    // releasing is rethrown here.
                    if (mRemote.transact(6, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().release();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void restart() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    // Code 7 maps to restart; as with release, nothing follows the exception
                    // marker.
                    if (mRemote.transact(7, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().restart();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final boolean isTrackingLimited() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qiku.id.IOAIDInterface");
                    boolean result = false;
                    // Same fallback rule as isSupported, using code 8.
                    if (!mRemote.transact(8, data, reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().isTrackingLimited();
                    }
                    reply.readException();
                    // Any nonzero int means tracking is limited, matching the stub's 1 or 0
                    // encoding.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
