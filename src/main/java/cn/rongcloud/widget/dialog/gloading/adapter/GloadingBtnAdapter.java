/*
 * Supplies the status view for each Gloading status, reusing convertView when it is already a
 * GlobalLoadingStatusBtnView and otherwise building one bound to the holder's context and retry
 * task.
 */
package cn.rongcloud.widget.dialog.gloading.adapter;

import android.view.View;

import cn.rongcloud.widget.dialog.gloading.Gloading;
import cn.rongcloud.widget.dialog.gloading.view.GlobalLoadingStatusBtnView;

/**
 * viewAdapter带重新加载按钮
 */
public class GloadingBtnAdapter implements Gloading.Adapter {

    @Override
    public View getView(Gloading.Holder holder, View convertView, int status) {
        GlobalLoadingStatusBtnView statusView = null;
        // The instanceof test also rejects null, so a null or foreign convertView falls through
        // and a new view is created.
        if (convertView != null && convertView instanceof GlobalLoadingStatusBtnView) {
            statusView = (GlobalLoadingStatusBtnView) convertView;
        }
        if (null == statusView) {
            statusView = new GlobalLoadingStatusBtnView(holder.getContext(),holder.getRetryTask());
        }
        statusView.setStatus(status);
        return statusView;
    }
}
