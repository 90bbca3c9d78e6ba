/*
 * Link resolver for rendered Markdown. It does nothing while the shared cache flags a long press
 * on the Markdown. Otherwise it does one of two things, chosen by the flag fixed at construction:
 * it hands the link to the wrapped resolver, or it opens the URL in a single-image preview screen.
 */
package com.brivario.teamslib.extension.markwon;

import android.content.Intent;
import android.view.View;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.web.SingleImagePreviewByUrlActivity;

import io.noties.markwon.LinkResolver;

public class ImageLinkResolver implements LinkResolver {

    private static final String TAG = "ImageLinkResolver";
    private LinkResolver urlLinkResolver;

    private boolean isClick;

    public ImageLinkResolver(LinkResolver urlLinkResolver, boolean isClick) {
        this.urlLinkResolver = urlLinkResolver;
        this.isClick = isClick;
    }

    @Override
    public void resolve(View view, String url) {
        // 处理链接点击
        if(!CommonCacheUtil.getInstance().isMarkDownLongClick()){
            if(!isClick){
                urlLinkResolver.resolve(view,url);
            }else {
                if(!KeyBoardUtil.isFastDoubleClick(view.getId()+"")){
                    Intent intent = new Intent(view.getContext(), SingleImagePreviewByUrlActivity.class);
                    // Required because the view's context may not be an Activity, and starting an
                    // activity from a non-Activity context needs a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(CommonConstant.ConversationConst.URL, url);
                    view.getContext().startActivity(intent);
                }
            }
        }
    }
}
