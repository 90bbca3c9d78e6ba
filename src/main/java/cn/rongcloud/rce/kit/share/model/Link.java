package cn.rongcloud.rce.kit.share.model;

/**
 * What a link preview shows of a web page: its address, title, description and image address.
 * Missing parts are null.
 */
public class Link {

    private final String url;
    private final String title;
    private final String description;
    private final String imageUrl;

    public Link(String url, String title, String description, String imageUrl) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
