package io.rong.imkit.model;

/**
 * Where the notes of a calendar meeting are: baseUrl + fileUrl.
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
