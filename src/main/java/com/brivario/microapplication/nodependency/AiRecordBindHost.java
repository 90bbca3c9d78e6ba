/*
 * Contract for a screen that can host the recording service. It exposes its bridge web view, binds
 * or rebinds the service, and requests microphone permission, with the answer delivered through
 * MicPermissionCallback.
 */
package com.brivario.microapplication.nodependency;

import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

/**
 * 灵记纪 bindAiRecord 的扩展宿主。
 */
public interface AiRecordBindHost {

    JSBridgeWebView getBridgeWebView();

    /**
     * Returns false by default, so an implementer is a recording host only if it overrides this.
     */
    default boolean isAiRecordHost() {
        return false;
    }

    void bindAiRecordService(String startUrl, IPluginCallback callback);

    /**
     * 按需重新绑定 Ai灵记纪 录制服务。
     */
    void rebindAiRecordIfNeeded();

    /**
     * 请求录音权限，结果通过回调返回。
     */
    void requestRecordAudioPermission(MicPermissionCallback callback);

    interface MicPermissionCallback {
        void onResult(boolean granted);
    }
}
