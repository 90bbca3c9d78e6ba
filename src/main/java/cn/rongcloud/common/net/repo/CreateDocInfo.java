package cn.rongcloud.common.net.repo;

/**
 * A cloud document created in a conversation (reply of ICloudDocService.createDoc), with the
 * document types and share permissions the cloud-doc service knows.
 */
public class CreateDocInfo {

    private String docGuid;
    private String docTitle;
    private String docUrl;
    private String docImage;
    private String docType;

    public String getDocGuid() {
        return docGuid;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public String getDocImage() {
        return docImage;
    }

    public String getDocType() {
        return docType;
    }

    /**
     * Document types; getValue is the type name the service uses (also the docType of a shared
     * document link).
     */
    public enum DocType {
        NEWDOC("newdoc"),
        MODOC("modoc"),
        MOSHEET("mosheet"),
        PPT("ppt"),
        BOARD("board"),
        MINDMAP("mindmap"),
        FORM("form"),
        FOLDER("folder"),
        PDF("pdf"),
        XLS("xls");

        private final String value;

        DocType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * What the conversation's members may do with a new document: nothing, read, or edit.
     */
    public enum DocAuth {
        NONE("none"),
        READER("reader"),
        EDITOR("editor");

        private final String value;

        DocAuth(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
