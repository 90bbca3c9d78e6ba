package com.selbemex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Frames the UVC camera service (UVCService) delivers to its client: encoded H.264 units and raw captured images.
 * The service and its client run in the app's process, so the binder handed to the client is the
 * Stub itself and asInterface returns it.
 */
public interface IUVCAidlCallback extends IInterface {

    void OnH264Nal(byte[] data, boolean keyFrame) throws RemoteException;

    void OnCameraCapturedData(byte[] data, int width, int height) throws RemoteException;

    abstract class Stub extends Binder implements IUVCAidlCallback {
        private static final String DESCRIPTOR = "com.selbemex.IUVCAidlCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder of this process; null for null or any other binder.
         */
        public static IUVCAidlCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUVCAidlCallback ? (IUVCAidlCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
