/*
 * Shows image messages as a plain picture without a content bubble or progress, with the read
 * state shown.
 */
package cn.rongcloud.rce.kit.provider;

import io.rong.imkit.conversation.messgelist.provider.ImageMessageItemProvider;

/**
 * IMAGE item，以图片形式显示
 */
public class RceImageMessageItemProvider extends ImageMessageItemProvider {

    public RceImageMessageItemProvider() {
        super();
        mConfig.showProgress = false;
        mConfig.showReadState = true;
        mConfig.showContentBubble = false;
    }
}
