/*
 * Reuses the kit's rich-content message row, with only its content bubble turned off.
 */
package cn.rongcloud.rce.kit.provider;

import io.rong.imkit.conversation.messgelist.provider.RichContentMessageItemProvider;

public class RceRichContentMessageItemProvider extends RichContentMessageItemProvider {

    public RceRichContentMessageItemProvider() {
        // 不显示内容背景
        mConfig.showContentBubble = false;
    }

}
