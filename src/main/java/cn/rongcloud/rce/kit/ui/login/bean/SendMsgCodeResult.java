/*
 * Pairs a boolean result with an ErrorCodeResult in public, mutable fields that its single
 * constructor sets together.
 */
package cn.rongcloud.rce.kit.ui.login.bean;

import cn.rongcloud.common.net.client.ErrorCodeResult;

public class SendMsgCodeResult {
    public boolean result;
    public ErrorCodeResult errorCodeResult;

    public SendMsgCodeResult(boolean result, ErrorCodeResult errorCodeResult) {
        this.result = result;
        this.errorCodeResult = errorCodeResult;
    }
}
