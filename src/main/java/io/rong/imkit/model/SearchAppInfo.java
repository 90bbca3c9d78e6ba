/*
 * Holds one app search hit: its display fields plus the span of the search match within the name.
 */
package io.rong.imkit.model;

public class SearchAppInfo {
    private String name;
    private String targetId;
    private String portraitUrl;
    /**
     * Both bounds start at -1 rather than 0, which is a real string index, so an unset span can be
     * told apart from a match that starts at the name's first character.
     */
    private int nameMatchStart = -1;
    private int nameMatchEnd = -1;
    private String homePageUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getNameMatchStart() {
        return nameMatchStart;
    }

    public void setNameMatchStart(int nameMatchStart) {
        this.nameMatchStart = nameMatchStart;
    }

    public int getNameMatchEnd() {
        return nameMatchEnd;
    }

    public void setNameMatchEnd(int nameMatchEnd) {
        this.nameMatchEnd = nameMatchEnd;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public void setHomePageUrl(String homePageUrl) {
        this.homePageUrl = homePageUrl;
    }
}
