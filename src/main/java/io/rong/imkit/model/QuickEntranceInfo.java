package io.rong.imkit.model;

/**
 * A quick entry button of a robot chat (AppRobotInfo.promptWords): a prompt to send, or a link to
 * open.
 */
public class QuickEntranceInfo {

    private String title;
    /**
     * What tapping does: send the content, or open the link.
     */
    private int type;
    private String content;
    private String link;

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return "QuickEntranceInfo{title='" + title + "', type=" + type + ", content='" + content
                + "', link='" + link + "'}";
    }
}
