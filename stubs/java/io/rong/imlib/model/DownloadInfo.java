/*
 * Stands in for the IM client SDK (not served): what a file download needs: where to save, from where, and
 * the message uid it belongs to.
 */
package io.rong.imlib.model;

public class DownloadInfo {

    private final String savePath;
    private final String url;
    private final String uid;

    public DownloadInfo(String savePath, String url, String uid) {
        this.savePath = savePath;
        this.url = url;
        this.uid = uid;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getUid() {
        return uid;
    }
}
