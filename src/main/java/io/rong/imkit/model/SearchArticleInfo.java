package io.rong.imkit.model;

/**
 * One public service article found by the article search (rce-app/search/articles).
 */
public class SearchArticleInfo {

    /**
     * The article id.
     */
    private String uid;
    /**
     * The public service that sent it.
     */
    private String targetId;
    /**
     * Send time, formatted by the server.
     */
    private String showTime;
    private Content content;
    private FromUser fromUser;

    public String getUid() {
        return uid;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getShowTime() {
        return showTime;
    }

    public Content getContent() {
        return content;
    }

    public FromUser getFromUser() {
        return fromUser;
    }

    public static class Content {
        private String title;
        private String url;
        private String picurl;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getPicurl() {
            return picurl;
        }
    }

    /**
     * The public service that sent the article.
     */
    public static class FromUser {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
