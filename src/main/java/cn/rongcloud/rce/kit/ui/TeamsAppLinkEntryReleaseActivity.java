/*
 * Resends the incoming app-link intent, with its data and extras, to TeamsDeepLinkEntryActivity in
 * a new task, then finishes itself.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Intent;
import android.os.Bundle;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.util.debug.DebugUtils;

/**
 * 通用链接线上环境启动入口 appLink 协议能够将 HTTP(s) 协议和 scheme 协议一起融合到统一路由
 *
 */
public class TeamsAppLinkEntryReleaseActivity extends BaseNoActionbarActivity {
    @Override
    protected void createApp(Bundle bundle) {
        super.createApp(bundle);
        DebugUtils.getInstance().dot("触发了AppLink协议统一路由======");
        Intent intent = getIntent();
        intent.setClass(this, TeamsDeepLinkEntryActivity.class);
        // setFlags replaces whatever flags the incoming intent carried with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
