package cn.rongcloud.contactx.portal;

/**
 * A department entry of the contacts home (the company's organization, my department): its id
 * and the name the row shows.
 */
public class ContactDepartItemInfo {

    private final String id;

    private final String displayName;

    public ContactDepartItemInfo(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
