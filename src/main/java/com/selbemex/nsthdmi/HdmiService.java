/*
 * Runs as a bound service that exposes the native HDMIClient calls through an AIDL binder and
 * relays HDMIClient messages to every registered remote callback. onCreate installs mHdmiMsgLister
 * on HDMIClient, clients then register callbacks through the binder, and each message is broadcast
 * to them; onDestroy removes the listener and kills the callback list.
 */
package com.selbemex.nsthdmi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.sysavio.decodercapatest.IHdmiAidlCallback;
import com.sysavio.decodercapatest.IHdmiAidlInterface;
import com.sysavio.decodercapatest.hdmi.HDMIClient;
import com.sysavio.decodercapatest.hdmi.HDMIInfoListener;

public class HdmiService extends Service {
    private final String TAG = HdmiService.class.getSimpleName();

    private RemoteCallbackList<IHdmiAidlCallback> mRemoteCallbackList = new RemoteCallbackList<>();

    private HdmiServiceBinder hdBinder;

    //1.1 创建一个可跨进程回调的Listener对象
    private HDMIInfoListener mHdmiMsgLister = msg -> {
        Log.e(TAG, "infoCallBack msg is:" + msg);
        // beginBroadcast returns a snapshot count and must be paired with finishBroadcast; a
        // RemoteException from one callback is printed and the loop goes on to the rest.
        int number = mRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < number; i++) {
            try {
                mRemoteCallbackList.getBroadcastItem(i).onResponMessage(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mRemoteCallbackList.finishBroadcast();
    };


    /**
     * Builds a fresh binder on every call, but all binders share this service's single callback
     * list and the static HDMIClient.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //1.2 创建需要的binder
        hdBinder = new HdmiServiceBinder();
        return hdBinder;
    }

    @Override
    public void onCreate() {
        //1.3 添加监听回调
        HDMIClient.setHDMIInfoListener(mHdmiMsgLister);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        HDMIClient.setHDMIInfoListener(null);
        mRemoteCallbackList.kill();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, but only if it was started
        // with startService.
        return START_STICKY;
    }

    //2.1 创建一个 Stub 实现
    class HdmiServiceBinder extends IHdmiAidlInterface.Stub {

        @Override
        public void registerCallback(IHdmiAidlCallback callBack) throws RemoteException {
            Log.i(TAG, "callBack:" + callBack);
            Log.i(TAG, "mRemoteCallbackList:" + mRemoteCallbackList);
            if (mRemoteCallbackList == null) {
                Toast.makeText(getApplicationContext(), "mRemoteCallbackList==null", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "mRemoteCallbackList==null");
                return;
            }
            // A null callback is ignored, so registering null neither fails nor adds an entry.
            if (callBack != null) {
                mRemoteCallbackList.register(callBack);
            }
        }

        @Override
        public void unregisterCallback(IHdmiAidlCallback callBack) {
            if (callBack != null) {
                mRemoteCallbackList.unregister(callBack);
            }
        }

        @Override
        public void createHdmiContext(String url) {
            Log.e(TAG, "HdmiService   initRtspClient start..");
            // Initialisation runs on a new thread so that the binder call returns at once;
            // destoryHdmiContext runs synchronously on the binder thread, so a destroy sent right
            // after create may run before init finishes.
            new Thread(() -> HDMIClient.initHdmiClient(url)).start();
        }

        @Override
        public void destoryHdmiContext() {
            Log.e(TAG, "HdmiService  destoryHdmiContext start..");
            HDMIClient.hdmiClientNstDetory();
        }

        @Override
        public void changeCodecParam(String params) {
            HDMIClient.changeCodecParamsJNI(params);
        }

        @Override
        public void changeCodec(String params) {
            // changeCodec and sendMessage both pass their string to nstStreamInfo, so here they
            // behave the same.
            HDMIClient.nstStreamInfo(params);
        }

        @Override
        public void sendMessage(String msg) {
            HDMIClient.nstStreamInfo(msg);
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    }
}
