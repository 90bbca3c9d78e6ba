package cn.rongcloud.rce.kit.share.linktask;

import cn.rongcloud.rce.kit.share.model.Link;

/**
 * The outcome of a LinkPreviewTask; called on the network thread.
 */
public interface Callback {
    void onSuccess(Link link);

    void onFailed();

    void onMalformedUrl();
}
