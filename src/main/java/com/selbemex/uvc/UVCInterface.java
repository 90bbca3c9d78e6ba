/*
 * Client adapter that fulfils the webrtc IUVCInterface by forwarding each call over AIDL to
 * UVCService, bound by explicit intent. The constructor binds at once; on connection it keeps the
 * remote interface and registers a callback stub that passes H.264 NAL units and raw frames on to
 * the UVCConsumer set through setUVCConsumer. Until the bind connects, or after onBindingDied
 * clears it, calls return defaults of false, 0 or nothing. Start rebinds whenever it falls
 * through, and request_keyframe and Reset rebind only on a RemoteException.
 */
package com.selbemex.uvc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.selbemex.IUVCAidlCallback;
import com.selbemex.IUVCAidlInterface;

import org.webrtc.IUVCInterface;
import org.webrtc.UVCConsumer;

public class UVCInterface implements IUVCInterface {
    /**
     * Kept so that bindService can rebind later from any method without a context argument.
     */
    private Context context;
    private UVCConsumer consumer;
    private IUVCAidlInterface uvcService;
    /**
     * ServiceConnection callbacks run on the main thread, so uvcService appears asynchronously
     * some time after bindService returns.
     */
    private ServiceConnection uvcClientConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uvcService = IUVCAidlInterface.Stub.asInterface(service);
            try {
                // Registration happens on every connection, including rebinds, so the service
                // pushes frames only to clients that have connected.
                uvcService.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // uvcService is not cleared here, so calls keep using the old reference until
            // onBindingDied clears it or a new connection replaces it.
            try {
                if (uvcService != null) {
                    uvcService.unregisterCallback(callback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // With the reference cleared, every forwarding method takes its default path, and the
            // next Start triggers a rebind.
            uvcService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
        }
    };
    /**
     * Reads consumer at each call, so frames arriving before setUVCConsumer, or after it is set to
     * null, are dropped.
     */
    private IUVCAidlCallback callback = new IUVCAidlCallback.Stub() {
        @Override
        public void OnH264Nal(byte data[], boolean keyFrame) {
            if (consumer != null) {
                consumer.OnH264Nal(data, keyFrame);
            }
        }

        @Override
        public void OnCameraCapturedData(byte[] data, int width, int height) {
            if (consumer != null) {
                consumer.OnCameraCapturedData(data, width, height);
            }
        }
    };

    public UVCInterface(Context context) {
        this.context = context;
        // Binding is asynchronous, so uvcService is still null right after construction and an
        // immediate Start returns false.
        bindService();
    }

    public void bindService() {
        Intent intent = new Intent(context, UVCService.class);
        intent.setAction("com.selbemex.service.uvc.action");
        // BIND_AUTO_CREATE creates the service if it is not running, and its onBind then schedules
        // the camera open.
        context.bindService(intent, uvcClientConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Pass the same context given to the constructor, since the connection was bound on that one.
     */
    public void unbindService(Context context) {
        context.unbindService(uvcClientConn);
    }

    @Override
    public boolean Start(int width, int height, int framerate, int bitrate, int profile, boolean ish265) {
        try {
            // Before the bind connects, or once the service dies, this path rebinds and returns
            // false, so the caller must call Start again after reconnection.
            if (uvcService != null)
                return uvcService.Start(width, height, framerate, bitrate, profile, ish265);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        //When UVC Service exit, remote IUVCAidlInterface will died.
        bindService();
        return false;
    }

    @Override
    public int getPTZPosition(int center) {
        try {
            if (uvcService != null)
                return uvcService.getPTZPosition(center);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Returns 0 when unbound or on error, while the service itself returns -1 when it has no
        // camera, so 0 does not always mean position zero.
        return 0;
    }

    @Override
    public void setPTZPosition(int pan, int tilt, int zoom) {
        try {
            if (uvcService != null)
                uvcService.setPTZPosition(pan, tilt, zoom);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean PTZControl(int cmd, int step) {
        try {
            if (uvcService != null)
                return uvcService.PTZControl(cmd, step);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Returns false both when unbound and when the remote call throws, so the caller cannot
        // tell these from a refused command.
        return false;
    }


    @Override
    public boolean PTZPreset(int cmd, int id) {
        try {
            if (uvcService != null)
                return uvcService.PTZPreset(cmd, id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void change_resolution(int width, int height) {
        try {
            if (uvcService != null)
                uvcService.change_resolution(width, height);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void change_bitrate(int bitrate) {
        try {
            if (uvcService != null)
                uvcService.change_bitrate(bitrate);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void request_keyframe(boolean on) {
        try {
            // Unlike Start, a null uvcService leads to no rebind here; only a RemoteException
            // does.
            if (uvcService != null)
                uvcService.request_keyframe(on);
        } catch (RemoteException e) {
            e.printStackTrace();
            //When UVC Service exit, remote IUVCAidlInterface will died.
            bindService();
        }
    }

    @Override
    public void Stop() {
        try {
            if (uvcService != null)
                uvcService.Stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean Reset() {
        try {
            // Returns false when unbound or on failure; only the RemoteException path rebinds.
            if (uvcService != null)
                return uvcService.Reset();
        } catch (RemoteException e) {
            e.printStackTrace();
            //When UVC Service exit, remote IUVCAidlInterface will died.
            bindService();
        }
        return false;
    }

    @Override
    public void Release() {
        try {
            if (uvcService != null)
                uvcService.Release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUVCConsumer(UVCConsumer consumer) {
        // Can be set before or after the connection, since the callback stub reads this field on
        // each frame.
        this.consumer = consumer;
    }
}
