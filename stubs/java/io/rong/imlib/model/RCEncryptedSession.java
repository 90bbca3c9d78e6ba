/*
 * Stands in for the IM client SDK (not served): an end-to-end encrypted session. Its target id is
 * "<own enc id>;;;<peer user id>".
 */
package io.rong.imlib.model;

public class RCEncryptedSession {

    private String targetId;
    private String remoteEncId;
    private int encStatus;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getRemoteEncId() {
        return remoteEncId;
    }

    public void setRemoteEncId(String remoteEncId) {
        this.remoteEncId = remoteEncId;
    }

    public int getEncStatus() {
        return encStatus;
    }

    public void setEncStatus(int encStatus) {
        this.encStatus = encStatus;
    }
}
