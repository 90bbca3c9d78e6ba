/*
 * Declares message operations for the web page: forwarding a message built from an object name
 * plus JSON body, and passing a referenced text with its report details into a conversation.
 */
package com.brivario.microapplication.sdk.plugin.message;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface IMessagePlugin extends IPlugin {

    void forwardMessage(String objectName, String msg, IPluginCallback pluginCallback);
    void setT5tReferenceTextMsg(String msgText, String key, String type, String reportId, String subItemId,
                                int displayIndex, int id, String objName,
                                String targetId, IPluginCallback pluginCallback);
}
