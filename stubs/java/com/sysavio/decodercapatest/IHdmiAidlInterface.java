// Stand-in for the AIDL interface com.sysavio.decodercapatest.IHdmiAidlInterface of the HDMI capture service (not
// served), written the way the AIDL tool writes it: the commands a client sends to the HDMI service.
package com.sysavio.decodercapatest;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHdmiAidlInterface extends IInterface {

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
            throws RemoteException;

    void registerCallback(IHdmiAidlCallback callBack) throws RemoteException;

    void unregisterCallback(IHdmiAidlCallback callBack) throws RemoteException;

    void createHdmiContext(String url) throws RemoteException;

    void destoryHdmiContext() throws RemoteException;

    void changeCodecParam(String params) throws RemoteException;

    void changeCodec(String params) throws RemoteException;

    void sendMessage(String msg) throws RemoteException;

    abstract class Stub extends Binder implements IHdmiAidlInterface {
        private static final String DESCRIPTOR = "com.sysavio.decodercapatest.IHdmiAidlInterface";
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_createHdmiContext = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_destoryHdmiContext = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_changeCodecParam = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_changeCodec = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHdmiAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IHdmiAidlInterface) {
                return (IHdmiAidlInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_basicTypes || code > TRANSACTION_sendMessage) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_basicTypes:
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    break;
                case TRANSACTION_registerCallback:
                    registerCallback(IHdmiAidlCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IHdmiAidlCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_createHdmiContext:
                    createHdmiContext(data.readString());
                    break;
                case TRANSACTION_destoryHdmiContext:
                    destoryHdmiContext();
                    break;
                case TRANSACTION_changeCodecParam:
                    changeCodecParam(data.readString());
                    break;
                case TRANSACTION_changeCodec:
                    changeCodec(data.readString());
                    break;
                default:
                    sendMessage(data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IHdmiAidlInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private interface Writer {
                void write(Parcel data);
            }

            private void call(int code, Writer writer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writer.write(data);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble,
                                   String aString) throws RemoteException {
                call(TRANSACTION_basicTypes, data -> {
                    data.writeInt(anInt);
                    data.writeLong(aLong);
                    data.writeInt(aBoolean ? 1 : 0);
                    data.writeFloat(aFloat);
                    data.writeDouble(aDouble);
                    data.writeString(aString);
                });
            }

            @Override
            public void registerCallback(IHdmiAidlCallback callBack) throws RemoteException {
                call(TRANSACTION_registerCallback,
                        data -> data.writeStrongBinder(callBack != null ? callBack.asBinder() : null));
            }

            @Override
            public void unregisterCallback(IHdmiAidlCallback callBack) throws RemoteException {
                call(TRANSACTION_unregisterCallback,
                        data -> data.writeStrongBinder(callBack != null ? callBack.asBinder() : null));
            }

            @Override
            public void createHdmiContext(String url) throws RemoteException {
                call(TRANSACTION_createHdmiContext, data -> data.writeString(url));
            }

            @Override
            public void destoryHdmiContext() throws RemoteException {
                call(TRANSACTION_destoryHdmiContext, data -> { });
            }

            @Override
            public void changeCodecParam(String params) throws RemoteException {
                call(TRANSACTION_changeCodecParam, data -> data.writeString(params));
            }

            @Override
            public void changeCodec(String params) throws RemoteException {
                call(TRANSACTION_changeCodec, data -> data.writeString(params));
            }

            @Override
            public void sendMessage(String msg) throws RemoteException {
                call(TRANSACTION_sendMessage, data -> data.writeString(msg));
            }
        }
    }
}
