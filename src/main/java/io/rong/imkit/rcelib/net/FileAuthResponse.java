/*
 * Result of the download permission check, read through public fields: allow flag, prompt text and
 * method, file hash, and follow-up actions.
 */
package io.rong.imkit.rcelib.net;

import io.rong.imkit.model.WorkNoticeMessageActionInfo;

import java.util.List;

public class FileAuthResponse {

    public boolean allowDownload;
    public String promptMessage;
    public String promptMethod;
    public String fileHash;
    public List<WorkNoticeMessageActionInfo> invokeAction;
}
