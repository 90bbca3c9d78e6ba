/*
 * Shows file messages with the upload progress turned off and the read state shown.
 */
package cn.rongcloud.rce.kit.provider;

import io.rong.imkit.conversation.messgelist.provider.FileMessageItemProvider;

public class RceFileMessageItemProvider extends FileMessageItemProvider {

    public RceFileMessageItemProvider() {
        super();
        mConfig.showProgress = false;
        mConfig.showReadState = true;
    }

}
