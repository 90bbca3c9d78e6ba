/*
 * Binds to HdmiService by explicit Intent as soon as it is constructed, then forwards HDMI context
 * and codec commands to it over the AIDL interface. The bind is asynchronous: hdmiService stays
 * null until onServiceConnected runs, and that method also registers mCallback so that service
 * messages come back here. Every forwarding method prints any RemoteException and swallows it, so
 * callers get no signal that a command failed. Call unbindService with a Context to release the
 * binding made in the constructor.
 */
package com.selbemex.nsthdmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.sysavio.decodercapatest.IHdmiAidlCallback;
import com.sysavio.decodercapatest.IHdmiAidlInterface;

import org.webrtc.IHdmiInterface;

public class HdmiInterface implements IHdmiInterface {
    private final String TAG = HdmiInterface.class.getSimpleName();
    private IHdmiAidlInterface hdmiService;
    public static final String HDMI_URL = "rtsp://10.10.10.10/live.sdppcm";

    public HdmiInterface(Context context) {
        bindService(context);
    }

    /**
     * Valid only after the service has connected; before onServiceConnected, or after
     * onBindingDied clears hdmiService, the dereference throws a NullPointerException, and this
     * method does not catch it.
     */
    @Override
    public void createHdmiContext(String url) {
        try {
            hdmiService.createHdmiContext(url);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destoryHdmiContext() {
        try {
            hdmiService.destoryHdmiContext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeCodecParam(String params) {
        try {
            hdmiService.changeCodecParam(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeCodec(String params) {
        try {
            hdmiService.changeCodec(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    private ServiceConnection hdmiClientConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected");
            hdmiService = IHdmiAidlInterface.Stub.asInterface(service);
            try {
                hdmiService.registerCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //call destory
            try {
                // On disconnect the old proxy is still held, so destroy and unregister are
                // attempted on it; any RemoteException from the dead process is printed and
                // ignored.
                if (hdmiService != null) {
                    hdmiService.destoryHdmiContext();
                    hdmiService.unregisterCallback(mCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onBindingDied(ComponentName name) {
            hdmiService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {

        }
    };

    public void bindService(Context context) {
        Intent intent = new Intent(context, HdmiService.class);

        /*此处写自己的action*/
        intent.setAction("com.selbemex.service.nsthdmi.action");

        // BIND_AUTO_CREATE starts the service if it is not already running, so the binding alone
        // keeps it alive.
        context.bindService(intent,hdmiClientConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        context.unbindService(hdmiClientConn);
    }


    private IHdmiAidlCallback mCallback = new IHdmiAidlCallback.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
        @Override
        public void onResponMessage(String msg) {
            Log.e(TAG, "mCallback  msg is:" + msg);
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            // A message triggers teardown only if it contains update and also succ or failed; for
            // example, update succ or update failed destroys the HDMI context, while a message
            // containing only update does nothing beyond the log line.
            if (msg.contains("update") && (msg.contains("succ") || msg.contains("failed"))) {
                try {
                    if (hdmiService != null) {
                        hdmiService.destoryHdmiContext();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "HDMI device is upgraded successful");
            }

        }
    };

}
