package cn.rongcloud.widget.dialog.gloading;

import android.content.Context;
import android.view.View;

/**
 * 全局加载状态视图的配置入口：initDefault 设置默认的状态视图 Adapter。
 */
public class Gloading {

    private static Gloading sDefault;
    private final Adapter mAdapter;

    /**
     * 按状态提供视图：status 为 1 加载中、2 加载成功、3 加载失败（可点击重试）、4 空数据。
     */
    public interface Adapter {
        View getView(Holder holder, View convertView, int status);
    }

    private Gloading(Adapter adapter) {
        this.mAdapter = adapter;
    }

    public static void initDefault(Adapter adapter) {
        sDefault = new Gloading(adapter);
    }

    /**
     * 一个被包装页面的状态视图上下文：所在 Context 与重试任务。
     */
    public static class Holder {
        private final Context context;
        private final Runnable retryTask;

        Holder(Context context, Runnable retryTask) {
            this.context = context;
            this.retryTask = retryTask;
        }

        public Context getContext() {
            return context;
        }

        public Runnable getRetryTask() {
            return retryTask;
        }
    }
}
