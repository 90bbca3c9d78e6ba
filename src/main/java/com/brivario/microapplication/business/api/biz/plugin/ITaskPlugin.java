package com.brivario.microapplication.business.api.biz.plugin;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

import java.util.List;

public interface ITaskPlugin extends IPlugin {

    /**
     * 根据messageUId查询消息，合并处理后返回
     * @param messageUIDs messageUId 列表
     * @param iPluginCallback 结果回调
     */
    void getTaskCombineMessageByUID(final List<String> messageUIDs, IPluginCallback<Object> iPluginCallback);

    /**
     * 根据messageUId查询消息是否存在
     * @param messageUId 消息的 messageUId
     * @param iPluginCallback 结果回调
     */
    void queryMessageExists(String messageUId, IPluginCallback<Object> iPluginCallback);

}
