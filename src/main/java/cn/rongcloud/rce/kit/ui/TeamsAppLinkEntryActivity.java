/*
 * Forwards the AppLink intent it was started with, data and extras included, to
 * TeamsDeepLinkEntryActivity and then closes itself, so all link routing runs through that one
 * screen.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Intent;
import android.os.Bundle;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.util.debug.DebugUtils;

/**
 * AppLink协议 统一路由入口
 */
public class TeamsAppLinkEntryActivity extends BaseNoActionbarActivity {

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        DebugUtils.getInstance().dot("触发了AppLink协议统一路由======");

        //接收到AppLink协议统一打开入口，跳转到需要的页面。
        Intent intent = getIntent();
        intent.setClass(TeamsAppLinkEntryActivity.this, TeamsDeepLinkEntryActivity.class);

        // setFlags replaces every flag the incoming intent carried with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }
}
