package com.selbemex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks the SIP service (SIPService) makes into the call that registered with it.
 * The service and its client run in the app's process, so the binder handed to the client is the
 * Stub itself and asInterface returns it.
 */
public interface ISIPAidlCallback extends IInterface {

    String getLocalSDP() throws RemoteException;

    String onReInvite(String remoteSdp) throws RemoteException;

    void setRemoteSDP(String remoteSdp, boolean isAck) throws RemoteException;

    void requestKeyFrame(boolean isSip) throws RemoteException;

    void onCallDisconnect(String info) throws RemoteException;

    void onDecline(String reason) throws RemoteException;

    abstract class Stub extends Binder implements ISIPAidlCallback {
        private static final String DESCRIPTOR = "com.selbemex.ISIPAidlCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder of this process; null for null or any other binder.
         */
        public static ISIPAidlCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISIPAidlCallback ? (ISIPAidlCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
