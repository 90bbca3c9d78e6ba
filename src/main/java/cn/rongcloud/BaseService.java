/*
 * Base service that passes its context through LanguageUtil before attaching it, like the activity
 * base, and cannot be bound because onBind returns null.
 */
package cn.rongcloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.rongcloud.common.util.LanguageUtil;

/**
 * APP基类 service
 */
public class BaseService extends Service {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.getInstance().changeContext(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
