/*
 * One staff hit of a server keyword search, held read-only: there are no setters, so the fields
 * come only from whatever fills them, and an unset field reads as null or 0. The org path and job
 * tags are lists the caller walks as they come.
 */
package io.rong.imkit.model.response;



import java.util.List;

/**
 * One staff found by the server keyword search (/rce-app/search/staffs, /staffs/search/mobile and
 * /staffs/search/email), with the keyword it matched.
 */
public class SearchStaffKeywordRepo {

    private String id;
    private String name;
    private String portraitUrl;
    private String extra;
    /**
     * 1 for an executive.
     */
    private int isExecutive;
    /**
     * May be null when the hit carries no tags; callers must check before iterating.
     */
    private List<String> jobTags;
    private String keyword;
    private int userState;
    /**
     * Raw kind value; UserType.valueOf turns it into a kind and reads an unknown value as STAFF.
     */
    private int userType;
    /**
     * From the company down to the staff's department.
     */
    private List<OrgPathBean> orgPathBeanList;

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

    public int getIsExecutive() {
        return isExecutive;
    }

    public List<String> getJobTags() {
        return jobTags;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getUserState() {
        return userState;
    }

    public int getUserType() {
        return userType;
    }

    public List<OrgPathBean> getOrgPathBeanList() {
        return orgPathBeanList;
    }

    /**
     * One node of the org path, identified by id and named for display.
     */
    public static class OrgPathBean {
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
