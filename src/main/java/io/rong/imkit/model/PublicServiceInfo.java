package io.rong.imkit.model;

/**
 * A public service (official account) as the app search returns it.
 */
public class PublicServiceInfo {

    private String id;
    private String name;
    private String portraitUrl;
    private String homePageUrl;
    private String description;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public String getDescription() {
        return description;
    }
}
