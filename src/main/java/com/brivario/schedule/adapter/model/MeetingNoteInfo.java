/*
 * Plain holder for one meeting note file: an int code beside the file's data, URL, GUID and a base
 * URL. Every accessor reads or writes its field directly, with no checks or derived values.
 */
package com.brivario.schedule.adapter.model;

public class MeetingNoteInfo {

    private int code;
    private String fileData;
    private String fileUrl;
    private String fileGuid;
    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }

    public String getFileGuid() {
        return fileGuid;
    }

    public void setFileGuid(String fileGuid) {
        this.fileGuid = fileGuid;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
