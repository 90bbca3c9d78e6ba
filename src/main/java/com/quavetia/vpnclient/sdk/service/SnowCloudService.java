/*
 * Android service that keeps the user's access token fresh while it runs. onStartCommand creates
 * one Timer that calls refreshToken every 30 seconds, and onDestroy cancels it. Bound clients
 * reach the instance through Binder.getService and register a SnowCloudServiceCallback. Each tick
 * checks the portal address, the refresh token and the access token's remaining lifetime, and
 * calls the refresh endpoint only when 300 seconds or fewer remain. tokenInvalid is fired when the
 * refresh token has expired or the server answers with code 401.
 */
package com.quavetia.vpnclient.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Strings;
import com.quavetia.vpnclient.sdk.api.RetrofitHelper;
import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;
import com.quavetia.vpnclient.sdk.util.JwtUtil;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import java.util.Timer;
import java.util.TimerTask;

public class SnowCloudService extends Service {
    /**
     * Refresh period in milliseconds passed to Timer.schedule: 30000 ms is 30 seconds.
     */
    private int Time = 30000;

    Timer timer = null; //定时器，定期刷新令牌

    private SnowCloudServiceCallback callback; //回调函数

    public SnowCloudService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SnowXLog.writeFileLog(SnowCloudService.class,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SnowXLog.writeFileLog(SnowCloudService.class, "onStartCommand");

        // Each startService call lands here, so this guard keeps repeated starts from stacking
        // timers; the first tick runs 1 second after creation.
        if(timer == null) {
            timer = new Timer();
            /**
             *  第一个参数的意思是：定时器要执行的任务
             *  第二个参数的意思是：定时器将在第二个参数的时间(ms)之后开始执行
             *  第三个参数的意思是：定时的时间间隔(ms)。
             */
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    refreshToken();
                }
            };

            timer.schedule(task,1000,Time); //每30秒调用一次该方法
            SnowXLog.writeFileLog(SnowCloudService.class,"onStartCommand:new timer");
        }

        // After a kill, the system recreates the service and calls onStartCommand again, which
        // rebuilds the timer.
        return START_STICKY; //解决被干掉可以自拉起
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //删除定时器
        if(timer != null) {
            timer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and a later start
            // builds a new one.
            timer = null;
        }

        SnowXLog.writeFileLog(SnowCloudService.class,"onDestroy");
    }

    public class Binder extends android.os.Binder {
        public SnowCloudService getService() {
            return SnowCloudService.this;
        }
    }

    /**
     * The callback is read from the timer thread on each tick; passing null stops notifications.
     */
    public void setCallback(SnowCloudServiceCallback callback) {
        this.callback = callback;
    }


    /**
     * 刷新token
     */
    private int testNum = 0;
    /**
     * Runs on the Timer's background thread, not the main thread.
     */
    private void refreshToken() {
        testNum++;
        SnowXLog.writeFileLog(SnowCloudService.class,"打印当前testNum:" + testNum);
        if (Strings.isNullOrEmpty(SnowCloudApplication.INSTANCE.getPortalAddress())) {
            return;
        }

        String token = SnowCloudUser.INSTANCE.getUserToken();
        String refreshToken = SnowCloudUser.INSTANCE.getUserRefreshToken();
        if (Strings.isNullOrEmpty(refreshToken)) {
            return;
        }
        // An expired refresh token cannot renew anything, so the callback is told the session is
        // invalid and the server is not called.
        if (JwtUtil.isTokenExpired(refreshToken)) { //refreshToken会过期
            if (this.callback != null) {
                this.callback.tokenInvalid();
            }
            return;
        }
        long expire = JwtUtil.getExpire(token); //获取的是秒
        long time = System.currentTimeMillis()/1000;
        // The expiry is in seconds, so now is converted to seconds too. Example: expire 1000600
        // and now 1000400 leave 200 seconds, so the refresh goes ahead; 400 seconds left returns
        // and waits for a later tick.
        long validateTime = expire - time;
        if (validateTime > 300) { //Token还有效
            return;
        }
        // On success both tokens are replaced, so the next tick reads the new pair. On failure
        // only code 401 reaches the callback; other failures are retried on the next tick.
        RetrofitHelper.INSTANCE.httpDetails(RetrofitHelper.INSTANCE.build().refresh(refreshToken), dto -> {
            // success
            SnowXLog.writeFileLog(RetrofitHelper.class, "http:Token refreshed", SnowCloudApplication.INSTANCE.isOpenDebugLog);
            SnowCloudUser.INSTANCE.getUserState().setUserToken(dto.getToken());
            SnowCloudUser.INSTANCE.getUserState().setUserRefreshToken(dto.getRefresh_token());
        }, model -> {
            // failure
            if (model.getCode() != null && model.getCode() == 401) {
                if (this.callback != null) {
                    this.callback.tokenInvalid();
                }
            }
        });
    }
}
