package cn.rongcloud.rce.kit.ui.rtc.utils;

/**
 * Where a meeting's notes document opens: the document address is baseUrl followed by fileUrl.
 */
public class CalendarNoteLinkInfo {
    private String baseUrl;
    private String fileUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
