package com.selbemex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What a SIP call (SIPRTCCall) asks of the SIP service (SIPService) it is bound to.
 * The service and its client run in the app's process, so the binder handed to the client is the
 * Stub itself and asInterface returns it.
 */
public interface ISIPAidlInterface extends IInterface {

    void makeCall(String callee, String remoteAnswerSDP) throws RemoteException;

    void answerCall(String remoteSDP) throws RemoteException;

    void endCall() throws RemoteException;

    void sendFurRequest(String callID) throws RemoteException;

    void sendReinvite(String newLocalSDP) throws RemoteException;

    void registerCallback(ISIPAidlCallback cb) throws RemoteException;

    void unregisterCallback(ISIPAidlCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements ISIPAidlInterface {
        private static final String DESCRIPTOR = "com.selbemex.ISIPAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder of this process; null for null or any other binder.
         */
        public static ISIPAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISIPAidlInterface ? (ISIPAidlInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
