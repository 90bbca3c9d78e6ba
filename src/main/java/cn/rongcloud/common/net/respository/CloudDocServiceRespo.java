/*
 * Singleton that turns document-creation arguments into a request body map and posts it through a
 * Retrofit service. getInstance returns the instance in Holder, whose class initialization runs
 * the private constructor once, on first access. The constructor builds the service from
 * RetrofitClient. createDoc fills the map and enqueues the call, so the result arrives later
 * through the given ResultCallBack rather than as a return value.
 */
package cn.rongcloud.common.net.respository;

import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.common.net.service.ICloudDocService;

import java.util.HashMap;
import java.util.Map;

/**
 * 云文档相关
 */
public class CloudDocServiceRespo {
    private final ICloudDocService service;
    public static CloudDocServiceRespo getInstance()
    {
        return Holder.INSTANCE;
    }

    /**
     * Reached only through Holder, so the service is built once and shared by every createDoc
     * call.
     */
    private CloudDocServiceRespo() {
        service = RetrofitClient.newInstance().createService(ICloudDocService.class);
    }

    /**
     * @param conversationCode 会话code
     * @param conversationType 会话类型
     * @param docAuth 文档权限
     * @param docTitle 文档标题
     * @param docType 文档类型
     * @param sendToConversation 是否同步到会话
     * @param callBack 回调
     */
    public void createDoc(String conversationCode, String conversationType, String docAuth,
                          String docTitle, String docType, boolean sendToConversation, ResultCallBack<CreateDocInfo> callBack)
    {
        // Keys must match the field names the server endpoint reads; sendToConversation is
        // autoboxed to a Boolean rather than turned into a string.
        Map<String, Object> map = new HashMap<>();
        map.put("conversationCode", conversationCode);
        map.put("conversationType", conversationType);
        map.put("docAuth", docAuth);
        map.put("docTitle", docTitle);
        map.put("docType", docType);
        map.put("sendToConversation", sendToConversation);
        // Touching the URL constant initializes ICloudDocService, which fixes the base server it
        // held at that moment; enqueue runs the request asynchronously and reports through
        // callBack.
        service.createDoc(ICloudDocService.CREATE_DOC_IN_CONVERSATION, map).enqueue(callBack);
    }

    static class Holder
    {
        static CloudDocServiceRespo INSTANCE = new CloudDocServiceRespo();
    }
}
