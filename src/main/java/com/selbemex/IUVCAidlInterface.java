package com.selbemex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What a client (UVCInterface) asks of the UVC camera service (UVCService): encoding, pan/tilt/zoom and callbacks.
 * The service and its client run in the app's process, so the binder handed to the client is the
 * Stub itself and asInterface returns it.
 */
public interface IUVCAidlInterface extends IInterface {

    boolean Start(int width, int height, int framerate, int bitrate, int profile, boolean ish265) throws RemoteException;

    int getPTZPosition(int type) throws RemoteException;

    void setPTZPosition(int pan, int tilt, int zoom) throws RemoteException;

    boolean PTZControl(int command, int step) throws RemoteException;

    boolean PTZPreset(int command, int number) throws RemoteException;

    void change_resolution(int width, int height) throws RemoteException;

    void change_bitrate(int bitrate) throws RemoteException;

    void request_keyframe(boolean on) throws RemoteException;

    void Stop() throws RemoteException;

    boolean Reset() throws RemoteException;

    void Release() throws RemoteException;

    void registerCallback(IUVCAidlCallback callback) throws RemoteException;

    void unregisterCallback(IUVCAidlCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IUVCAidlInterface {
        private static final String DESCRIPTOR = "com.selbemex.IUVCAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder of this process; null for null or any other binder.
         */
        public static IUVCAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUVCAidlInterface ? (IUVCAidlInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
