/*
 * Resolves every clicked link by logging it, recording a debug trace, then handing it to
 * RouteUtils.routeToActionView with the view's context and an empty third argument.
 */
package com.brivario.teamslib.extension.markwon.link.span;

import android.util.Log;
import android.view.View;

import cn.rongcloud.common.util.debug.DebugUtils;

import io.noties.markwon.LinkResolver;
import io.rong.imkit.utils.RouteUtils;

public class LinkResolverImp implements LinkResolver {
    @Override
    public void resolve(View view, String s) {
        Log.d("LinkResolverImp","resolve link: "+s);
        String msg = "触发了DeepLink协议统一路由======LinkResolverImp:" + s;
        DebugUtils.getInstance().dot(msg);
        RouteUtils.routeToActionView(view.getContext(), s, "");
    }
}
