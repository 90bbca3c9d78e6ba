package io.rong.imkit.model.response;



import java.util.List;

/**
 * One deleted staff found by the server search (/rce-app/search/cloud/staffs).
 */
public class SearchDeleteStaffKeywordResult {

    private String id;
    private String name;
    private String portraitUrl;
    private String extra;
    /**
     * Start and end of the name match, when the server sends both.
     */
    private List<Integer> range;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getExtra() {
        return extra;
    }

    public List<Integer> getRange() {
        return range;
    }
}
