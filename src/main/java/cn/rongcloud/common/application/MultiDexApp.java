package cn.rongcloud.common.application;

import android.app.Application;
import android.content.Context;

import cn.rongcloud.common.ContextManager;

/**
 * 公共模块的 Application 基类，保存进程内的 Application Context 供各模块静态获取。
 */
public class MultiDexApp extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ContextManager.init(this);
    }

    /**
     * 进程内的 Application Context，attachBaseContext 之前为 null。
     */
    public static Context getContext() {
        return context;
    }
}
