package io.rong.imkit.model;

/**
 * The preview of a link typed in a chat (/rce-app/urlMsg/analysis: title, image, URL, description,
 * and for cloud documents their id and type), plus the message and input it was asked for.
 */
public class OgUrlParserInfo {

    private String ogTitle;
    private String ogImage;
    private String ogUrl;
    private String ogDescription;
    /**
     * "shi_mo_doc" for a cloud document link.
     */
    private String urlType;
    private ShiMoAnalysisData shiMoAnalysisData;
    private int messageId;
    private String inputText;
    private String inputParseUrl;

    public String getOgTitle() {
        return ogTitle;
    }

    public void setOgTitle(String ogTitle) {
        this.ogTitle = ogTitle;
    }

    public String getOgImage() {
        return ogImage;
    }

    public void setOgImage(String ogImage) {
        this.ogImage = ogImage;
    }

    public String getOgUrl() {
        return ogUrl;
    }

    public void setOgUrl(String ogUrl) {
        this.ogUrl = ogUrl;
    }

    public String getOgDescription() {
        return ogDescription;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public ShiMoAnalysisData getShiMoAnalysisData() {
        return shiMoAnalysisData;
    }

    public void setShiMoAnalysisData(ShiMoAnalysisData shiMoAnalysisData) {
        this.shiMoAnalysisData = shiMoAnalysisData;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public String getInputParseUrl() {
        return inputParseUrl;
    }

    public void setInputParseUrl(String inputParseUrl) {
        this.inputParseUrl = inputParseUrl;
    }

    /**
     * The cloud document a link points at.
     */
    public static class ShiMoAnalysisData {
        private String fileGuid;
        private String fileType;

        public ShiMoAnalysisData(String fileGuid, String fileType) {
            this.fileGuid = fileGuid;
            this.fileType = fileType;
        }

        public String getFileGuid() {
            return fileGuid;
        }

        public String getFileType() {
            return fileType;
        }
    }
}
